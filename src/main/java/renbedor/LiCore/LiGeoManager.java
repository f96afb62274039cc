/*
 * Throws MISSING_LOCATION_PERMISSION unless fine or coarse location permission is granted.
 * Otherwise it scans every enabled provider's last known fix and keeps the newest in the shared
 * static lastLocation.
 */
package renbedor.LiCore;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

/**
 * Keeps the device's last known location for the device registration; needs the location
 * permission.
 */
class LiGeoManager extends LiCoreManager {

	/**
	 * Shared by all instances; stays null while no provider has a fix, and later constructions
	 * only replace it with a newer one.
	 */
	static Location lastLocation;

	LiGeoManager(Context context) throws LiErrorHandler {
		Context source = context == null ? mContext : context;
		if (source.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& source.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.MISSING_LOCATION_PERMISSION, "Missing location permission");
		LocationManager manager = (LocationManager) source.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : manager.getProviders(true)) {
			Location location = manager.getLastKnownLocation(provider);
			// Compared by getTime, so an older fix from another provider never replaces a newer
			// one.
			if (location != null && (lastLocation == null || location.getTime() > lastLocation.getTime()))
				lastLocation = location;
		}
	}
}

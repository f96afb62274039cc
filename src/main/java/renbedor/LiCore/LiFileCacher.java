/*
 * Downloads remote image addresses into a subfolder of the app's cache dir, one file per address.
 * The two public entry points collect addresses, either from the available promotions or from the
 * virtual good and currency tables, and hand them to run, which logs any RuntimeException and can
 * move the work to a new thread. cacheAll then skips addresses that already have a non-empty file.
 * fileFor maps an address to its path, and download writes to a temp file that only takes the
 * final name once it is fully written.
 */
package renbedor.LiCore;

import android.database.Cursor;

import com.renbedor.Promotion.Promotion;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads promotion and store images once into the cache dir ("renbedor"), named by the MD5 of
 * their address.
 */
public class LiFileCacher extends LiCoreManager {

	private static final String TAG = "LiFileCacher";
	/**
	 * Subfolder of getCacheDir() that holds every cached file; download creates it on first use.
	 */
	private static final String DIR = "renbedor";

	/** Caches each promotion's image and button image; async runs it on a new thread. */
	public static void cahcePromotion(boolean async) {
		run(async, new Runnable() {
			@Override
			public void run() {
				// A promotion may lack either image; null or empty addresses are dropped later
				// because fileFor returns null for them.
				List<String> addresses = new ArrayList<String>();
				for (Promotion promo : Promotion.getAvailablePromotions()) {
					addresses.add(promo.PromotionImage);
					addresses.add(promo.PromotionButton);
				}
				cacheAll(addresses);
			}
		});
	}

	/** Caches the images of the stored virtual goods and virtual currency packs. */
	public static void cahceIAP(boolean async) {
		run(async, new Runnable() {
			@Override
			public void run() {
				List<String> addresses = new ArrayList<String>();
				// UNION drops duplicate addresses shared by a good and a currency pack, so each is
				// downloaded once; a null image column also passes through and is skipped by
				// fileFor.
				Cursor cursor = getDatasource().rawQuery("SELECT VirtualGoodImage FROM tbl_VirtualGood UNION "
						+ "SELECT VirtualCurrencyImage FROM tbl_VirtualCurrency", null);
				while (cursor.moveToNext())
					addresses.add(cursor.getString(0));
				cursor.close();
				cacheAll(addresses);
			}
		});
	}

	/** The cached file of the address, or null when it is not cached. */
	public static File getCachedFile(String address) {
		File file = fileFor(address);
		// A zero-length file counts as not cached, so cacheAll downloads that address again.
		return file != null && file.isFile() && file.length() > 0 ? file : null;
	}

	/**
	 * Only RuntimeException is caught, for example a database error while collecting addresses, so
	 * it neither reaches a synchronous caller nor ends the thread silently; download catches its
	 * own failures.
	 */
	private static void run(boolean async, final Runnable work) {
		Runnable safe = new Runnable() {
			@Override
			public void run() {
				try {
					work.run();
				} catch (RuntimeException e) {
					LiLogger.logError(TAG, "Caching failed", e);
				}
			}
		};
		if (async)
			new Thread(safe).start();
		else
			safe.run();
	}

	private static void cacheAll(List<String> addresses) {
		for (String address : addresses) {
			File file = fileFor(address);
			// A null file means the address can't be mapped (empty, no context yet, or hashing
			// failed) and is skipped.
			if (file != null && getCachedFile(address) == null)
				download(address, file);
		}
	}

	private static File fileFor(String address) {
		// Before mContext is set nothing can be located, so calls made then cache nothing and
		// getCachedFile answers null.
		if (address == null || address.length() == 0 || mContext == null)
			return null;
		try {
			return new File(new File(mContext.getCacheDir(), DIR), LiCryptography.MD5(address));
		} catch (Exception e) {
			LiLogger.logError(TAG, "Failed hashing " + address, e);
			return null;
		}
	}

	// Writes to a temp file first, so a failed download leaves no partial file behind.
	private static void download(String address, File file) {
		HttpURLConnection connection = null;
		File temp = null;
		try {
			File dir = file.getParentFile();
			// isDirectory is checked first, so an existing folder doesn't fail on mkdirs returning
			// false.
			if (!dir.isDirectory() && !dir.mkdirs())
				throw new IOException("Can't create " + dir);
			connection = (HttpURLConnection) new URL(address).openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(10000);
			int code = connection.getResponseCode();
			// Any status other than 200, redirects included, counts as a failure and nothing is
			// written.
			if (code != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + code);
			// The temp file sits in the target folder, so renameTo stays within one file system.
			temp = File.createTempFile(file.getName(), ".tmp", dir);
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(temp);
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1;)
					out.write(buffer, 0, n);
			} finally {
				out.close();
				in.close();
			}
			// A failed rename is accepted when the target already exists, as when another thread
			// cached the same address first.
			if (!temp.renameTo(file) && !file.isFile())
				throw new IOException("Can't move to " + file);
			LiLogger.logDebug(TAG, "Cached " + address);
		} catch (Exception e) {
			LiLogger.logError(TAG, "Failed caching " + address, e);
		} finally {
			// After a successful rename the temp file no longer exists, so this only removes what
			// a failed download left.
			if (temp != null && temp.exists())
				temp.delete();
			if (connection != null)
				connection.disconnect();
		}
	}
}

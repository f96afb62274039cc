/*
 * Shows a Chartboost interstitial for a promotion and feeds the ad's close and click events back
 * into that promotion's view and use counts. One lazily created instance holds the SDK handle, the
 * activity it is bound to and the promotion last passed to show. show rebinds the SDK to the new
 * activity, picks a location from the promotion's action data and requests the ad. The delegate
 * callbacks log each event; close and click also update counts on a background thread.
 */
package com.renbedor.Chartboost;

import android.app.Activity;

import renbedor.LiCore.LiLogger;
import renbedor.LiJson.LiJSONException;

import com.renbedor.RenbedorManager.LiConfig;
import com.renbedor.Promotion.Promotion;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;

public class LiChartboostManager implements ChartboostDelegate {
	private static String TAG = "LiChartboostManager";
	/**
	 * Created on the first getInstance call and reused after that.
	 */
	static LiChartboostManager instance;
	Chartboost cb;
	private Activity currentActivity;
	private Promotion promotion;

	private LiChartboostManager() {
		cb = Chartboost.sharedChartboost();
	}

	public static void init() {
		getInstance();
	}

	public static LiChartboostManager getInstance() {
		if (instance == null)
			instance = new LiChartboostManager();
		return instance;
	}

	/**
	 * Any earlier activity binding is torn down before the SDK is bound to this activity and a
	 * session is started, so the ad is requested only after onCreate, onStart and startSession
	 * have run.
	 */
	public void show(Activity activity, Promotion promo) {
		if (currentActivity != null)
			clearInterstitialActivity();

		currentActivity = activity;
		cb.onCreate(currentActivity, LiConfig.getChartboostId(), LiConfig.getChartboostSignature(), this);
		cb.onStart(currentActivity);
		cb.startSession();

		promotion = promo;
		// Stays "None" when the action data has neither key or the JSON read fails; the Android
		// key wins when both exist, e.g. {"CB_iOS":"Level2"} alone gives "Level2".
		String location = "None";
		try {
			if (promo.PromotionActionData.has("CB_Android"))
				location = promo.PromotionActionData.getString("CB_Android");
			else if (promo.PromotionActionData.has("CB_iOS"))
				location = promo.PromotionActionData.getString("CB_iOS");
		} catch (LiJSONException e) {
			LiLogger.logError(TAG + " show Interstitial ", e.getMessage(), e);
		}

		// Only an empty string from the data becomes "Default"; the "None" fallback is passed on
		// unchanged.
		if (location.isEmpty())
			location = "Default";

		// Caches only when the location has nothing cached yet; showInterstitial is called right
		// after in both cases.
		if (!cb.hasCachedInterstitial(location))
			cb.cacheInterstitial(location);

		LiLogger.logInfo(TAG, "show Interstitial: " + location);
		cb.showInterstitial(location);
	}

	public boolean onBackPressed() {
		return cb.onBackPressed();
	}

	/**
	 * Uses the promotion stored by the latest show call, so a callback that arrives before any
	 * show would have no promotion to update.
	 */
	private void updatePromotionAndAnalytics(final int view, final int use) {
		new Thread(new Runnable() {
			public void run() {
				promotion.updateViewUseCount(view, use);
			}
		}).start();
	}

	/**
	 * Unbinds the SDK from the stored activity in back, stop and destroy order, then clears the
	 * field so the next show sees no binding.
	 */
	private void clearInterstitialActivity() {
		cb.onBackPressed();
		cb.onStop(currentActivity);
		cb.onDestroy(currentActivity);
		currentActivity = null;
	}

	/**
	 * A close counts as one view and no use, while a click below counts as one view and one use.
	 */
	public void didCloseInterstitial(String location) {
		LiLogger.logInfo(TAG, "didCloseInterstitial " + location);
		updatePromotionAndAnalytics(1, 0);

	}

	public void didClickInterstitial(String location) {
		LiLogger.logInfo(TAG, "didClickInterstitial " + location);
		updatePromotionAndAnalytics(1, 1);
	}

	public void didDismissInterstitial(String location) {
		LiLogger.logInfo(TAG, "didDismissInterstitial " + location);

	}

	public void didCacheInterstitial(String location) {
		LiLogger.logInfo(TAG, "didCacheInterstitial " + location);
	}

	public void didCacheMoreApps() {
		LiLogger.logInfo(TAG, "didCacheMoreApps");

	}

	public void didClickMoreApps() {
		LiLogger.logInfo(TAG, "didClickMoreApps");
	}

	public void didCloseMoreApps() {
		LiLogger.logInfo(TAG, "didCloseMoreApps");
	}

	public void didDismissMoreApps() {
		LiLogger.logInfo(TAG, "didDismissMoreApps");
	}

	public void didFailToLoadInterstitial(String location) {
		LiLogger.logInfo(TAG, "didFailToLoadInterstitial " + location);
	}

	public void didFailToLoadMoreApps() {
		LiLogger.logInfo(TAG, "didFailToLoadMoreApps");
	}

	public void didShowInterstitial(String location) {
		LiLogger.logInfo(TAG, "didShowInterstitial " + location);
	}

	public void didShowMoreApps() {
		LiLogger.logInfo(TAG, "didShowMoreApps");
	}

	/**
	 * Every request and display check below answers yes, so no location or more-apps screen is
	 * ever held back here.
	 */
	public boolean shouldDisplayInterstitial(String location) {
		LiLogger.logInfo(TAG, "shouldDisplayInterstitial " + location);
		return true;
	}

	public boolean shouldDisplayLoadingViewForMoreApps() {
		return true;
	}

	public boolean shouldDisplayMoreApps() {
		return true;
	}

	public boolean shouldRequestInterstitial(String location) {
		LiLogger.logInfo(TAG, "shouldRequestInterstitial " + location);
		return true;
	}

	public boolean shouldRequestInterstitialsInFirstSession() {

		return true;
	}

	public boolean shouldRequestMoreApps() {
		return true;
	}
}

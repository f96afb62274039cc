/*
 * Stand-in for Chartboost's ChartboostDelegate (the SDK is not rebuilt here): only the callbacks
 * the stand-in Chartboost makes.
 */
package com.chartboost.sdk;

public interface ChartboostDelegate {

	void didCacheInterstitial(String location);

	boolean shouldDisplayInterstitial(String location);

	void didShowInterstitial(String location);

	void didClickInterstitial(String location);

	void didCloseInterstitial(String location);
}

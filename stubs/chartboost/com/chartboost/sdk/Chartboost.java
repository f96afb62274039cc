/*
 * Stand-in for Chartboost's SDK entry point (the ad service is not rebuilt here): only the calls
 * LiChartboostManager makes. An interstitial is a plain full-screen view over the activity.
 */
package com.chartboost.sdk;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

public class Chartboost {

	private static Chartboost instance;

	private final Set<String> cached = new HashSet<String>();
	private Activity activity;
	private ChartboostDelegate delegate;
	private View shown;
	private String shownLocation;

	private Chartboost() {
	}

	public static synchronized Chartboost sharedChartboost() {
		if (instance == null)
			instance = new Chartboost();
		return instance;
	}

	public void onCreate(Activity activity, String appId, String appSignature, ChartboostDelegate delegate) {
		this.activity = activity;
		this.delegate = delegate;
	}

	public void onStart(Activity activity) {
		this.activity = activity;
	}

	public void startSession() {
	}

	public boolean hasCachedInterstitial(String location) {
		return cached.contains(location);
	}

	public void cacheInterstitial(String location) {
		cached.add(location);
		if (delegate != null)
			delegate.didCacheInterstitial(location);
	}

	/** Adds the ad view to the activity's content; a click on it reports a click and closes it. */
	public void showInterstitial(final String location) {
		if (activity == null || shown != null)
			return;
		if (delegate != null && !delegate.shouldDisplayInterstitial(location))
			return;
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		if (content == null)
			return;
		FrameLayout ad = new FrameLayout(activity);
		ad.setBackgroundColor(Color.rgb(30, 60, 120));
		ad.setClickable(true);
		TextView word = new TextView(activity);
		word.setText("Ad: " + location);
		word.setTextColor(Color.WHITE);
		word.setTextSize(24);
		ad.addView(word, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		ad.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				remove();
				if (delegate != null)
					delegate.didClickInterstitial(location);
			}
		});
		content.addView(ad, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		shown = ad;
		shownLocation = location;
		if (delegate != null)
			delegate.didShowInterstitial(location);
	}

	/** Closes a showing interstitial (reported as a close); false when none is showing. */
	public boolean onBackPressed() {
		if (shown == null)
			return false;
		String location = shownLocation;
		remove();
		if (delegate != null)
			delegate.didCloseInterstitial(location);
		return true;
	}

	public void onStop(Activity activity) {
	}

	/** Drops the activity and delegate; a still-shown view is removed without a report. */
	public void onDestroy(Activity activity) {
		if (activity != this.activity)
			return;
		remove();
		this.activity = null;
		delegate = null;
	}

	/** The interstitial view now shown, or null (for tests). */
	public View getShownInterstitial() {
		return shown;
	}

	private void remove() {
		if (shown != null && shown.getParent() instanceof ViewGroup)
			((ViewGroup) shown.getParent()).removeView(shown);
		shown = null;
		shownLocation = null;
	}
}

/*
 * Stand-in for Google Play's in-app billing service implementation (the Play Store app's billing
 * service). It charges nothing and knows no catalog: every purchase is answered UNPAID
 * (RESPONSE_CODE 1, user cancelled) unless a test marked that SKU paid with purchase data and a
 * signature the test produced itself. Nothing binds it by default; a test registers it, e.g.
 *   shadowOf(app.getPackageManager()).addResolveInfoForIntent(BillingServiceStandIn.bindIntent(), BillingServiceStandIn.resolveInfo());
 *   shadowOf(app).setComponentNameAndServiceForBindService(BillingServiceStandIn.component(), standIn);
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class BillingServiceStandIn extends IInAppBillingService.Stub {

	public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String BIND_PACKAGE = "com.android.vending";
	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;
	public static final int RESULT_BILLING_UNAVAILABLE = 3;
	public static final int RESULT_ITEM_NOT_OWNED = 8;

	private final Context mContext;
	/** Paid, not yet consumed purchases: sku -> {purchase data json, signature, purchase token}. */
	private final Map<String, String[]> mPaid = new LinkedHashMap<>();
	private String mLastDeveloperPayload;

	public BillingServiceStandIn(Context context) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static Intent bindIntent() {
		return new Intent(BIND_ACTION).setPackage(BIND_PACKAGE);
	}

	public static ComponentName component() {
		return new ComponentName(BIND_PACKAGE, BillingServiceStandIn.class.getName());
	}

	public static ResolveInfo resolveInfo() {
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = BIND_PACKAGE;
		info.serviceInfo.name = BillingServiceStandIn.class.getName();
		return info;
	}

	/** Marks sku paid: its buy intent then succeeds and getPurchases lists it until it is consumed. */
	public synchronized void markPaid(String sku, String purchaseDataJson, String signature) {
		String token = null;
		try {
			token = new JSONObject(purchaseDataJson).optString("purchaseToken", null);
		} catch (JSONException | NullPointerException e) {
			// no token: the purchase can not be consumed
		}
		mPaid.put(sku, new String[] { purchaseDataJson, signature, token });
	}

	public synchronized boolean isOwned(String sku) {
		return mPaid.containsKey(sku);
	}

	public synchronized String getLastDeveloperPayload() {
		return mLastDeveloperPayload;
	}

	/** The activity result data Play would return for a paid sku (null when unpaid). */
	public synchronized Intent purchaseResult(String sku) {
		String[] paid = mPaid.get(sku);
		if (paid == null)
			return null;
		return new Intent("com.android.vending.billing.PURCHASE").putExtra("RESPONSE_CODE", RESULT_OK)
				.putExtra("INAPP_PURCHASE_DATA", paid[0]).putExtra("INAPP_DATA_SIGNATURE", paid[1]);
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) {
		mLastDeveloperPayload = developerPayload;
		Bundle out = new Bundle();
		Intent result = purchaseResult(sku);
		if (result == null) {
			out.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
			return out;
		}
		out.putInt("RESPONSE_CODE", RESULT_OK);
		out.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, sku.hashCode(), result,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		return out;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
			String continuationToken) {
		ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
		if ("inapp".equals(type)) {
			for (Map.Entry<String, String[]> e : mPaid.entrySet()) {
				skus.add(e.getKey());
				data.add(e.getValue()[0]);
				signatures.add(e.getValue()[1]);
			}
		}
		Bundle out = new Bundle();
		out.putInt("RESPONSE_CODE", RESULT_OK);
		out.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		out.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		out.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return out;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (Iterator<String[]> it = mPaid.values().iterator(); it.hasNext();) {
			String token = it.next()[2];
			if (token != null && token.equals(purchaseToken)) {
				it.remove();
				return RESULT_OK;
			}
		}
		return RESULT_ITEM_NOT_OWNED;
	}
}

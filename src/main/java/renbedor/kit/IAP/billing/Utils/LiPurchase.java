package renbedor.kit.IAP.billing.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase as Play reports it: the signed purchase JSON, its signature and the parsed fields.
 */
public class LiPurchase {

	private final String mItemType;
	private final String mOriginalJson;
	private final String mSignature;
	private final String mSku;
	private final long mPurchaseTime;
	private final String mDeveloperPayload;
	private final String mToken;

	public LiPurchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mSku = text(o, "productId");
		mPurchaseTime = o.optLong("purchaseTime");
		mDeveloperPayload = text(o, "developerPayload");
		mToken = text(o, "purchaseToken");
	}

	/** The string value of key, or null when it is absent or JSON null. */
	private static String text(JSONObject o, String key) {
		return o.isNull(key) ? null : o.optString(key);
	}

	public String getItemType() {
		return mItemType;
	}

	public String getSku() {
		return mSku;
	}

	public long getPurchaseTime() {
		return mPurchaseTime;
	}

	/** The payload given when the purchase was launched; null when the purchase JSON has none. */
	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getToken() {
		return mToken;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}

	@Override
	public String toString() {
		return "LiPurchase(type:" + mItemType + "): " + mOriginalJson;
	}
}

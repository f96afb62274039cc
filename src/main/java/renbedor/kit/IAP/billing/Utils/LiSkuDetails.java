package renbedor.kit.IAP.billing.Utils;

/**
 * A product listing as Play describes it, kept as its JSON. LiIabHelper does not query SKU details.
 */
public class LiSkuDetails {

	private final String mJson;

	public LiSkuDetails(String json) {
		mJson = json;
	}

	public String getOriginalJson() {
		return mJson;
	}

	@Override
	public String toString() {
		return "LiSkuDetails: " + mJson;
	}
}

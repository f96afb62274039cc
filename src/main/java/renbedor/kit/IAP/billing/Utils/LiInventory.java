package renbedor.kit.IAP.billing.Utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The owned, signature-verified purchases found by LiIabHelper.queryInventory, by sku.
 */
public class LiInventory {

	private final Map<String, LiPurchase> mPurchases = new LinkedHashMap<String, LiPurchase>();

	LiInventory() {
	}

	void addPurchase(LiPurchase purchase) {
		mPurchases.put(purchase.getSku(), purchase);
	}

	public List<LiPurchase> getAllPurchases() {
		return new ArrayList<LiPurchase>(mPurchases.values());
	}
}

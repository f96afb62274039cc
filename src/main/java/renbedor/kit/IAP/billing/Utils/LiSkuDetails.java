package renbedor.kit.IAP.billing.Utils;

/**
 * A product listing as Play describes it; LiIAPmanager keeps a map of them. LiIabHelper does not
 * query SKU details, so the map stays empty.
 */
public class LiSkuDetails {
}

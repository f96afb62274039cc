package renbedor.kit.IAP;

/**
 * Constants of the store's actions.
 */
public class LiIAPConsts {

	/** The kind of a store action, sent by ordinal. */
	public enum IAPKind {
		VirtualCurrencyBuy, VirtualCurrencyGive, VirtualCurrencyUse, ProductBuy, ProductGive, ProductConsume
	}
}

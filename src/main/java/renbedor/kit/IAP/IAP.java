package renbedor.kit.IAP;

/**
 * The store's kinds: currencies, actions and the virtual good lists.
 */
public class IAP {

	/** Stored and sent by ordinal. */
	public enum LiCurrency {
		None, MainCurrency, SencondaryCurrency
	}

	public enum LiIapAction {
		BUY_VIRTUAL_CURRENCY, GIVE_VIRTUAL_CURRENCY, USE_VIRTUAL_CURRENCY,
		BUY_VIRTUAL_GOOD, GIVE_VIRTUAL_GOOD, USE_VIRTUAL_GOOD
	}

	public enum GetVirtualGoodKind {
		ALL, HasInventory, NoInventory
	}

	public static int getUserCurrencyBalance(LiCurrency liCurrency) {
		return LiIAPmanager.getUserCurrencyBalance(liCurrency);
	}
}

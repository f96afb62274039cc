package renbedor.kit.IAP;

import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiLogger;
import renbedor.LiCore.communication.LiRequestConst;
import renbedor.LiCore.promotion.sessions.LiEventManager;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;
import renbedor.kit.IAP.Callbacks.LiCallbackIAPBalanceChanged;

/**
 * Keeps the user's currency balances in preferences and in the current user and raises the balance
 * events; its callers tell the app's balance callback.
 */
public class LiBalanceManager extends LiCoreManager {

	private static final String TAG = "LiBalanceManager";
	private static LiBalanceManager instance;

	public LiCallbackIAPBalanceChanged mLiCallbackIAPBalanceChanged;

	public static synchronized LiBalanceManager getInstance() {
		if (instance == null)
			instance = new LiBalanceManager();
		return instance;
	}

	private static String balanceKey(IAP.LiCurrency currency) {
		return currency == IAP.LiCurrency.SencondaryCurrency ? LiRequestConst.getSpUserSecondryCurrency()
				: LiRequestConst.getSpUserMainCurrency();
	}

	public int getUserCurrencyBalance(IAP.LiCurrency currency) {
		return getSharedPrefrences().getIntValueFromSharedPref(balanceKey(currency));
	}

	private void setBalance(IAP.LiCurrency currency, int balance) {
		getSharedPrefrences().putIntValueToSharedPref(balanceKey(currency), balance);
		if (currentUser == null)
			return;
		if (currency == IAP.LiCurrency.SencondaryCurrency)
			currentUser.UserSecondaryCurrencyBalance = balance;
		else
			currentUser.UserMainCurrencyBalance = balance;
	}

	/**
	 * Stores the new balance of a currency and raises BALANCE_CHANGED and
	 * BALANCE_CHANGED_BY with {"cur": currency ordinal, "inc": isIncrease, "delta": delta}.
	 */
	public void updateUserBalance(int balance, IAP.LiCurrency currency, int delta, boolean isIncrease) {
		setBalance(currency, balance);
		LiJSONObject data = new LiJSONObject();
		try {
			data.put("cur", currency.ordinal());
			data.put("inc", isIncrease);
			data.put("delta", delta);
		} catch (LiJSONException e) {
			LiLogger.logError(TAG, "Failed building balance event", e);
			return;
		}
		LiEventManager.checkEvent(LiEventManager.EventActions.BALANCE_CHANGED, currency, data);
		LiEventManager.checkEvent(LiEventManager.EventActions.BALANCE_CHANGED_BY, currency, data);
	}

	/** Stores both balances as the server gives them. */
	public void updateUserBalance(int mainBalance, int secondaryBalance) {
		setBalance(IAP.LiCurrency.MainCurrency, mainBalance);
		setBalance(IAP.LiCurrency.SencondaryCurrency, secondaryBalance);
	}
}

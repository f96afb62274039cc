/*
 * Gives the app one static entry to the store: each method forwards to LiIAPmanagerInterface,
 * LiIAPmanager or IAP and keeps no state of its own. Actions return a boolean at once, and their
 * outcome arrives later through the callback passed in. LiSinglePromoDialog treats false as not
 * started and reports the failure itself. Google Play purchases also need the Activity to forward
 * its results to onActivityResult.
 */
package com.renbedor.RenbedorManager;

import android.app.Activity;
import android.content.Intent;

import renbedor.LiCore.LiErrorHandler;
import renbedor.kit.IAP.Callbacks.LiCallbackIAPBalanceChanged;
import renbedor.kit.IAP.Callbacks.LiCallbackIAPPurchase;
import renbedor.kit.IAP.Callbacks.LiCallbackVirtualCurrencyRequest;
import renbedor.kit.IAP.Callbacks.LiCallbackVirtualGoodRequest;
import renbedor.kit.IAP.IAP;
import renbedor.kit.IAP.LiIAPmanager;
import renbedor.kit.IAP.LiIAPmanagerInterface;
import renbedor.kit.IAP.billing.Utils.LiIabHelper;
import renbedor.kit.IAP.billing.Utils.LiPurchase;

import com.renbedor.VirtualCurrency.VirtualCurrency;
import com.renbedor.VirtualGood.VirtualGood;
import com.renbedor.VirtualGoodCategory.VirtualGoodCategory;

import java.util.List;

/**
 * The app's store: virtual currencies and goods, balances, and Google Play purchases.
 */
public class LiStore {

	public static List<VirtualCurrency> getAllVirtualCurrency(IAP.LiCurrency currency) {
		// Lists the currency packs of the given currency.
		return LiIAPmanagerInterface.getAllVirtualCurrency(currency);
	}

	public static List<VirtualGood> getAllVirtualGoods(IAP.GetVirtualGoodKind kind) {
		return LiIAPmanagerInterface.getAllVirtualGoods(kind);
	}

	public static List<VirtualGood> getVirtualGoodByCategory(VirtualGoodCategory category, IAP.GetVirtualGoodKind kind)
			throws LiErrorHandler {
		return LiIAPmanagerInterface.getVirtualGoodByCategory(category, kind);
	}

	public static List<VirtualGoodCategory> getAllCategories() {
		// Returns the manager's list field itself, not a copy, so every caller shares that one
		// list object.
		return LiIAPmanager.virtualGoodCategoryList;
	}

	/**
	 * LiSinglePromoDialog treats a null result as no such deal and reports Failed.
	 */
	public static VirtualGood getVirtualGoodDealById(String id) {
		return LiIAPmanagerInterface.getVirtualGoodDealById(id);
	}

	public static VirtualCurrency getVirtualCurrencyDealById(String id) {
		return LiIAPmanagerInterface.getVirtualCurrencyDealById(id);
	}

	public static int getUserCurrencyBalance(IAP.LiCurrency currency) {
		return IAP.getUserCurrencyBalance(currency);
	}

	public static void setLiCallbackIAPBalanceChanged(LiCallbackIAPBalanceChanged callback) {
		LiIAPmanager.setLiCallbackIAPBalanceChanged(callback);
	}

	public static boolean giveVirtualCurrency(int amount, IAP.LiCurrency currency,
			LiCallbackVirtualCurrencyRequest callback) {
		// ExampleActivity ignores this result; LiSinglePromoDialog posts a Failed report when it
		// is false.
		return LiIAPmanagerInterface.giveVirtualCurrency(amount, currency, callback);
	}

	public static boolean useVirtualCurrency(int amount, IAP.LiCurrency currency,
			LiCallbackVirtualCurrencyRequest callback) {
		return LiIAPmanagerInterface.useVirtualCurrency(amount, currency, callback);
	}

	public static boolean buyVirtualGood(VirtualGood item, int quantity, IAP.LiCurrency currency,
			LiCallbackVirtualGoodRequest callback) {
		// Buys the given quantity and pays in the given currency; LiSinglePromoDialog picks that
		// currency from the good's main-currency price.
		return LiIAPmanagerInterface.buyVirtualGoods(item, quantity, currency, callback);
	}

	public static boolean giveVirtualGood(VirtualGood item, int quantity, LiCallbackVirtualGoodRequest callback) {
		return LiIAPmanagerInterface.giveVirtualGoods(item, quantity, callback);
	}

	public static boolean useVirtualGood(VirtualGood item, int quantity, LiCallbackVirtualGoodRequest callback) {
		// ExampleActivity calls this right after a buy, with the same callback.
		return LiIAPmanagerInterface.useVirtualGoods(item, quantity, callback);
	}

	/** Buys a virtual currency through Google Play; false when billing can't start. */
	public static boolean buyVirtualCurrency(Activity activity, VirtualCurrency item, LiCallbackIAPPurchase callback) {
		return LiIAPmanagerInterface.buyVirtualCurrency(activity, item, callback);
	}

	/** The app forwards its Activity's results here, so Google Play's purchase result is handled. */
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		// ExampleActivity passes every result here, whatever its request code.
		LiIAPmanagerInterface.onActivityResult(requestCode, resultCode, data);
	}

	public static void consumeAsync(LiPurchase purchase, LiIabHelper.OnConsumeFinishedListener listener) {
		LiIAPmanager.consumeAsync(purchase, listener);
	}

	/** Asks the server for the user's inventory. */
	public static void getCurrentUserInventory() throws LiErrorHandler {
		LiIAPmanagerInterface.getCurrentUserInventory();
	}

	/** Sends the store actions that are still queued. */
	public static void sendActions() throws LiErrorHandler {
		LiIAPmanagerInterface.sendActions(false);
	}
}

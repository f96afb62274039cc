/*
 * Exposes LiIAPmanager's store calls as public static methods so that code outside the package can
 * reach them. Each method passes its arguments straight through and returns LiIAPmanager's result
 * unchanged, including any LiErrorHandler it throws. The two deal lookups read LiIAPmanager's key
 * maps directly instead of calling a method. No state is kept here, so any rule about the order of
 * calls belongs to LiIAPmanager.
 */
package renbedor.kit.IAP;

import android.app.Activity;
import android.content.Intent;

import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.communication.LiRequestConst;
import renbedor.kit.IAP.Callbacks.LiCallbackIAPPurchase;
import renbedor.kit.IAP.Callbacks.LiCallbackVirtualCurrencyRequest;
import renbedor.kit.IAP.Callbacks.LiCallbackVirtualGoodRequest;

import com.renbedor.VirtualCurrency.VirtualCurrency;
import com.renbedor.VirtualGood.VirtualGood;
import com.renbedor.VirtualGoodCategory.VirtualGoodCategory;

import java.util.List;

/**
 * The store package's public door to LiIAPmanager's protected calls.
 */
public class LiIAPmanagerInterface {

	/**
	 * Hands back whatever LiIAPmanager.getInstance returns; this class is never instantiated.
	 */
	public static LiIAPmanager getInstance() {
		return LiIAPmanager.getInstance();
	}

	public static void initStore() throws LiErrorHandler {
		LiIAPmanager.initStore();
	}

	public static void loadIAPLocaly() throws LiErrorHandler {
		LiIAPmanager.loadIAPLocaly();
	}

	public static void getCurrentUserInventory() throws LiErrorHandler {
		LiIAPmanager.getCurrentUserInventory();
	}

	/**
	 * sendSync is passed on as is, and the LiObjResponse comes from LiIAPmanager untouched.
	 */
	public static LiRequestConst.LiObjResponse sendActions(boolean sendSync) throws LiErrorHandler {
		return LiIAPmanager.sendActions(sendSync);
	}

	public static List<VirtualCurrency> getAllVirtualCurrency(IAP.LiCurrency currency) {
		return LiIAPmanager.getAllVirtualCurrency(currency);
	}

	public static List<VirtualGood> getAllVirtualGoods(IAP.GetVirtualGoodKind kind) {
		return LiIAPmanager.getAllVirtualGoods(kind);
	}

	public static List<VirtualGood> getVirtualGoodByCategory(VirtualGoodCategory category, IAP.GetVirtualGoodKind kind)
			throws LiErrorHandler {
		return LiIAPmanager.getVirtualGoodByCategory(category, kind);
	}

	/**
	 * Reads LiIAPmanager's virtualGoodDealsKeyMap field with id as the key, so the result is
	 * whatever that map holds for id.
	 */
	public static VirtualGood getVirtualGoodDealById(String id) {
		return LiIAPmanager.virtualGoodDealsKeyMap.get(id);
	}

	public static VirtualCurrency getVirtualCurrencyDealById(String id) {
		return LiIAPmanager.virtualCurrencyDealsKeyMap.get(id);
	}

	/**
	 * The boolean and every effect on the callback come from LiIAPmanager.buyVirtualGoods; nothing
	 * is checked here first.
	 */
	public static boolean buyVirtualGoods(VirtualGood item, int quantity, IAP.LiCurrency currency,
			LiCallbackVirtualGoodRequest callback) {
		return LiIAPmanager.buyVirtualGoods(item, quantity, currency, callback);
	}

	public static boolean giveVirtualGoods(VirtualGood item, int quantity, LiCallbackVirtualGoodRequest callback) {
		return LiIAPmanager.giveVirtualGoods(item, quantity, callback);
	}

	public static boolean useVirtualGoods(VirtualGood item, int quantity, LiCallbackVirtualGoodRequest callback) {
		return LiIAPmanager.useVirtualGoods(item, quantity, callback);
	}

	public static boolean giveVirtualCurrency(int amount, IAP.LiCurrency currency,
			LiCallbackVirtualCurrencyRequest callback) {
		return LiIAPmanager.giveVirtualCurrency(amount, currency, callback);
	}

	public static boolean useVirtualCurrency(int amount, IAP.LiCurrency currency,
			LiCallbackVirtualCurrencyRequest callback) {
		return LiIAPmanager.useVirtualCurrency(amount, currency, callback);
	}

	/**
	 * The Activity is needed because buying currency goes through LiIAPmanager's purchase flow,
	 * which gets its result back through onActivityResult.
	 */
	public static boolean buyVirtualCurrency(Activity activity, VirtualCurrency item, LiCallbackIAPPurchase callback) {
		return LiIAPmanager.buyVirtualCurrency(activity, item, callback);
	}

	/**
	 * Gives an Activity result to LiIAPmanager.onActivityResult with its request code, result code
	 * and data unchanged.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		LiIAPmanager.onActivityResult(requestCode, resultCode, data);
	}
}

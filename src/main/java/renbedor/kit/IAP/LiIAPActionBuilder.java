package renbedor.kit.IAP;

import renbedor.LiCore.LiCoreManager;
import renbedor.kit.IAP.IapAction.IapAction;

import com.renbedor.RenbedorManager.LiConfig;
import com.renbedor.VirtualCurrency.VirtualCurrency;
import com.renbedor.VirtualGood.VirtualGood;

import java.util.GregorianCalendar;
import java.util.UUID;

/**
 * Builds the store's actions and queues each, signed, in the IapAction table.
 */
public class LiIAPActionBuilder extends LiCoreManager {

	private static IapAction newAction(LiIAPConsts.IAPKind kind) {
		IapAction action = new IapAction();
		action.IapActionLocalPurchaseDate = new GregorianCalendar();
		action.IapActionPlatform = 2;
		action.IapActionUser = currentUser;
		action.IapActionIsOnline = isOnline;
		action.IapActionIsSandBox = LiConfig.isSandbox();
		action.IapActionKind = kind.ordinal();
		action.IapActionReceipt = UUID.randomUUID().toString();
		return action;
	}

	/**
	 * A bought or given virtual good: credit is its price per unit in spendCurrency (0 when
	 * given); inventoryProduct is the good whose inventory grew (the related one, if any).
	 */
	protected static void createIAPVirtualGoodAction(VirtualGood virtualGood, int credit, int quantity, boolean isPurchase,
			boolean isRelated, IAP.LiCurrency spendCurrency, VirtualGood inventoryProduct) {
		IapAction action = newAction(isPurchase ? LiIAPConsts.IAPKind.ProductBuy : LiIAPConsts.IAPKind.ProductGive);
		action.IapActionVirtualGood = virtualGood;
		action.IapActionCredit = credit;
		action.IapActionQuantity = quantity;
		action.IapActionCurrencyKind = spendCurrency == null ? IAP.LiCurrency.None : spendCurrency;
		if (isRelated) {
			action.IapActionRelatedVirtualGood = inventoryProduct.VirtualGoodID;
			action.IapActionRelatedVirtualGoodQuantity = virtualGood.VirtualGoodQuantity * inventoryProduct.VirtualGoodQuantity * quantity;
		}
		action.AddIapActionLocaly();
	}

	/** A virtual currency bought through Google Play (with its signed data and receipt) or given. */
	protected static void createIAPUseGiveVirtualCurrency(VirtualCurrency item, boolean isPurchase, String signedData,
			String receipt, long purchaseTime) {
		IapAction action = newAction(isPurchase ? LiIAPConsts.IAPKind.VirtualCurrencyBuy : LiIAPConsts.IAPKind.VirtualCurrencyGive);
		action.IapActionVirtualCurrency = item;
		action.IapActionCurrencyKind = item.VirtualCurrencyKind;
		action.IapActionCredit = item.VirtualCurrencyCredit;
		action.IapActionPrice = item.VirtualCurrencyPrice;
		action.IapActionData = signedData == null ? "" : signedData;
		action.IapActionReceipt = receipt;
		action.IapActionPurchaseTime = purchaseTime;
		action.AddIapActionLocaly();
	}

	/** An amount of virtual currency used. */
	protected static void createIAPUseCurrencyAction(VirtualCurrency item) {
		IapAction action = newAction(LiIAPConsts.IAPKind.VirtualCurrencyUse);
		action.IapActionVirtualCurrency = item;
		action.IapActionCurrencyKind = item.VirtualCurrencyKind;
		action.IapActionCredit = item.VirtualCurrencyCredit;
		action.AddIapActionLocaly();
	}
}

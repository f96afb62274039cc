package renbedor.kit.IAP.IapAction;

import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiField;
import renbedor.kit.IAP.IAP;

import com.renbedor.User.User;
import com.renbedor.VirtualCurrency.VirtualCurrency;
import com.renbedor.VirtualGood.VirtualGood;

import java.util.GregorianCalendar;

// The fields of a store action; their names are also its columns and JSON keys.
public class IapActionData extends LiCoreManager {

	public enum LiFieldIapAction implements LiField {
		IapActionID,
		IapActionLocalPurchaseDate,
		IapActionVirtualGood,
		IapActionVirtualCurrency,
		IapActionCurrencyKind,
		IapActionCredit,
		IapActionPrice,
		IapActionPlatform,
		IapActionUser,
		IapActionIsOnline,
		IapActionIsSandBox,
		IapActionQuantity,
		IapActionRelatedVirtualGood,
		IapActionRelatedVirtualGoodQuantity,
		IapActionKind,
		IapActionReceipt,
		IapActionPurchaseTime,
		IapActionDeveloperPayload,
		IapActionData
	}

	public String IapActionID;
	public GregorianCalendar IapActionLocalPurchaseDate;
	/** Its column holds the good's id. */
	public VirtualGood IapActionVirtualGood;
	/** Its column holds the currency pack's id. */
	public VirtualCurrency IapActionVirtualCurrency;
	public IAP.LiCurrency IapActionCurrencyKind;
	public int IapActionCredit;
	public float IapActionPrice;
	public int IapActionPlatform;
	/** Its column holds the user's UserID. */
	public User IapActionUser;
	public boolean IapActionIsOnline;
	public boolean IapActionIsSandBox;
	public int IapActionQuantity;
	public String IapActionRelatedVirtualGood;
	public int IapActionRelatedVirtualGoodQuantity;
	/** A LiIAPConsts.IAPKind ordinal. */
	public int IapActionKind;
	public String IapActionReceipt;
	public long IapActionPurchaseTime;
	public String IapActionDeveloperPayload;
	/** The purchase's signed data, "" when none. */
	public String IapActionData;
}

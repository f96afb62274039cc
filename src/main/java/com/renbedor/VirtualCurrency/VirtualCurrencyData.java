package com.renbedor.VirtualCurrency;

import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiField;
import renbedor.kit.IAP.IAP;

import java.util.GregorianCalendar;

// The fields of a currency pack sold in the store; their names are also its columns and JSON keys.
public class VirtualCurrencyData extends LiCoreManager {

	public enum LiFieldVirtualCurrency implements LiField {
		VirtualCurrencyID,
		VirtualCurrencyName,
		VirtualCurrencyLastUpdate,
		VirtualCurrencyGoogleIdentifier,
		VirtualCurrencyPrice,
		VirtualCurrencyCredit,
		VirtualCurrencyKind,
		VirtualCurrencyIsDeal,
		VirtualCurrencyImage
	}

	public String VirtualCurrencyID;
	public String VirtualCurrencyName;
	public GregorianCalendar VirtualCurrencyLastUpdate;
	/** The Google Play SKU of the pack. */
	public String VirtualCurrencyGoogleIdentifier;
	public float VirtualCurrencyPrice;
	public int VirtualCurrencyCredit;
	public IAP.LiCurrency VirtualCurrencyKind;
	public boolean VirtualCurrencyIsDeal;
	public String VirtualCurrencyImage;
}

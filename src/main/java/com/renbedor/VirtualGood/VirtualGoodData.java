package com.renbedor.VirtualGood;

import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiField;

import com.renbedor.VirtualGoodCategory.VirtualGoodCategory;

import java.util.GregorianCalendar;

// The fields of a virtual good of the store; their names are also its columns and JSON keys.
public class VirtualGoodData extends LiCoreManager {

	public enum LiFieldVirtualGood implements LiField {
		VirtualGoodID,
		VirtualGoodTitle,
		VirtualGoodDescription,
		VirtualGoodLastUpdate,
		VirtualGoodImage,
		VirtualGoodMainCurrency,
		VirtualGoodSecondaryCurrency,
		VirtualGoodQuantity,
		VirtualGoodMaxForUser,
		VirtualGoodUserInventory,
		VirtualGoodRelatedVirtualGood,
		VirtualGoodIsDeal,
		VirtualGoodMainCategory
	}

	public String VirtualGoodID;
	public String VirtualGoodTitle;
	public String VirtualGoodDescription;
	public GregorianCalendar VirtualGoodLastUpdate;
	public String VirtualGoodImage;
	/** The price in main currency. */
	public int VirtualGoodMainCurrency;
	/** The price in secondary currency. */
	public int VirtualGoodSecondaryCurrency;
	/** The units one buy adds. */
	public int VirtualGoodQuantity;
	/** 0 means no maximum. */
	public int VirtualGoodMaxForUser;
	public int VirtualGoodUserInventory;
	/** The id of the good whose inventory this one adds to, "" when none. */
	public String VirtualGoodRelatedVirtualGood;
	public boolean VirtualGoodIsDeal;
	/** Its column holds the category's id. */
	public VirtualGoodCategory VirtualGoodMainCategory;
}

package com.renbedor.VirtualGoodCategory;

import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiField;

import java.util.GregorianCalendar;

// The fields of a category of virtual goods; their names are also its columns and JSON keys.
public class VirtualGoodCategoryData extends LiCoreManager {

	public enum LiFieldVirtualGoodCategory implements LiField {
		VirtualGoodCategoryID,
		VirtualGoodCategoryName,
		VirtualGoodCategoryLastUpdate
	}

	public String VirtualGoodCategoryID;
	public String VirtualGoodCategoryName;
	public GregorianCalendar VirtualGoodCategoryLastUpdate;
}

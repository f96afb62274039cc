/*
 * Maps a category of virtual goods between a Cursor row, a JSON dictionary and a table
 * description, in the same way as VirtualGood but with three fields and no foreign keys. The
 * String constructor builds a category holding only an id, which is how VirtualGood fills in the
 * category its row refers to; the name and last update keep their defaults.
 */
package com.renbedor.VirtualGoodCategory;

import android.database.Cursor;

import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.communication.LiUtility;
import renbedor.LiCore.sqlDB.database.LiCoreDBmanager;
import renbedor.LiCore.sqlDB.database.LiDbObject;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;

import java.util.GregorianCalendar;

// A category of the store's virtual goods.
public class VirtualGoodCategory extends VirtualGoodCategoryData {

	/**
	 * Both other constructors call this first, so all three fields hold a value before anything
	 * else is set.
	 */
	public VirtualGoodCategory() {
		VirtualGoodCategoryID = "0";
		VirtualGoodCategoryName = "";
		VirtualGoodCategoryLastUpdate = new GregorianCalendar();
		VirtualGoodCategoryLastUpdate.setTimeInMillis(0);
	}

	/**
	 * Fills this object from the cursor's current row; columns the cursor lacks keep the
	 * defaults.
	 */
	public VirtualGoodCategory(Cursor cursor) {
		this();
		initWithCursor(cursor);
	}

	/** A category known only by its id, as a virtual good's row refers to it. */
	public VirtualGoodCategory(String VirtualGoodCategoryID) {
		// The id-only category still has an empty name and an epoch last update, which
		// dictionaryRepresentation puts as they are.
		this();
		this.VirtualGoodCategoryID = VirtualGoodCategoryID;
	}

	/**
	 * As in VirtualGood, a column the cursor lacks (index -1) leaves its field unchanged. Unlike
	 * the category id that VirtualGood reads, a NULL id or name here is kept as getString returns
	 * it and is not turned into "".
	 */
	public VirtualGoodCategory initWithCursor(Cursor cursor) {

		int i = cursor.getColumnIndex(LiFieldVirtualGoodCategory.VirtualGoodCategoryID.toString());
		if (i != -1)
			this.VirtualGoodCategoryID = cursor.getString(i);

		i = cursor.getColumnIndex(LiFieldVirtualGoodCategory.VirtualGoodCategoryName.toString());
		if (i != -1)
			this.VirtualGoodCategoryName = cursor.getString(i);

		i = cursor.getColumnIndex(LiFieldVirtualGoodCategory.VirtualGoodCategoryLastUpdate.toString());
		if (i != -1) {
			GregorianCalendar gc = new GregorianCalendar();
			// Milliseconds since the epoch, which matches the DATE column whose default in
			// createDB is 0.
			gc.setTimeInMillis(cursor.getLong(i));
			this.VirtualGoodCategoryLastUpdate = gc;
		}

		return this;
	}

	/** Has no foreign keys, so withFK changes nothing. */
	public LiJSONObject dictionaryRepresentation(boolean withFK) throws LiErrorHandler {
		LiJSONObject dictionary;
		try {
			dictionary = new LiJSONObject();
			dictionary.put(LiFieldVirtualGoodCategory.VirtualGoodCategoryID, this.VirtualGoodCategoryID);
			dictionary.put(LiFieldVirtualGoodCategory.VirtualGoodCategoryName, this.VirtualGoodCategoryName);
			dictionary.put(LiFieldVirtualGoodCategory.VirtualGoodCategoryLastUpdate, LiUtility.convertDateToDictionaryRepresenataion(this.VirtualGoodCategoryLastUpdate));
		} catch (LiJSONException ex) {
			throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.INPUT_VALUES_ERROR, ex.getMessage());
		}
		return dictionary;
	}

	/**
	 * Changing a column here needs the same change in the enum, in initWithCursor and in
	 * dictionaryRepresentation, because all of them look columns up by the enum names.
	 */
	public static LiDbObject createDB() throws LiJSONException {
		LiDbObject dbObject = new LiDbObject();

		dbObject.put("LiClassName", "VirtualGoodCategory");
		dbObject.put(LiFieldVirtualGoodCategory.VirtualGoodCategoryID, LiCoreDBmanager.PRIMARY_KEY, -1);
		dbObject.put(LiFieldVirtualGoodCategory.VirtualGoodCategoryName, LiCoreDBmanager.TEXT, "");
		dbObject.put(LiFieldVirtualGoodCategory.VirtualGoodCategoryLastUpdate, LiCoreDBmanager.DATE, 0);

		return dbObject;
	}
}

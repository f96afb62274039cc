/*
 * Maps a store virtual good between three forms: a row read through an Android Cursor, a JSON
 * dictionary, and a table description for the database layer. The no-argument constructor gives
 * every field a value, and the Cursor constructor runs it first so that initWithCursor only
 * overwrites the columns the cursor actually has. The main category is kept as a
 * VirtualGoodCategory; a row only holds its id, while dictionaryRepresentation either flattens it
 * back to that id or nests the category's own dictionary. createDB lists the same thirteen
 * columns, each with a type and a default.
 */
package com.renbedor.VirtualGood;

import android.database.Cursor;

import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.communication.LiUtility;
import renbedor.LiCore.sqlDB.database.LiCoreDBmanager;
import renbedor.LiCore.sqlDB.database.LiDbObject;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;

import com.renbedor.VirtualGoodCategory.VirtualGoodCategory;

import java.util.GregorianCalendar;

// A virtual good of the store, bought with virtual currency and kept in the user's inventory.
public class VirtualGood extends VirtualGoodData {

	/** A buy adds one unit unless the server says otherwise. */
	public VirtualGood() {
		VirtualGoodID = "0";
		VirtualGoodTitle = "";
		VirtualGoodDescription = "";
		// The last update starts at epoch 0 ms rather than the current time, as does the DATE
		// column's default of 0 in createDB.
		VirtualGoodLastUpdate = new GregorianCalendar();
		VirtualGoodLastUpdate.setTimeInMillis(0);
		VirtualGoodImage = "";
		VirtualGoodMainCurrency = 0;
		VirtualGoodSecondaryCurrency = 0;
		VirtualGoodQuantity = 1;
		VirtualGoodMaxForUser = 0;
		VirtualGoodUserInventory = 0;
		VirtualGoodRelatedVirtualGood = "";
		VirtualGoodIsDeal = false;
		// The category is non-null after construction, as an empty-id category, so
		// dictionaryRepresentation takes one of its withFK branches unless a caller later sets the
		// field to null.
		VirtualGoodMainCategory = new VirtualGoodCategory("");
	}

	/**
	 * Fills this object from the cursor's current row; columns the cursor lacks keep the
	 * defaults.
	 */
	public VirtualGood(Cursor cursor) {
		// Defaults come first, so a query that selects only some columns still leaves every other
		// field set.
		this();
		initWithCursor(cursor);
	}

	/**
	 * Each column is looked up by its enum constant's name; getColumnIndex gives -1 for a column
	 * the cursor lacks, and that field keeps its value. Only the current row is read, so the
	 * caller must have moved the cursor onto a row. Returns this so it can be chained.
	 */
	public VirtualGood initWithCursor(Cursor cursor) {

		int i = cursor.getColumnIndex(LiFieldVirtualGood.VirtualGoodID.toString());
		if (i != -1)
			this.VirtualGoodID = cursor.getString(i);

		i = cursor.getColumnIndex(LiFieldVirtualGood.VirtualGoodTitle.toString());
		if (i != -1)
			this.VirtualGoodTitle = cursor.getString(i);

		i = cursor.getColumnIndex(LiFieldVirtualGood.VirtualGoodDescription.toString());
		if (i != -1)
			this.VirtualGoodDescription = cursor.getString(i);

		i = cursor.getColumnIndex(LiFieldVirtualGood.VirtualGoodLastUpdate.toString());
		if (i != -1) {
			// The DATE column is read as a long of milliseconds since the epoch, and a new
			// calendar replaces the field instead of the old one being changed in place.
			GregorianCalendar gc = new GregorianCalendar();
			gc.setTimeInMillis(cursor.getLong(i));
			this.VirtualGoodLastUpdate = gc;
		}

		i = cursor.getColumnIndex(LiFieldVirtualGood.VirtualGoodImage.toString());
		if (i != -1)
			this.VirtualGoodImage = cursor.getString(i);

		i = cursor.getColumnIndex(LiFieldVirtualGood.VirtualGoodMainCurrency.toString());
		if (i != -1)
			this.VirtualGoodMainCurrency = cursor.getInt(i);

		i = cursor.getColumnIndex(LiFieldVirtualGood.VirtualGoodSecondaryCurrency.toString());
		if (i != -1)
			this.VirtualGoodSecondaryCurrency = cursor.getInt(i);

		i = cursor.getColumnIndex(LiFieldVirtualGood.VirtualGoodQuantity.toString());
		if (i != -1)
			this.VirtualGoodQuantity = cursor.getInt(i);

		i = cursor.getColumnIndex(LiFieldVirtualGood.VirtualGoodMaxForUser.toString());
		if (i != -1)
			this.VirtualGoodMaxForUser = cursor.getInt(i);

		i = cursor.getColumnIndex(LiFieldVirtualGood.VirtualGoodUserInventory.toString());
		if (i != -1)
			this.VirtualGoodUserInventory = cursor.getInt(i);

		// A NULL column reads as "", which callers take as "no related good".
		i = cursor.getColumnIndex(LiFieldVirtualGood.VirtualGoodRelatedVirtualGood.toString());
		if (i != -1) {
			String related = cursor.getString(i);
			this.VirtualGoodRelatedVirtualGood = (related != null) ? related : "";
		}

		i = cursor.getColumnIndex(LiFieldVirtualGood.VirtualGoodIsDeal.toString());
		// Any stored value other than 1 gives false; for example, 2 reads as not a deal.
		if (i != -1)
			this.VirtualGoodIsDeal = (cursor.getInt(i) == 1);

		// Only the category's id is stored here; a NULL id reads as "" so it can be compared.
		i = cursor.getColumnIndex(LiFieldVirtualGood.VirtualGoodMainCategory.toString());
		if (i != -1) {
			String categoryID = cursor.getString(i);
			this.VirtualGoodMainCategory = new VirtualGoodCategory((categoryID != null) ? categoryID : "");
		}

		return this;
	}

	/**
	 * The category is put as its id when withFK is false (the signed form) and as its own
	 * dictionary when true; a null category is put as "".
	 */
	public LiJSONObject dictionaryRepresentation(boolean withFK) throws LiErrorHandler {
		LiJSONObject dictionary;
		// Any LiJSONException from a put is rethrown as an LiErrorHandler of type
		// INPUT_VALUES_ERROR carrying the JSON message, so callers deal only with the SDK's error
		// type.
		try {
			dictionary = new LiJSONObject();
			dictionary.put(LiFieldVirtualGood.VirtualGoodID, this.VirtualGoodID);
			dictionary.put(LiFieldVirtualGood.VirtualGoodTitle, this.VirtualGoodTitle);
			dictionary.put(LiFieldVirtualGood.VirtualGoodDescription, this.VirtualGoodDescription);
			dictionary.put(LiFieldVirtualGood.VirtualGoodLastUpdate, LiUtility.convertDateToDictionaryRepresenataion(this.VirtualGoodLastUpdate));
			dictionary.put(LiFieldVirtualGood.VirtualGoodImage, this.VirtualGoodImage);
			dictionary.put(LiFieldVirtualGood.VirtualGoodMainCurrency, this.VirtualGoodMainCurrency);
			dictionary.put(LiFieldVirtualGood.VirtualGoodSecondaryCurrency, this.VirtualGoodSecondaryCurrency);
			dictionary.put(LiFieldVirtualGood.VirtualGoodQuantity, this.VirtualGoodQuantity);
			dictionary.put(LiFieldVirtualGood.VirtualGoodMaxForUser, this.VirtualGoodMaxForUser);
			dictionary.put(LiFieldVirtualGood.VirtualGoodUserInventory, this.VirtualGoodUserInventory);
			dictionary.put(LiFieldVirtualGood.VirtualGoodRelatedVirtualGood, this.VirtualGoodRelatedVirtualGood);
			dictionary.put(LiFieldVirtualGood.VirtualGoodIsDeal, this.VirtualGoodIsDeal);

			// Example: with a category whose id is "7", withFK false puts "7", and withFK true
			// puts the category's own dictionary (id, name and last update) under the same key.
			if (this.VirtualGoodMainCategory == null)
				dictionary.put(LiFieldVirtualGood.VirtualGoodMainCategory, "");
			else if (withFK)
				dictionary.put(LiFieldVirtualGood.VirtualGoodMainCategory, this.VirtualGoodMainCategory.dictionaryRepresentation(withFK));
			else
				dictionary.put(LiFieldVirtualGood.VirtualGoodMainCategory, this.VirtualGoodMainCategory.VirtualGoodCategoryID);
		} catch (LiJSONException ex) {
			throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.INPUT_VALUES_ERROR, ex.getMessage());
		}
		return dictionary;
	}

	/**
	 * Describes the table for the database layer: the class name under "LiClassName", then each
	 * column with its type and default. A new field needs a matching entry here, in the enum, in
	 * initWithCursor and in dictionaryRepresentation, since all of them work through the enum
	 * names.
	 */
	public static LiDbObject createDB() throws LiJSONException {
		LiDbObject dbObject = new LiDbObject();

		dbObject.put("LiClassName", "VirtualGood");
		dbObject.put(LiFieldVirtualGood.VirtualGoodID, LiCoreDBmanager.PRIMARY_KEY, -1);
		dbObject.put(LiFieldVirtualGood.VirtualGoodTitle, LiCoreDBmanager.TEXT, "");
		dbObject.put(LiFieldVirtualGood.VirtualGoodDescription, LiCoreDBmanager.TEXT, "");
		dbObject.put(LiFieldVirtualGood.VirtualGoodLastUpdate, LiCoreDBmanager.DATE, 0);
		dbObject.put(LiFieldVirtualGood.VirtualGoodImage, LiCoreDBmanager.TEXT, "");
		dbObject.put(LiFieldVirtualGood.VirtualGoodMainCurrency, LiCoreDBmanager.INTEGER, 0);
		dbObject.put(LiFieldVirtualGood.VirtualGoodSecondaryCurrency, LiCoreDBmanager.INTEGER, 0);
		dbObject.put(LiFieldVirtualGood.VirtualGoodQuantity, LiCoreDBmanager.INTEGER, 1);
		dbObject.put(LiFieldVirtualGood.VirtualGoodMaxForUser, LiCoreDBmanager.INTEGER, 0);
		dbObject.put(LiFieldVirtualGood.VirtualGoodUserInventory, LiCoreDBmanager.INTEGER, 0);
		dbObject.put(LiFieldVirtualGood.VirtualGoodRelatedVirtualGood, LiCoreDBmanager.TEXT, "");
		// The column is declared BOOL, while initWithCursor reads it back with getInt and compares
		// it to 1.
		dbObject.put(LiFieldVirtualGood.VirtualGoodIsDeal, LiCoreDBmanager.BOOL, false);
		// TEXT because only the category's id is stored; initWithCursor turns it back into a
		// VirtualGoodCategory holding just that id.
		dbObject.put(LiFieldVirtualGood.VirtualGoodMainCategory, LiCoreDBmanager.TEXT, "");

		return dbObject;
	}
}

/*
 * Loads a store currency pack from a database row, turns it into a JSON dictionary and describes
 * its table for creation. The no-argument constructor sets defaults for the fields it reads, and
 * the Cursor constructor starts from those and overwrites only the columns the row has. The kind
 * is kept as its IAP.LiCurrency ordinal in the row, the dictionary and the table default. None
 * stands for an out-of-range stored kind or a null one.
 */
package com.renbedor.VirtualCurrency;

import android.database.Cursor;

import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.LiLogger;
import renbedor.LiCore.communication.LiUtility;
import renbedor.LiCore.sqlDB.database.LiCoreDBmanager;
import renbedor.LiCore.sqlDB.database.LiDbObject;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;
import renbedor.kit.IAP.IAP;

import java.util.GregorianCalendar;

// A currency pack of the store: a Google Play product that credits the user's balance.
public class VirtualCurrency extends VirtualCurrencyData {

	private static final String TAG = "VirtualCurrency";

	public VirtualCurrency() {
		// Defaults: id "0", empty texts, zero price and credit, main currency, no deal, and a last
		// update at the epoch.
		VirtualCurrencyID = "0";
		VirtualCurrencyName = "";
		VirtualCurrencyLastUpdate = new GregorianCalendar();
		VirtualCurrencyLastUpdate.setTimeInMillis(0);
		VirtualCurrencyGoogleIdentifier = "";
		VirtualCurrencyPrice = 0;
		VirtualCurrencyCredit = 0;
		VirtualCurrencyKind = IAP.LiCurrency.MainCurrency;
		VirtualCurrencyIsDeal = false;
		VirtualCurrencyImage = "";
	}

	/**
	 * Fills this object from the cursor's current row; columns the cursor lacks keep the
	 * defaults.
	 */
	public VirtualCurrency(Cursor cursor) {
		this();
		initWithCursor(cursor);
	}

	public VirtualCurrency initWithCursor(Cursor cursor) {

		// getColumnIndex gives -1 for a column the cursor lacks, which leaves the default in
		// place.
		int i = cursor.getColumnIndex(LiFieldVirtualCurrency.VirtualCurrencyID.toString());
		if (i != -1)
			this.VirtualCurrencyID = cursor.getString(i);

		i = cursor.getColumnIndex(LiFieldVirtualCurrency.VirtualCurrencyName.toString());
		if (i != -1)
			this.VirtualCurrencyName = cursor.getString(i);

		i = cursor.getColumnIndex(LiFieldVirtualCurrency.VirtualCurrencyLastUpdate.toString());
		if (i != -1) {
			GregorianCalendar gc = new GregorianCalendar();
			// The date column holds milliseconds since the epoch.
			gc.setTimeInMillis(cursor.getLong(i));
			this.VirtualCurrencyLastUpdate = gc;
		}

		i = cursor.getColumnIndex(LiFieldVirtualCurrency.VirtualCurrencyGoogleIdentifier.toString());
		if (i != -1)
			this.VirtualCurrencyGoogleIdentifier = cursor.getString(i);

		i = cursor.getColumnIndex(LiFieldVirtualCurrency.VirtualCurrencyPrice.toString());
		// Read as a float so a fractional price, e.g. 0.99, survives.
		if (i != -1)
			this.VirtualCurrencyPrice = cursor.getFloat(i);

		i = cursor.getColumnIndex(LiFieldVirtualCurrency.VirtualCurrencyCredit.toString());
		if (i != -1)
			this.VirtualCurrencyCredit = cursor.getInt(i);

		// Stored by ordinal; an ordinal out of range reads as None.
		i = cursor.getColumnIndex(LiFieldVirtualCurrency.VirtualCurrencyKind.toString());
		if (i != -1) {
			int kind = cursor.getInt(i);
			if (kind >= 0 && kind < IAP.LiCurrency.values().length) {
				this.VirtualCurrencyKind = IAP.LiCurrency.values()[kind];
			} else {
				LiLogger.logWarning(TAG, "Unknown currency kind " + kind + " of " + VirtualCurrencyID);
				this.VirtualCurrencyKind = IAP.LiCurrency.None;
			}
		}

		i = cursor.getColumnIndex(LiFieldVirtualCurrency.VirtualCurrencyIsDeal.toString());
		if (i != -1)
			this.VirtualCurrencyIsDeal = (cursor.getInt(i) == 1);

		i = cursor.getColumnIndex(LiFieldVirtualCurrency.VirtualCurrencyImage.toString());
		if (i != -1)
			this.VirtualCurrencyImage = cursor.getString(i);

		// Returns this so the call can be chained after construction.
		return this;
	}

	/**
	 * The row's signed content, in a fixed order; the kind is put as its ordinal, as stored. Has no
	 * foreign keys, so withFK changes nothing.
	 */
	public LiJSONObject dictionaryRepresentation(boolean withFK) throws LiErrorHandler {
		LiJSONObject dictionary;
		try {
			dictionary = new LiJSONObject();
			dictionary.put(LiFieldVirtualCurrency.VirtualCurrencyID, this.VirtualCurrencyID);
			dictionary.put(LiFieldVirtualCurrency.VirtualCurrencyName, this.VirtualCurrencyName);
			dictionary.put(LiFieldVirtualCurrency.VirtualCurrencyLastUpdate, LiUtility.convertDateToDictionaryRepresenataion(this.VirtualCurrencyLastUpdate));
			dictionary.put(LiFieldVirtualCurrency.VirtualCurrencyGoogleIdentifier, this.VirtualCurrencyGoogleIdentifier);
			dictionary.put(LiFieldVirtualCurrency.VirtualCurrencyPrice, this.VirtualCurrencyPrice);
			dictionary.put(LiFieldVirtualCurrency.VirtualCurrencyCredit, this.VirtualCurrencyCredit);
			// A null kind is written as None's ordinal, so reading the row back gives None rather
			// than the default.
			if (this.VirtualCurrencyKind != null)
				dictionary.put(LiFieldVirtualCurrency.VirtualCurrencyKind, this.VirtualCurrencyKind.ordinal());
			else
				dictionary.put(LiFieldVirtualCurrency.VirtualCurrencyKind, IAP.LiCurrency.None.ordinal());
			dictionary.put(LiFieldVirtualCurrency.VirtualCurrencyIsDeal, this.VirtualCurrencyIsDeal);
			dictionary.put(LiFieldVirtualCurrency.VirtualCurrencyImage, this.VirtualCurrencyImage);
		} catch (LiJSONException ex) {
			// Any JSON failure becomes an INPUT_VALUES_ERROR carrying the same message.
			throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.INPUT_VALUES_ERROR, ex.getMessage());
		}
		return dictionary;
	}

	/**
	 * The price column is INTEGER, which has numeric affinity: a fractional price is kept as a
	 * real number.
	 */
	public static LiDbObject createDB() throws LiJSONException {
		LiDbObject dbObject = new LiDbObject();

		dbObject.put("LiClassName", "VirtualCurrency");
		// Each column gets a type and a default value; the kind's default is MainCurrency's
		// ordinal, matching the constructor.
		dbObject.put(LiFieldVirtualCurrency.VirtualCurrencyID, LiCoreDBmanager.PRIMARY_KEY, -1);
		dbObject.put(LiFieldVirtualCurrency.VirtualCurrencyName, LiCoreDBmanager.TEXT, "");
		dbObject.put(LiFieldVirtualCurrency.VirtualCurrencyLastUpdate, LiCoreDBmanager.DATE, 0);
		dbObject.put(LiFieldVirtualCurrency.VirtualCurrencyGoogleIdentifier, LiCoreDBmanager.TEXT, "");
		dbObject.put(LiFieldVirtualCurrency.VirtualCurrencyPrice, LiCoreDBmanager.INTEGER, 0);
		dbObject.put(LiFieldVirtualCurrency.VirtualCurrencyCredit, LiCoreDBmanager.INTEGER, 0);
		dbObject.put(LiFieldVirtualCurrency.VirtualCurrencyKind, LiCoreDBmanager.INTEGER, IAP.LiCurrency.MainCurrency.ordinal());
		dbObject.put(LiFieldVirtualCurrency.VirtualCurrencyIsDeal, LiCoreDBmanager.BOOL, false);
		dbObject.put(LiFieldVirtualCurrency.VirtualCurrencyImage, LiCoreDBmanager.TEXT, "");

		return dbObject;
	}
}

/*
 * Models one store action and moves it between memory and tbl_IapAction. The no-argument
 * constructor gives a fresh id, the current date and empty values. initWithCursor reads a stored
 * row back. dictionaryRepresentation turns the fields into the JSON that is both written as the
 * row and sent to the server. AddIapActionLocaly writes the row and signs it in one transaction.
 * createDB describes the columns that LiCoreDBmanager creates, and the IapHash column is added for
 * this table.
 */
package renbedor.kit.IAP.IapAction;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.LiLogger;
import renbedor.LiCore.communication.LiUtility;
import renbedor.LiCore.sqlDB.database.LiCoreDBmanager;
import renbedor.LiCore.sqlDB.database.LiDbObject;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;
import renbedor.kit.IAP.IAP;
import renbedor.kit.IAP.LiIapDoActions;

import com.renbedor.User.User;
import com.renbedor.VirtualCurrency.VirtualCurrency;
import com.renbedor.VirtualGood.VirtualGood;

import java.util.GregorianCalendar;
import java.util.UUID;

// A store action (buy, give or use) queued in tbl_IapAction until it is sent to the server.
public class IapAction extends IapActionData {

	private static final String TAG = "IapAction";

	/** A new action with a fresh id, dated now. */
	public IapAction() {
		// The id is the table's primary key, so a random UUID gives each new action its own row; a
		// repeated id would replace the earlier row.
		IapActionID = UUID.randomUUID().toString();
		IapActionLocalPurchaseDate = new GregorianCalendar();
		// Every other field starts at null, zero, false, empty or None. The helpers below turn the
		// nulls into "" when the action is serialized.
		IapActionVirtualGood = null;
		IapActionVirtualCurrency = null;
		IapActionCurrencyKind = IAP.LiCurrency.None;
		IapActionCredit = 0;
		IapActionPrice = 0;
		IapActionPlatform = 0;
		IapActionUser = null;
		IapActionIsOnline = false;
		IapActionIsSandBox = false;
		IapActionQuantity = 0;
		IapActionRelatedVirtualGood = "";
		IapActionRelatedVirtualGoodQuantity = 0;
		IapActionKind = 0;
		IapActionReceipt = "";
		IapActionPurchaseTime = 0;
		IapActionDeveloperPayload = "";
		IapActionData = "";
	}

	/**
	 * Fills this object from the cursor's current row. The good, the currency pack and the user
	 * come back as objects holding only their id.
	 */
	public IapAction(Cursor cursor) {
		// Running the default constructor first means a column the cursor lacks keeps its default
		// rather than null. The fresh id lasts only until the row's id is read.
		this();
		initWithCursor(cursor);
	}

	/**
	 * The cursor must already sit on a row. For each field, getColumnIndex gives -1 when the
	 * column is absent, and that field is left unchanged. Returns this so that a caller can chain
	 * it.
	 */
	public IapAction initWithCursor(Cursor cursor) {

		int i = cursor.getColumnIndex(LiFieldIapAction.IapActionID.toString());
		if (i != -1)
			this.IapActionID = cursor.getString(i);

		i = cursor.getColumnIndex(LiFieldIapAction.IapActionLocalPurchaseDate.toString());
		if (i != -1) {
			GregorianCalendar gc = new GregorianCalendar();
			// The stored value is read as milliseconds since the epoch.
			gc.setTimeInMillis(cursor.getLong(i));
			this.IapActionLocalPurchaseDate = gc;
		}

		i = cursor.getColumnIndex(LiFieldIapAction.IapActionVirtualGood.toString());
		if (i != -1) {
			// Only the id is filled. A stored "" gives a good with an empty id, not null, and it
			// serializes back to "" all the same.
			VirtualGood virtualGood = new VirtualGood();
			virtualGood.VirtualGoodID = cursor.getString(i);
			this.IapActionVirtualGood = virtualGood;
		}

		i = cursor.getColumnIndex(LiFieldIapAction.IapActionVirtualCurrency.toString());
		if (i != -1) {
			VirtualCurrency virtualCurrency = new VirtualCurrency();
			virtualCurrency.VirtualCurrencyID = cursor.getString(i);
			this.IapActionVirtualCurrency = virtualCurrency;
		}

		i = cursor.getColumnIndex(LiFieldIapAction.IapActionCurrencyKind.toString());
		if (i != -1) {
			int kind = cursor.getInt(i);
			// Guards the ordinal: a stored 7 or -1 gives None instead of an
			// ArrayIndexOutOfBoundsException, while 1 gives MainCurrency.
			if (kind >= 0 && kind < IAP.LiCurrency.values().length)
				this.IapActionCurrencyKind = IAP.LiCurrency.values()[kind];
			else
				this.IapActionCurrencyKind = IAP.LiCurrency.None;
		}

		i = cursor.getColumnIndex(LiFieldIapAction.IapActionCredit.toString());
		if (i != -1)
			this.IapActionCredit = cursor.getInt(i);

		i = cursor.getColumnIndex(LiFieldIapAction.IapActionPrice.toString());
		if (i != -1)
			this.IapActionPrice = cursor.getFloat(i);

		i = cursor.getColumnIndex(LiFieldIapAction.IapActionPlatform.toString());
		if (i != -1)
			this.IapActionPlatform = cursor.getInt(i);

		i = cursor.getColumnIndex(LiFieldIapAction.IapActionUser.toString());
		if (i != -1) {
			User user = new User();
			user.UserID = cursor.getString(i);
			this.IapActionUser = user;
		}

		i = cursor.getColumnIndex(LiFieldIapAction.IapActionIsOnline.toString());
		// Only 1 reads as true; 0 or any other number reads as false.
		if (i != -1)
			this.IapActionIsOnline = (cursor.getInt(i) == 1);

		i = cursor.getColumnIndex(LiFieldIapAction.IapActionIsSandBox.toString());
		if (i != -1)
			this.IapActionIsSandBox = (cursor.getInt(i) == 1);

		i = cursor.getColumnIndex(LiFieldIapAction.IapActionQuantity.toString());
		if (i != -1)
			this.IapActionQuantity = cursor.getInt(i);

		i = cursor.getColumnIndex(LiFieldIapAction.IapActionRelatedVirtualGood.toString());
		if (i != -1)
			this.IapActionRelatedVirtualGood = cursor.getString(i);

		i = cursor.getColumnIndex(LiFieldIapAction.IapActionRelatedVirtualGoodQuantity.toString());
		if (i != -1)
			this.IapActionRelatedVirtualGoodQuantity = cursor.getInt(i);

		i = cursor.getColumnIndex(LiFieldIapAction.IapActionKind.toString());
		if (i != -1)
			this.IapActionKind = cursor.getInt(i);

		i = cursor.getColumnIndex(LiFieldIapAction.IapActionReceipt.toString());
		if (i != -1)
			this.IapActionReceipt = cursor.getString(i);

		i = cursor.getColumnIndex(LiFieldIapAction.IapActionPurchaseTime.toString());
		if (i != -1)
			this.IapActionPurchaseTime = cursor.getLong(i);

		i = cursor.getColumnIndex(LiFieldIapAction.IapActionDeveloperPayload.toString());
		if (i != -1)
			this.IapActionDeveloperPayload = cursor.getString(i);

		i = cursor.getColumnIndex(LiFieldIapAction.IapActionData.toString());
		if (i != -1)
			this.IapActionData = cursor.getString(i);

		return this;
	}

	/**
	 * All fields in a fixed order; this is what the row's hash signs. The good, the currency pack
	 * and the user are put as their ids, "" when null, and the currency kind as its ordinal.
	 */
	public LiJSONObject dictionaryRepresentation() throws LiJSONException {
		LiJSONObject dictionary = new LiJSONObject();
		// Keys go in this fixed order, and none is left out. The helpers and orEmpty replace each
		// null with "", because putting a null would remove the key from the JSON. For example, a
		// null user gives IapActionUser "", and a null currency kind gives None's ordinal, 0.
		dictionary.put(LiFieldIapAction.IapActionID, this.IapActionID);
		dictionary.put(LiFieldIapAction.IapActionLocalPurchaseDate, LiUtility.convertDateToDictionaryRepresenataion(this.IapActionLocalPurchaseDate));
		dictionary.put(LiFieldIapAction.IapActionVirtualGood, virtualGoodID());
		dictionary.put(LiFieldIapAction.IapActionVirtualCurrency, virtualCurrencyID());
		dictionary.put(LiFieldIapAction.IapActionCurrencyKind, currencyKind());
		dictionary.put(LiFieldIapAction.IapActionCredit, this.IapActionCredit);
		dictionary.put(LiFieldIapAction.IapActionPrice, this.IapActionPrice);
		dictionary.put(LiFieldIapAction.IapActionPlatform, this.IapActionPlatform);
		dictionary.put(LiFieldIapAction.IapActionUser, userID());
		dictionary.put(LiFieldIapAction.IapActionIsOnline, this.IapActionIsOnline);
		dictionary.put(LiFieldIapAction.IapActionIsSandBox, this.IapActionIsSandBox);
		dictionary.put(LiFieldIapAction.IapActionQuantity, this.IapActionQuantity);
		dictionary.put(LiFieldIapAction.IapActionRelatedVirtualGood, orEmpty(this.IapActionRelatedVirtualGood));
		dictionary.put(LiFieldIapAction.IapActionRelatedVirtualGoodQuantity, this.IapActionRelatedVirtualGoodQuantity);
		dictionary.put(LiFieldIapAction.IapActionKind, this.IapActionKind);
		dictionary.put(LiFieldIapAction.IapActionReceipt, orEmpty(this.IapActionReceipt));
		dictionary.put(LiFieldIapAction.IapActionPurchaseTime, this.IapActionPurchaseTime);
		dictionary.put(LiFieldIapAction.IapActionDeveloperPayload, orEmpty(this.IapActionDeveloperPayload));
		dictionary.put(LiFieldIapAction.IapActionData, orEmpty(this.IapActionData));
		return dictionary;
	}

	/** The same dictionary; the sender removes IapActionData and sends it apart. */
	public LiJSONObject dictionaryRepresentationToServer() throws LiErrorHandler {
		// Turns the JSON failure into an INPUT_VALUES_ERROR that carries the same message.
		try {
			return dictionaryRepresentation();
		} catch (LiJSONException ex) {
			throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.INPUT_VALUES_ERROR, ex.getMessage());
		}
	}

	/**
	 * Writes this action's row from dictionaryRepresentation (replacing a row of the same id) and
	 * signs it.
	 */
	public void AddIapActionLocaly() {
		// One transaction, so that no sender reads the row before it is signed
		SQLiteDatabase db = getDatasourceWriter().getWritableDatabase();
		// If building the dictionary or signing throws LiJSONException, setTransactionSuccessful
		// is skipped and endTransaction in the finally block rolls the insert back. The failure is
		// only logged, so the caller is not told that the action was not stored.
		db.beginTransaction();
		try {
			getDatasourceWriter().insertFromJson("IapAction", dictionaryRepresentation());
			// The row is queried back by id inside the same transaction, so signObject receives
			// the stored values rather than this object's fields.
			LiIapDoActions.signObject(getDatasource().rawQuery("IapAction", "IapActionID = ?", new String[] { IapActionID }), "IapAction");
			db.setTransactionSuccessful();
		} catch (LiJSONException e) {
			LiLogger.logError(TAG, "Failed storing action " + IapActionID, e);
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * The price column is INTEGER, which has numeric affinity: a fractional price is kept as a
	 * real number.
	 */
	public static LiDbObject createDB() throws LiJSONException {
		// Each column's default matches the empty value the constructor sets. The -1 given for the
		// id is never used, because createTable adds no DEFAULT to a primary key.
		LiDbObject dbObject = new LiDbObject();

		dbObject.put("LiClassName", "IapAction");
		dbObject.put(LiFieldIapAction.IapActionID, LiCoreDBmanager.PRIMARY_KEY, -1);
		dbObject.put(LiFieldIapAction.IapActionLocalPurchaseDate, LiCoreDBmanager.DATE, 0);
		dbObject.put(LiFieldIapAction.IapActionVirtualGood, LiCoreDBmanager.TEXT, "");
		dbObject.put(LiFieldIapAction.IapActionVirtualCurrency, LiCoreDBmanager.TEXT, "");
		// Stored as the ordinal, 0 for None, which initWithCursor maps back.
		dbObject.put(LiFieldIapAction.IapActionCurrencyKind, LiCoreDBmanager.INTEGER, IAP.LiCurrency.None.ordinal());
		dbObject.put(LiFieldIapAction.IapActionCredit, LiCoreDBmanager.INTEGER, 0);
		dbObject.put(LiFieldIapAction.IapActionPrice, LiCoreDBmanager.INTEGER, 0);
		dbObject.put(LiFieldIapAction.IapActionPlatform, LiCoreDBmanager.INTEGER, 0);
		dbObject.put(LiFieldIapAction.IapActionUser, LiCoreDBmanager.TEXT, "");
		// In createTable, BOOL false becomes DEFAULT '0'.
		dbObject.put(LiFieldIapAction.IapActionIsOnline, LiCoreDBmanager.BOOL, false);
		dbObject.put(LiFieldIapAction.IapActionIsSandBox, LiCoreDBmanager.BOOL, false);
		dbObject.put(LiFieldIapAction.IapActionQuantity, LiCoreDBmanager.INTEGER, 0);
		dbObject.put(LiFieldIapAction.IapActionRelatedVirtualGood, LiCoreDBmanager.TEXT, "");
		dbObject.put(LiFieldIapAction.IapActionRelatedVirtualGoodQuantity, LiCoreDBmanager.INTEGER, 0);
		dbObject.put(LiFieldIapAction.IapActionKind, LiCoreDBmanager.INTEGER, 0);
		dbObject.put(LiFieldIapAction.IapActionReceipt, LiCoreDBmanager.TEXT, "");
		dbObject.put(LiFieldIapAction.IapActionPurchaseTime, LiCoreDBmanager.DATE, 0);
		dbObject.put(LiFieldIapAction.IapActionDeveloperPayload, LiCoreDBmanager.TEXT, "");
		dbObject.put(LiFieldIapAction.IapActionData, LiCoreDBmanager.TEXT, "");

		return dbObject;
	}

	/**
	 * A null object and a null id both give "", so the dictionary always holds this key.
	 */
	private String virtualGoodID() {
		return IapActionVirtualGood != null ? orEmpty(IapActionVirtualGood.VirtualGoodID) : "";
	}

	private String virtualCurrencyID() {
		return IapActionVirtualCurrency != null ? orEmpty(IapActionVirtualCurrency.VirtualCurrencyID) : "";
	}

	private String userID() {
		return IapActionUser != null ? orEmpty(IapActionUser.UserID) : "";
	}

	/**
	 * A null kind is written as None's ordinal, the same value as the column default.
	 */
	private int currencyKind() {
		return IapActionCurrencyKind != null ? IapActionCurrencyKind.ordinal() : IAP.LiCurrency.None.ordinal();
	}

	private static String orEmpty(String value) {
		return value != null ? value : "";
	}
}

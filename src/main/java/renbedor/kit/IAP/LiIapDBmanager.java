/*
 * Reads and writes the store's local tables through the core datasource: active catalog rows,
 * queued IapAction rows and payload rows. Reads use getDatasource and writes use
 * getDatasourceWriter. resetVirtualGoodInventory first updates every good, then re-signs the rows
 * with LiIapDoActions.signObject, and only then has LiIAPmanager reload, so the reload sees rows
 * that are already updated and signed.
 */
package renbedor.kit.IAP;

import android.content.ContentValues;
import android.database.Cursor;

import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiLogger;
import renbedor.LiCore.sqlDB.database.LiCoreDBBuilder;

/**
 * The store's tables: store rows, queued actions and the payloads of started purchases.
 */
public class LiIapDBmanager extends LiCoreManager {

	private static final String TAG = "LiIapDBmanager";

	/**
	 * Only rows whose VirtualCurrencyAC column equals "1" come back; the call passes a table name
	 * and a where clause with one bound argument.
	 */
	public Cursor getVirtualCurrency() {
		return getDatasource().rawQuery("VirtualCurrency", "VirtualCurrencyAC = ?", new String[] { "1" });
	}

	public Cursor getVirtualGood() {
		return getDatasource().rawQuery("VirtualGood", "VirtualGoodAC = ?", new String[] { "1" });
	}

	public Cursor getVirtualGoodCategory() {
		return getDatasource().rawQuery("VirtualGoodCategory", "VirtualGoodCategoryAC = ?", new String[] { "1" });
	}

	/** The queued actions, oldest first, for the request requestID. */
	public Cursor getIapActions(String requestID) {
		// requestID only goes into the log: the query returns every queued action whatever the
		// request, sorted by its local purchase date.
		LiLogger.logDebug(TAG, "Actions of request " + requestID);
		return getDatasource().rawQuery("SELECT * FROM tbl_IapAction ORDER BY IapActionLocalPurchaseDate", null);
	}

	/** Deletes the row of tbl_<className> whose <className>ID is id. */
	public int delete(String className, String id) {
		// className gives both the table and the prefix of its id column; for example
		// delete("IapAction", "x") deletes where IapActionID = "x". The writer's result is
		// returned.
		return getDatasourceWriter().delete(className, className + "ID = ?", new String[] { id });
	}

	public void addPayLoad(String appStoreItem, String payLoad, String time, String hash) {
		// Each call inserts a new row; nothing checks whether the same payload is already stored.
		ContentValues values = new ContentValues();
		values.put(LiCoreDBBuilder.COL_PayLoad, payLoad);
		values.put(LiCoreDBBuilder.COL_PayLoadAppStoreItem, appStoreItem);
		values.put(LiCoreDBBuilder.COL_PayLoadTime, time);
		values.put(LiCoreDBBuilder.COL_PayLoadHASH, hash);
		getDatasourceWriter().insert(LiCoreDBBuilder.TABLE_PAYLOAD, values);
	}

	public Cursor getPayLoad(String payLoad) {
		// The payload is matched exactly, through a bound argument rather than by joining it into
		// the SQL.
		return getDatasource().rawQuery("SELECT * FROM " + LiCoreDBBuilder.TABLE_PAYLOAD + " WHERE "
				+ LiCoreDBBuilder.COL_PayLoad + " = ?", new String[] { payLoad });
	}

	public void deletePayLoad(String payLoad) {
		// Removes every row carrying this payload value, not just one.
		getDatasourceWriter().delete("PayLoad", LiCoreDBBuilder.COL_PayLoad + " = ?", new String[] { payLoad });
	}

	/** Sets every virtual good's inventory to 0, signs the rows again and reloads the list. */
	public static int resetVirtualGoodInventory() {
		ContentValues values = new ContentValues();
		values.put("VirtualGoodUserInventory", 0);
		// A null where clause updates every VirtualGood row; count is the number updated, and the
		// method returns it.
		int count = getDatasourceWriter().update("VirtualGood", values, null, null);
		// The always-true where clause reads back all rows, including inactive ones, so that
		// signObject re-signs every row the update touched.
		LiIapDoActions.signObject(getDatasource().rawQuery("VirtualGood", "1 = 1", null), "VirtualGood");
		LiIAPmanager.reloadVirtualGoodInventory();
		return count;
	}
}

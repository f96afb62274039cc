package renbedor.LiCore.sqlDB.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import renbedor.LiCore.LiLogger;
import renbedor.LiCore.promotion.sessions.ProfileData;
import renbedor.LiJson.LiJSONArray;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;
import renbedor.kit.IAP.IapAction.IapAction;
import renbedor.kit.IAP.LiIapDoActions;

import com.renbedor.Promotion.Promotion;
import com.renbedor.VirtualCurrency.VirtualCurrency;
import com.renbedor.VirtualGood.VirtualGood;
import com.renbedor.VirtualGoodCategory.VirtualGoodCategory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The SDK's SQLite database: one table tbl_<ClassName> for each data class, made from its
 * createDB(), with an active column <ClassName>AC and, on the signed store tables, COL_IAP_HASH.
 */
public class LiCoreDBmanager extends SQLiteOpenHelper {

	private static final String TAG = "LiCoreDBmanager";
	private static final String DB_NAME = "renbedor.db";
	/**
	 * onUpgrade does nothing and onCreate runs once per database file, so a change to any createDB
	 * reaches only databases created after it.
	 */
	private static final int DB_VERSION = 1;

	/**
	 * The primary-key type includes PRIMARY KEY, which is how createTable knows to add no DEFAULT.
	 * Dates and booleans are kept as INTEGER, with booleans stored as 1 or 0.
	 */
	public static final String PRIMARY_KEY = "TEXT PRIMARY KEY";
	public static final String TEXT = "TEXT";
	public static final String INTEGER = "INTEGER";
	public static final String DATE = "INTEGER";
	public static final String BOOL = "INTEGER";

	public enum ProfileType {
		PROFILE_SPENT
	}

	private static LiCoreDBmanager instance;
	private final Context context;
	private SQLiteDatabase writable;
	private SQLiteDatabase readable;

	private LiCoreDBmanager(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		this.context = context;
	}

	/** One manager for the application; a new application context gets a new one. */
	public static synchronized LiCoreDBmanager getLiCoreDBmanager(Context context) {
		Context app = context.getApplicationContext();
		// Activities and services share one application context, so they all get the same manager
		// and its cached handles.
		if (instance == null || instance.context != app)
			instance = new LiCoreDBmanager(app);
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			// The true flag adds the IapHash column to VirtualCurrency, VirtualGood and IapAction.
			// A LiJSONException stops the remaining class tables but is only logged, and the two
			// fixed tables below are still created.
			createTable(db, Promotion.createDB(), false);
			createTable(db, VirtualCurrency.createDB(), true);
			createTable(db, VirtualGood.createDB(), true);
			createTable(db, VirtualGoodCategory.createDB(), false);
			createTable(db, IapAction.createDB(), true);
			createTable(db, ProfileData.createDB(), false);
		} catch (LiJSONException e) {
			LiLogger.logError(TAG, "Failed creating tables", e);
		}
		// GetName is the primary key, so the replacing insert in setLastGetTime keeps one row per
		// request name.
		db.execSQL("CREATE TABLE " + LiCoreDBBuilder.TABLE_GETS + " (" + LiCoreDBBuilder.COL_GET_NAME
				+ " TEXT PRIMARY KEY, " + LiCoreDBBuilder.COL_GET_TIME + " INTEGER)");
		db.execSQL("CREATE TABLE " + LiCoreDBBuilder.TABLE_PAYLOAD + " (" + LiCoreDBBuilder.COL_PayLoad
				+ " TEXT PRIMARY KEY, " + LiCoreDBBuilder.COL_PayLoadAppStoreItem + " TEXT, "
				+ LiCoreDBBuilder.COL_PayLoadHASH + " TEXT, " + LiCoreDBBuilder.COL_PayLoadTime + " TEXT)");
	}

	private static void createTable(SQLiteDatabase db, LiDbObject dbObject, boolean signed) throws LiJSONException {
		String className = dbObject.getString("LiClassName");
		// For ProfileData this builds "CREATE TABLE tbl_ProfileData (ProfileDataID TEXT PRIMARY
		// KEY, ProfileDataSpendProfile TEXT DEFAULT '', …, ProfileDataAC INTEGER DEFAULT 1)". The
		// columns follow the order that keys() returns.
		StringBuilder sql = new StringBuilder("CREATE TABLE tbl_" + className + " (");
		Iterator<String> keys = dbObject.keys();
		while (keys.hasNext()) {
			String column = keys.next();
			if (column.equals("LiClassName"))
				continue;
			LiJSONObject description = dbObject.getJSONObject(column);
			Object defaultValue = description.get("default");
			// A boolean default becomes 1 or 0, so false is written as DEFAULT '0'.
			// sqlEscapeString quotes every default as text, which INTEGER affinity turns back into
			// a number.
			if (defaultValue instanceof Boolean)
				defaultValue = ((Boolean) defaultValue) ? 1 : 0;
			sql.append(column).append(' ').append(description.getString("type"));
			if (!description.getString("type").equals(PRIMARY_KEY))
				sql.append(" DEFAULT ").append(android.database.DatabaseUtils.sqlEscapeString(String.valueOf(defaultValue)));
			sql.append(", ");
		}
		if (signed)
			sql.append(LiCoreDBBuilder.COL_IAP_HASH).append(" TEXT, ");
		// Every table gets an active flag that defaults to 1. getAvailablePromos selects on it,
		// and insertFromJson sets it again.
		sql.append(className).append("AC INTEGER DEFAULT 1)");
		db.execSQL(sql.toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void openWritable() {
		writable = getWritableDatabase();
	}

	public void openReadable() {
		readable = getReadableDatabase();
	}

	private SQLiteDatabase writer() {
		if (writable == null)
			openWritable();
		return writable;
	}

	private SQLiteDatabase reader() {
		if (readable == null)
			openReadable();
		return readable;
	}

	/** All columns of tbl_<className> whose rows match the where clause. */
	public Cursor rawQuery(String className, String where, String[] selectionArgs) {
		// The where text is placed as it is after WHERE, so it must not be empty; values belong in
		// selectionArgs.
		return reader().rawQuery("SELECT * FROM tbl_" + className + " WHERE " + where, selectionArgs);
	}

	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return reader().rawQuery(sql, selectionArgs);
	}

	public int update(String className, ContentValues values, String where, String[] whereArgs) {
		return writer().update("tbl_" + className, values, where, whereArgs);
	}

	public int delete(String className, String where, String[] whereArgs) {
		return writer().delete("tbl_" + className, where, whereArgs);
	}

	public long insert(String table, ContentValues values) {
		// REPLACE deletes any row with the same primary key and inserts the new one, so columns
		// missing from values fall back to their defaults rather than keeping the old data.
		return writer().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void execSQL(String sql) {
		writer().execSQL(sql);
	}

	/** The active promotions. */
	public Cursor getAvailablePromos() {
		// The "1" argument is text, but the INTEGER affinity of PromotionAC applies to it in the
		// comparison, so it matches rows stored as 1.
		return rawQuery("Promotion", "PromotionAC = ?", new String[] { "1" });
	}

	/**
	 * Writes a row of tbl_<className> from its JSON (a server item): each key that names a
	 * column is stored, objects and arrays as their text, booleans as 1/0; the row is active.
	 */
	public void insertFromJson(String className, LiJSONObject item) throws LiJSONException {
		// The columns are read again on each call, and keys the table lacks are skipped without
		// notice.
		List<String> columns = getColumns(className);
		ContentValues values = new ContentValues();
		Iterator<String> keys = item.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			if (!columns.contains(key))
				continue;
			Object value = item.get(key);
			// Booleans become 1 or 0, and numbers go in as text that column affinity stores as
			// numbers. A JSON null matches no branch and is left out, so under REPLACE that column
			// takes its default.
			if (value instanceof Boolean)
				values.put(key, ((Boolean) value) ? 1 : 0);
			else if (value instanceof Number)
				values.put(key, value.toString());
			else if (value instanceof LiJSONObject || value instanceof LiJSONArray || value instanceof String)
				values.put(key, value.toString());
		}
		values.put(className + "AC", 1);
		insert("tbl_" + className, values);
	}

	private List<String> getColumns(String className) {
		List<String> columns = new ArrayList<String>();
		Cursor cursor = reader().rawQuery("PRAGMA table_info(tbl_" + className + ")", null);
		while (cursor.moveToNext())
			columns.add(cursor.getString(cursor.getColumnIndex("name")));
		cursor.close();
		return columns;
	}

	/** The time of the last GET of that name, or null when there was none. */
	public String getLastGetTime(String getName) {
		Cursor cursor = rawQuery("SELECT " + LiCoreDBBuilder.COL_GET_TIME + " FROM " + LiCoreDBBuilder.TABLE_GETS
				+ " WHERE " + LiCoreDBBuilder.COL_GET_NAME + " = ?", new String[] { getName });
		// The time is returned as text even though the column is INTEGER, because SQLite converts
		// the stored number.
		String time = cursor.moveToFirst() ? cursor.getString(0) : null;
		cursor.close();
		return time;
	}

	public void setLastGetTime(String getName, long time) {
		ContentValues values = new ContentValues();
		values.put(LiCoreDBBuilder.COL_GET_NAME, getName);
		values.put(LiCoreDBBuilder.COL_GET_TIME, time);
		insert(LiCoreDBBuilder.TABLE_GETS, values);
	}

	/** Forgets the last GET of that name, so that the next one is whole. */
	public void deleteGetsTable(String getName) {
		writer().delete(LiCoreDBBuilder.TABLE_GETS, LiCoreDBBuilder.COL_GET_NAME + " = ?", new String[] { getName });
	}

	/** Updates a stored virtual good and signs its row again. */
	public void updateIAPInventoryifExist(ContentValues values, String virtualGoodID) throws LiJSONException {
		String[] args = new String[] { virtualGoodID };
		// The row is signed again only when the update changed at least one row. A good that is
		// not stored is not added.
		if (update("VirtualGood", values, "VirtualGoodID = ?", args) > 0)
			LiIapDoActions.signObject(rawQuery("VirtualGood", "VirtualGoodID = ?", args), "VirtualGood");
	}

	/** Stores the profile's current values in its row. */
	public void updateProfile(ProfileType type) throws LiJSONException {
		// The dictionary's id "1" makes this replace the single profile row. The row is marked
		// active again, and keys that lack a column are dropped.
		insertFromJson("ProfileData", ProfileData.getInstance().dictionaryRepresentation());
	}
}

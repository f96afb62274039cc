/*
 * Loads, filters, updates and displays promotions kept in a local database table.
 * getArrayWithQuery and getAvailablePromotions obtain a cursor from the promotion manager's
 * reader. BuildPromotionFromCursor turns each row into a Promotion through initWithCursor, which
 * also stores a JSON snapshot of the loaded fields in receivedFields. The update methods write
 * view, use, viewed-today, eligible and waiting-to-be-viewed values back through the writer, and
 * two of them also queue analytics. show picks the display path from PromotionActionKind, gated by
 * the static isChartboostEnabled and LiSinglePromoDialog.isPromotionDisplayed flags.
 */
package com.renbedor.Promotion;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;

import renbedor.LiCore.AnAction;
import renbedor.LiCore.Renbedor;
import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.LiLogger;
import renbedor.LiCore.communication.LiUtility;
import renbedor.LiCore.promotion.sessions.LiEventManager;
import renbedor.LiCore.promotion.sessions.LiPromotionCallback;
import renbedor.LiCore.promotion.sessions.ProfileData;
import renbedor.LiCore.sqlDB.database.LiCoreDBmanager;
import renbedor.LiCore.sqlDB.database.LiDbObject;
import renbedor.LiJson.LiJSONArray;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;

import com.renbedor.RenbedorManager.LiSinglePromoDialog;
import com.renbedor.Chartboost.LiChartboostManager;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

public class Promotion extends PromotionData {

	/**
	 * Used only by the Chartboost error log in show; the other log calls pass the literal
	 * "Promotion".
	 */
	private final String TAG = "PROMOTION";
	/**
	 * Static, so one switch covers every instance. When false, show logs an error for CHARTBOOST
	 * promotions and displays nothing.
	 */
	public static boolean isChartboostEnabled = false;

	/**
	 * Reads the row the cursor is currently on, so the caller must position it first. Columns
	 * missing from the cursor keep the values PromotionData's constructor gave them, not the
	 * defaults of the no-argument constructor below.
	 */
	public Promotion(Cursor cursor) {
		super();
		initWithCursor(cursor);
	}

	/**
	 * The prefix is added before every column name, so a prefix of "p_" looks up "p_PromotionID"
	 * and so on. This allows reading from joined queries with prefixed aliases.
	 */
	public Promotion(Cursor cursor, String prefix, int version) {
		super();
		initWithCursor(cursor, prefix, version);
	}

	/**
	 * Only the ID is set; every other field keeps what PromotionData's constructor assigned.
	 */
	public Promotion(String PromotionID) {
		super();
		this.PromotionID = PromotionID;
	}

	/**
	 * Returns promotions for the given event that are active now, still under their daily and
	 * per-user caps, allowed by the show-once rule, and matching the ordinals of uP and sP. Only
	 * rows with PromotionAC = 1 are included.
	 */
	public static List<Promotion> getArrayWithQuery(LiEventManager.EventActions promoEvent, Renbedor.LiSpendingProfile sP,
			Renbedor.LiUsageProfile uP) {

		Cursor cursor;
		// The current epoch milliseconds are bound to both the start and end placeholders, so a
		// row passes only when start < now < end.
		String timeStamp = String.valueOf( new GregorianCalendar().getTimeInMillis());
		String eventID = String.valueOf(promoEvent.getId());
		String query = LiFieldPromotion.PromotionStartTime.toString() + "<?";
		query += " AND " + LiFieldPromotion.PromotionEndTime.toString() + ">?";
		query += " AND " + LiFieldPromotion.PromotionAppEvent.toString() + "=?";
		// These two caps compare one column against another inside SQL, so no values are bound
		// here. With MaxPerDay 3 and ViewedToday 3, the row is excluded.
		query += " AND " + LiFieldPromotion.PromotionMaxPerDay.toString() + " > " + LiFieldPromotion.PromotionViewedToday;
		query += " AND " + LiFieldPromotion.PromotionMaxPerUser.toString() + " > " + LiFieldPromotion.PromotionViews;
		// The bound values "0" and "1" fill these two placeholders. Rows with ShowOnce 0 always
		// pass; rows with ShowOnce 1 pass only while Used is still 0.
		query += " AND ( ( " + LiFieldPromotion.PromotionShowOnce.toString() + " =?) OR ";
		query += "(" + LiFieldPromotion.PromotionShowOnce.toString() + " =? And " + LiFieldPromotion.PromotionUsed + "=0))";

		// check usage and spending profiles
		query += " AND (" + LiFieldPromotion.PromotionUseProfile.toString();
		// The ordinal is concatenated into a LIKE pattern, not bound. It is matched as a substring
		// of the stored profile text; for example, ordinal 2 matches a stored "[1,2]".
		query += " LIKE '%" + uP.ordinal() + "%')";

		query += " AND (" + LiFieldPromotion.PromotionSpendProfile.toString();
		query += " LIKE '%" + sP.ordinal() + "%')";

		query += " AND (PromotionAC = 1)";
		// The argument order must follow the placeholders: start time, end time, event, then the
		// two ShowOnce values.
		cursor = LiPromotionManager.getDataSourceReader().rawQuery("Promotion", query, new String[] { timeStamp, timeStamp, eventID, "0", "1" });
		return BuildPromotionFromCursor(cursor);
	}

	/**
	 * Creates one Promotion per row and closes the cursor on every path. A null or empty cursor
	 * gives an empty list.
	 */
	public static List<Promotion> BuildPromotionFromCursor(Cursor cursor) {
		List<Promotion> returnList = new ArrayList<Promotion>();
		if (cursor == null || cursor.getCount() == 0) {
			if (cursor != null)
				cursor.close();
			return returnList;
		}
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Promotion current = new Promotion(cursor);
			returnList.add(current);
			cursor.moveToNext();
		}
		cursor.close();
		return returnList;
	}

	public static List<Promotion> getAvailablePromotions() {
		Cursor cursor = LiPromotionManager.getDataSourceReader().getAvailablePromos();
		return BuildPromotionFromCursor(cursor);
	}

	/**
	 * whereQuery is appended directly after the SET clause, so the caller must pass the whole
	 * clause, starting with WHERE. An empty string updates every row. Eligible is incremented
	 * inside SQL, so Promotion objects already in memory are not changed.
	 */
	public static void updateWaitingAndEligbleStatus(String whereQuery) {
		String sqlStatement = "Update tbl_Promotion SET ";
		sqlStatement += LiFieldPromotion.PromotionWaitingToBeViewed.toString() + " = '1', ";
		sqlStatement += LiFieldPromotion.PromotionEligible.toString() + " = (" + LiFieldPromotion.PromotionEligible.toString() +"+1)  ";
		
		sqlStatement += whereQuery ;
		
		LiPromotionManager.getDataSourceWriter().execSQL(sqlStatement);
	}

	/**
	 * The in-memory counter is pre-incremented and then written, so the object and its row agree.
	 * For example, eligible 2 becomes 3 in both places. The analytics call passes 1 in the slot
	 * where updateViewUseCount passes its view and use increments as 0.
	 */
	public void updateWaitingAndEligbleStatus() {
		ContentValues values = new ContentValues();

		values.put(LiFieldPromotion.PromotionWaitingToBeViewed.toString(), true);
		values.put(LiFieldPromotion.PromotionEligible.toString(), ++PromotionEligible);

		String where = LiFieldPromotion.PromotionID.toString() + " =?";
		LiPromotionManager.getDataSourceWriter().update("Promotion", values, where, new String[] { PromotionID });
		// If analytics fails, it is only logged; the database update above has already been
		// applied.
		try {
			AnAction.addAnalytics(PromotionID, PromotionIdentifier, 1, 0, 0);
		} catch (LiJSONException e) {
			LiLogger.logError("Promotion", "Failed updating analytics Queue " + e.getMessage());
		}

	}

	/**
	 * Changes only the row with this ID. The PromotionWaitingToBeViewed field on this object is
	 * left as it was.
	 */
	public void changeWaitingToBeViewedToFalse() {
		ContentValues values = new ContentValues();
		values.put(LiFieldPromotion.PromotionWaitingToBeViewed.toString(), false);
		String where = LiFieldPromotion.PromotionID.toString() + "=?";
		LiPromotionManager.getDataSourceWriter().update("Promotion", values, where, new String[] { PromotionID });
	}

	/**
	 * A null where clause makes the update reset every row. The profile counter is reset
	 * afterwards; if that fails, the error is logged and the table reset remains.
	 */
	public static void resetPromotionViewTodayCounter() {
		ContentValues values = new ContentValues();
		values.put(LiFieldPromotion.PromotionViewedToday.toString(), 0);
		LiPromotionManager.getDataSourceWriter().update("Promotion", values, null, null);
		try {
			ProfileData.getInstance().resetPromotionViewedTodayCounter();
		} catch (LiJSONException e) {
			LiLogger.logError("Promotion", "Failed updating promotion profileData  " + e.getMessage());
		} catch (LiErrorHandler e) {
			LiLogger.logError("Promotion", "Failed updating promotion profileData  " + e.getMessage());
		}
	}

	/**
	 * Increments are added to the in-memory counts, and the resulting absolute values are written.
	 * Any change made to the row since this object was loaded is therefore overwritten. For
	 * example, views 4, today 1, incView 1 and incUse 0 write views 5, used unchanged, today 2,
	 * and also clear the waiting flag.
	 */
	public void updateViewUseCount(int incView, int incUse) {
		PromotionViews += incView;
		PromotionUsed += incUse;
		PromotionViewedToday += incView;
		ContentValues values = new ContentValues();
		values.put(LiFieldPromotion.PromotionViews.toString(), PromotionViews);
		values.put(LiFieldPromotion.PromotionUsed.toString(), PromotionUsed);
		values.put(LiFieldPromotion.PromotionViewedToday.toString(), PromotionViewedToday);
		values.put(LiFieldPromotion.PromotionWaitingToBeViewed.toString(), false);
		String where = LiFieldPromotion.PromotionID.toString() + "=?";

		LiPromotionManager.getDataSourceWriter().update("Promotion", values, where, new String[] { PromotionID });
		try {
			AnAction.addAnalytics(PromotionID, PromotionIdentifier, 0, incView, incUse);
		} catch (LiJSONException e) {
			LiLogger.logError("Promotion", "Failed updating analytics Queue " + e.getMessage());
		}

	}

	/**
	 * Overwrites the counters and the waiting flag with the caller's absolute values for the given
	 * ID. No Promotion object is touched and no analytics are queued.
	 */
	public static void updateAccordingToProfile(String Id, int eligible, int view, int use, int viewToday, boolean isWaiting) {
		ContentValues values = new ContentValues();
		values.put(LiFieldPromotion.PromotionWaitingToBeViewed.toString(), isWaiting);
		values.put(LiFieldPromotion.PromotionEligible.toString(), eligible);
		values.put(LiFieldPromotion.PromotionViews.toString(), view);
		values.put(LiFieldPromotion.PromotionUsed.toString(), use);
		values.put(LiFieldPromotion.PromotionViewedToday.toString(), viewToday);

		String where = LiFieldPromotion.PromotionID.toString() + " =?";
		LiPromotionManager.getDataSourceWriter().update("Promotion", values, where, new String[] { Id });

	}

	public enum PROMO_TYPE {
		ALL, ANNOUNCMENT, REWARD, DEAL, CHARTBOOST;
	}

	/**
	 * Displays according to PromotionActionKind. The callback is passed on only to the dialog; no
	 * path here invokes it directly.
	 */
	public void show(Activity activity, LiPromotionCallback.LiPromotionResultCallback liPromotionResultCallback) {
		
		switch (PromotionActionKind) {

		case NULL:
		case NOTHING:
		case LINK:
		case STRING:
		case GIVE_VC:
		case GIVE_VG:
		case DEAL_VC:
		case DEAL_VG:
			
			// The static flag stops a second dialog while one is showing. In that case the call
			// does nothing.
			if (!LiSinglePromoDialog.isPromotionDisplayed) {
				LiSinglePromoDialog slideDialog = new LiSinglePromoDialog(activity,this, liPromotionResultCallback);
				slideDialog.loadPromotion();
			}
			break;
		case CHARTBOOST:
			// When Chartboost is disabled, the promotion is not shown and only an error is logged.
			if (isChartboostEnabled){
				LiChartboostManager.getInstance().show(activity, this);
			} else {
				LiLogger.logError(TAG, "Cant display Chartboost Without Chartboosts SDK");
			}
			break;
		// Any other action kind is ignored without logging.
		default:
			break;
		}

	}

	/**
	 * Dates default to epoch 0 and the action kind to NULL, which show treats like the other
	 * dialog kinds.
	 */
	public Promotion() {
		PromotionID = "0";
		PromotionIdentifier = "";
		PromotionLastUpdate = new GregorianCalendar();
		PromotionLastUpdate.setTimeInMillis(0);
		PromotionName = "";
		PromotionAppEvent = null;
		PromotionMaxPerUser = 0;
		PromotionMaxPerDay = 0;
		PromotionViewedToday = 0;
		PromotionPriority = 0;
		PromotionShowImmediately = true;
		PromotionShowOnce = true;
		PromotionGender = 0;
		PromotionSpendProfile = null;
		PromotionUseProfile = null;
		PromotionCountry = "";
		PromotionAge = "";
		PromotionStartTime = new GregorianCalendar();
		PromotionStartTime.setTimeInMillis(0);
		PromotionEndTime = new GregorianCalendar();
		PromotionEndTime.setTimeInMillis(0);
		PromotionFilterParameters = null;
		PromotionType = "";
		PromotionActionKind = LiEventManager.Actionkind.NULL;
		PromotionActionData = new LiJSONObject();
		PromotionImage = "";
		PromotionButton = "";
		PromotionEligible = 0;
		PromotionViews = 0;
		PromotionUsed = 0;
		PromotionContentIdentifier = "";
		PromotionWaitingToBeViewed = false;

	}

	/**
	 * Same as reading with an empty prefix.
	 */
	public Promotion initWithCursor(Cursor cursor) {
		return initWithCursor(cursor, "", 0);
	}

	/**
	 * Each column is looked up by name. A result of -1 means the column is absent, and the field
	 * keeps its current value. This lets partial projections work, such as the PromotionID-only
	 * cursor from getAllPromotions.
	 */
	public Promotion initWithCursor(Cursor cursor, String prefix, int version) {

		int i = cursor.getColumnIndex(prefix + LiFieldPromotion.PromotionID.toString());
		if (i != -1)
			this.PromotionID = cursor.getString(i);
		i = cursor.getColumnIndex(prefix + LiFieldPromotion.PromotionIdentifier.toString());
		if (i != -1)
			this.PromotionIdentifier = cursor.getString(i);

		i = cursor.getColumnIndex(prefix + LiFieldPromotion.PromotionLastUpdate.toString());
		if (i != -1) {
			// Dates are stored as epoch milliseconds and rebuilt into a new calendar.
			long timeInMillis = cursor.getLong(i);
			GregorianCalendar gc = new GregorianCalendar();
			gc.setTimeInMillis(timeInMillis);
			this.PromotionLastUpdate = gc;
		}

		i = cursor.getColumnIndex(prefix + LiFieldPromotion.PromotionName.toString());
		if (i != -1) {
			this.PromotionName = cursor.getString(i);
		}

		i = cursor.getColumnIndex(prefix + LiFieldPromotion.PromotionAppEvent.toString());
		if (i != -1)
			this.PromotionAppEvent = LiEventManager.EventActions.getEnum(cursor.getInt(i));

		i = cursor.getColumnIndex(prefix + LiFieldPromotion.PromotionContentIdentifier.toString());
		if (i != -1)
			this.PromotionContentIdentifier = cursor.getString(i);

		i = cursor.getColumnIndex(prefix + LiFieldPromotion.PromotionMaxPerUser.toString());
		if (i != -1)
			this.PromotionMaxPerUser = cursor.getInt(i);

		i = cursor.getColumnIndex(prefix + LiFieldPromotion.PromotionMaxPerDay.toString());
		if (i != -1)
			this.PromotionMaxPerDay = cursor.getInt(i);

		i = cursor.getColumnIndex(prefix + LiFieldPromotion.PromotionViewedToday.toString());
		if (i != -1)
			this.PromotionViewedToday = cursor.getInt(i);

		i = cursor.getColumnIndex(prefix + LiFieldPromotion.PromotionPriority.toString());
		if (i != -1)
			this.PromotionPriority = cursor.getInt(i);

		i = cursor.getColumnIndex(prefix + LiFieldPromotion.PromotionShowImmediately.toString());
		if (i != -1) {
			// entire conditional will be true or false
			this.PromotionShowImmediately = (cursor.getInt(i) == 1);
		}

		i = cursor.getColumnIndex(prefix + LiFieldPromotion.PromotionShowOnce.toString());
		if (i != -1) {
			// entire conditional will be true or false
			this.PromotionShowOnce = (cursor.getInt(i) == 1);
		}

		i = cursor.getColumnIndex(prefix + LiFieldPromotion.PromotionWaitingToBeViewed.toString());
		if (i != -1) {
			// entire conditional will be true or false
			this.PromotionWaitingToBeViewed = (cursor.getInt(i) == 1);
		}

		i = cursor.getColumnIndex(prefix + LiFieldPromotion.PromotionGender.toString());
		if (i != -1)
			this.PromotionGender = cursor.getInt(i);

		i = cursor.getColumnIndex(prefix + LiFieldPromotion.PromotionSpendProfile.toString());
		if (i != -1) {
			try {
				// If parsing fails, the stack trace is printed and the field keeps its previous
				// value; it is not reset.
				this.PromotionSpendProfile = new LiJSONArray(cursor.getString(i));
			} catch (LiJSONException e) {
				e.printStackTrace();
			}
		}
		i = cursor.getColumnIndex(prefix + LiFieldPromotion.PromotionUseProfile.toString());
		if (i != -1) {
			try {
				this.PromotionUseProfile = new LiJSONArray(cursor.getString(i));
			} catch (LiJSONException e) {
				e.printStackTrace();
			}
		}

		i = cursor.getColumnIndex(prefix + LiFieldPromotion.PromotionCountry.toString());
		if (i != -1)
			this.PromotionCountry = cursor.getString(i);

		i = cursor.getColumnIndex(prefix + LiFieldPromotion.PromotionAge.toString());
		if (i != -1)
			this.PromotionAge = cursor.getString(i);

		i = cursor.getColumnIndex(prefix + LiFieldPromotion.PromotionStartTime.toString());
		if (i != -1) {
			long timeInMillis = cursor.getLong(i);
			GregorianCalendar gc = new GregorianCalendar();
			gc.setTimeInMillis(timeInMillis);
			PromotionStartTime = gc;
		}

		i = cursor.getColumnIndex(prefix + LiFieldPromotion.PromotionEndTime.toString());
		if (i != -1) {
			long timeInMillis = cursor.getLong(i);
			GregorianCalendar gc = new GregorianCalendar();
			gc.setTimeInMillis(timeInMillis);
			PromotionEndTime = gc;
		}

		i = cursor.getColumnIndex(prefix + LiFieldPromotion.PromotionFilterParameters.toString());
		if (i != -1) {
			try {
				this.PromotionFilterParameters = new LiJSONObject(cursor.getString(i));
			} catch (LiJSONException e) {
				// Unlike the profile arrays, an unparsable filter value becomes an empty object.
				PromotionFilterParameters = new LiJSONObject();
			}
		}

		i = cursor.getColumnIndex(prefix + LiFieldPromotion.PromotionType.toString());
		if (i != -1)
			this.PromotionType = cursor.getString(i);

		i = cursor.getColumnIndex(prefix + LiFieldPromotion.PromotionActionKind.toString());
		if (i != -1) 
			this.PromotionActionKind = LiEventManager.Actionkind.values()[cursor.getInt(i)];
		
		i = cursor.getColumnIndex(prefix + LiFieldPromotion.PromotionActionData.toString());
		if (i != -1) {
			try {
				this.PromotionActionData = new LiJSONObject(cursor.getString(i));
			} catch (LiJSONException e) {
				PromotionActionData = new LiJSONObject();
			}
		}

		i = cursor.getColumnIndex(prefix + LiFieldPromotion.PromotionImage.toString());
		if (i != -1)
			this.PromotionImage = cursor.getString(i);

		i = cursor.getColumnIndex(prefix + LiFieldPromotion.PromotionButton.toString());
		if (i != -1)
			this.PromotionButton = cursor.getString(i);

		i = cursor.getColumnIndex(prefix + LiFieldPromotion.PromotionEligible.toString());
		if (i != -1)
			this.PromotionEligible = cursor.getInt(i);

		i = cursor.getColumnIndex(prefix + LiFieldPromotion.PromotionViews.toString());
		if (i != -1)
			this.PromotionViews = cursor.getInt(i);

		i = cursor.getColumnIndex(prefix + LiFieldPromotion.PromotionUsed.toString());
		if (i != -1)
			this.PromotionUsed = cursor.getInt(i);

		// The snapshot of the loaded values is stored in receivedFields. If conversion fails, the
		// error is swallowed and receivedFields keeps its previous value.
		try {
			this.receivedFields = this.dictionaryRepresentation(false);
		} catch (LiErrorHandler error) {

		}

		return this;
	}

	/**
	 * Builds a JSON object with one entry per field, keyed by LiFieldPromotion. A null AppEvent is
	 * left out. Null profile or filter values are written as empty strings, and dates go through
	 * LiUtility's date conversion.
	 */
	public LiJSONObject dictionaryRepresentation(boolean withFK) throws LiErrorHandler {
		LiJSONObject dictionary;
		try {
			dictionary = new LiJSONObject();
			dictionary.put(LiFieldPromotion.PromotionID, this.PromotionID);
			dictionary.put(LiFieldPromotion.PromotionIdentifier, this.PromotionIdentifier);
			dictionary.put(LiFieldPromotion.PromotionLastUpdate, LiUtility.convertDateToDictionaryRepresenataion(this.PromotionLastUpdate));
			dictionary.put(LiFieldPromotion.PromotionName, this.PromotionName);
			if (PromotionAppEvent != null)
				dictionary.put(LiFieldPromotion.PromotionAppEvent, PromotionAppEvent.getId());
			dictionary.put(LiFieldPromotion.PromotionMaxPerUser, this.PromotionMaxPerUser);
			dictionary.put(LiFieldPromotion.PromotionMaxPerDay, this.PromotionMaxPerDay);
			dictionary.put(LiFieldPromotion.PromotionViewedToday, this.PromotionViewedToday);
			dictionary.put(LiFieldPromotion.PromotionPriority, this.PromotionPriority);
			dictionary.put(LiFieldPromotion.PromotionShowImmediately, this.PromotionShowImmediately);
			dictionary.put(LiFieldPromotion.PromotionShowOnce, this.PromotionShowOnce);
			dictionary.put(LiFieldPromotion.PromotionGender, this.PromotionGender);
			dictionary.put(LiFieldPromotion.PromotionContentIdentifier, this.PromotionContentIdentifier);

			// The spend profile is stored as its string form, while the use profile below is put
			// as the array itself.
			if (this.PromotionSpendProfile != null)
				dictionary.put(LiFieldPromotion.PromotionSpendProfile, this.PromotionSpendProfile.toString());
			else
				dictionary.put(LiFieldPromotion.PromotionSpendProfile, "");

			if (this.PromotionUseProfile != null)
				dictionary.put(LiFieldPromotion.PromotionUseProfile, this.PromotionUseProfile);
			else
				dictionary.put(LiFieldPromotion.PromotionUseProfile, "");

			dictionary.put(LiFieldPromotion.PromotionCountry, this.PromotionCountry);
			dictionary.put(LiFieldPromotion.PromotionAge, this.PromotionAge);
			dictionary.put(LiFieldPromotion.PromotionStartTime, LiUtility.convertDateToDictionaryRepresenataion(this.PromotionStartTime));
			dictionary.put(LiFieldPromotion.PromotionEndTime, LiUtility.convertDateToDictionaryRepresenataion(this.PromotionEndTime));

			if (this.PromotionFilterParameters != null)
				dictionary.put(LiFieldPromotion.PromotionFilterParameters, this.PromotionFilterParameters);
			else
				dictionary.put(LiFieldPromotion.PromotionFilterParameters, "");

			dictionary.put(LiFieldPromotion.PromotionType, this.PromotionType);
			dictionary.put(LiFieldPromotion.PromotionActionKind, this.PromotionActionKind);
			dictionary.put(LiFieldPromotion.PromotionActionData, this.PromotionActionData);
			dictionary.put(LiFieldPromotion.PromotionImage, this.PromotionImage);
			dictionary.put(LiFieldPromotion.PromotionButton, this.PromotionButton);
			dictionary.put(LiFieldPromotion.PromotionEligible, this.PromotionEligible);
			dictionary.put(LiFieldPromotion.PromotionViews, this.PromotionViews);
			dictionary.put(LiFieldPromotion.PromotionUsed, this.PromotionUsed);
			dictionary.put(LiFieldPromotion.PromotionWaitingToBeViewed, this.PromotionWaitingToBeViewed);
			
		} catch (LiJSONException ex) {
			// Any JSON failure while building the object is rethrown as an INPUT_VALUES_ERROR.
			throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.INPUT_VALUES_ERROR, ex.getMessage());
		}
		return dictionary;
	}

	/**
	 * Describes the table for the database manager: a class name entry, then one entry per column
	 * with its type and default value. PromotionID is the primary key, with default -1.
	 */
	public static LiDbObject createDB() throws LiJSONException {
		LiDbObject dbObject = new LiDbObject();

		dbObject.put("LiClassName", "Promotion");
		dbObject.put(LiFieldPromotion.PromotionID, LiCoreDBmanager.PRIMARY_KEY, -1);
		dbObject.put(LiFieldPromotion.PromotionLastUpdate, LiCoreDBmanager.DATE, 0);
		dbObject.put(LiFieldPromotion.PromotionName, LiCoreDBmanager.TEXT, "");
		dbObject.put(LiFieldPromotion.PromotionIdentifier, LiCoreDBmanager.TEXT, "");
		dbObject.put(LiFieldPromotion.PromotionAppEvent, LiCoreDBmanager.INTEGER, 0);
		dbObject.put(LiFieldPromotion.PromotionContentIdentifier, LiCoreDBmanager.TEXT, "");
		dbObject.put(LiFieldPromotion.PromotionMaxPerUser, LiCoreDBmanager.INTEGER, 0);
		dbObject.put(LiFieldPromotion.PromotionViewedToday, LiCoreDBmanager.INTEGER, 0);
		dbObject.put(LiFieldPromotion.PromotionMaxPerDay, LiCoreDBmanager.INTEGER, 0);
		dbObject.put(LiFieldPromotion.PromotionPriority, LiCoreDBmanager.INTEGER, 0);
		dbObject.put(LiFieldPromotion.PromotionShowImmediately, LiCoreDBmanager.BOOL, true);
		dbObject.put(LiFieldPromotion.PromotionShowOnce, LiCoreDBmanager.BOOL, true);
		dbObject.put(LiFieldPromotion.PromotionWaitingToBeViewed, LiCoreDBmanager.BOOL, false);
		dbObject.put(LiFieldPromotion.PromotionGender, LiCoreDBmanager.INTEGER, 0);
		dbObject.put(LiFieldPromotion.PromotionSpendProfile, LiCoreDBmanager.TEXT, "");
		dbObject.put(LiFieldPromotion.PromotionUseProfile, LiCoreDBmanager.TEXT, "");
		dbObject.put(LiFieldPromotion.PromotionCountry, LiCoreDBmanager.TEXT, "");
		dbObject.put(LiFieldPromotion.PromotionAge, LiCoreDBmanager.TEXT, "");
		dbObject.put(LiFieldPromotion.PromotionStartTime, LiCoreDBmanager.DATE, 0);
		dbObject.put(LiFieldPromotion.PromotionEndTime, LiCoreDBmanager.DATE, 0);
		dbObject.put(LiFieldPromotion.PromotionFilterParameters, LiCoreDBmanager.TEXT, "");
		dbObject.put(LiFieldPromotion.PromotionType, LiCoreDBmanager.TEXT, "");
		dbObject.put(LiFieldPromotion.PromotionActionKind, LiCoreDBmanager.INTEGER, 0);
		dbObject.put(LiFieldPromotion.PromotionActionData, LiCoreDBmanager.TEXT, "");
		dbObject.put(LiFieldPromotion.PromotionImage, LiCoreDBmanager.TEXT, "");
		dbObject.put(LiFieldPromotion.PromotionButton, LiCoreDBmanager.TEXT, "");
		dbObject.put(LiFieldPromotion.PromotionEligible, LiCoreDBmanager.INTEGER, 0);
		dbObject.put(LiFieldPromotion.PromotionViews, LiCoreDBmanager.INTEGER, 0);
		dbObject.put(LiFieldPromotion.PromotionUsed, LiCoreDBmanager.INTEGER, 0);
		
		return dbObject;

	}

	/**
	 * Returns cursor object of all promotions 
	 * @return
	 */
	public static Cursor getAllPromotions() {
		// The cursor holds only the PromotionID column, from rows with PromotionAC = 1. The caller
		// owns the cursor and must close it.
		String query = "select PromotionID from tbl_Promotion where PromotionAC = ?";
		return LiPromotionManager.getDataSourceReader().rawQuery(query, new String[] { "1" });
	}

}

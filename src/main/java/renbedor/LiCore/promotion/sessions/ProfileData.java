/*
 * Holds one process-wide user profile and keeps it in the user profile preferences. getInstance
 * creates the single object on first use, and loadFromSharedPref fills its fields from the
 * preferences. save writes the fields back through dictionaryRepresentation, so each counter
 * change made by incrementUseCount or resetPromotionViewedTodayCounter is stored at once.
 * updateProfile reads the server's bounds from the same preferences and turns the total spent and
 * the session count into a spend profile and a use profile. createDB describes the tbl_ProfileData
 * table that LiCoreDBmanager builds and later fills from the same dictionary.
 */
package renbedor.LiCore.promotion.sessions;

import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.LiLogger;
import renbedor.LiCore.Renbedor;
import renbedor.LiCore.communication.LiRequestConst;
import renbedor.LiCore.sqlDB.database.LiCoreDBmanager;
import renbedor.LiCore.sqlDB.database.LiDbObject;
import renbedor.LiJson.LiJSONArray;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;

/**
 * The user's spend and use profile, kept in the user profile preferences. The server's profile
 * settings give the bounds that place the user in a LiSpendingProfile and a LiUsageProfile.
 */
public class ProfileData extends ProfileDataData {

    private static final String TAG = "ProfileData";
    /** Preference key of the server's profile settings: {"SpendBounds":[..], "UseBounds":[..]}. */
    public static final String PROFILE_SETTINGS = "ProfileSettings";

    private static ProfileData instance;

    /**
     * Synchronized so that two threads calling it first at the same time cannot each create a
     * profile, which would lose one set of counters.
     */
    public static synchronized ProfileData getInstance() {
        if (instance == null)
            instance = new ProfileData();
        return instance;
    }

    /** Reads the stored profile values back. */
    public void loadFromSharedPref() {
        String prefs = LiRequestConst.getUserProfilePrefs();
        ProfileDataSpendCount = getSharedPrefrences().getFloatValueFromSharedPref(LiFieldProfileData.ProfileDataSpendCount.toString(), prefs);
        ProfileDataSpendMax = getSharedPrefrences().getFloatValueFromSharedPref(LiFieldProfileData.ProfileDataSpendMax.toString(), prefs);
        ProfileDataSpendTotal = getSharedPrefrences().getFloatValueFromSharedPref(LiFieldProfileData.ProfileDataSpendTotal.toString(), prefs);
        ProfileDataSpendAvg = getSharedPrefrences().getFloatValueFromSharedPref(LiFieldProfileData.ProfileDataSpendAvg.toString(), prefs);
        ProfileDataVGBuyCounter = getSharedPrefrences().getIntValueFromSharedPref(LiFieldProfileData.ProfileDataVGBuyCounter.toString(), prefs);
        ProfileDataUseCount = getSharedPrefrences().getLongValueFromSharedPref(LiFieldProfileData.ProfileDataUseCount.toString(), prefs);
        ProfileDataPromotionViewedToday = getSharedPrefrences().getIntValueFromSharedPref(
                LiFieldProfileData.ProfileDataPromotionViewedToday.toString(), prefs);
        String value = getSharedPrefrences().getStringValueFromSharedPref(LiFieldProfileData.ProfileDataLastPurchasedVC.toString(), prefs);
        // A missing string becomes "", so these fields, like their defaults, are never null when
        // they are put into the dictionary.
        ProfileDataLastPurchasedVC = value == null ? "" : value;
        value = getSharedPrefrences().getStringValueFromSharedPref(LiFieldProfileData.ProfileDataLastPurchasedVG.toString(), prefs);
        ProfileDataLastPurchasedVG = value == null ? "" : value;
        value = getSharedPrefrences().getStringValueFromSharedPref(LiFieldProfileData.ProfileDataSpendProfile.toString(), prefs);
        // A missing value gives None. A stored text that names no constant makes valueOf throw
        // IllegalArgumentException, which is not caught here.
        ProfileDataSpendProfile = value == null ? Renbedor.LiSpendingProfile.None : Renbedor.LiSpendingProfile.valueOf(value);
        value = getSharedPrefrences().getStringValueFromSharedPref(LiFieldProfileData.ProfileDataUseProfile.toString(), prefs);
        ProfileDataUseProfile = value == null ? Renbedor.LiUsageProfile.None : Renbedor.LiUsageProfile.valueOf(value);
    }

    /** The profile's values, written into ProfileDataJson, which is returned. */
    public LiJSONObject dictionaryRepresentation() throws LiJSONException {
        // ProfileDataJson is the same object on every call, so these twelve keys are overwritten
        // while any other keys put into it stay and are stored too. The id is always "1", which
        // keeps tbl_ProfileData at one row that each insert replaces. The two profiles go in as
        // their toString text through LiJSONObject.unwrap.
        ProfileDataJson.put(LiFieldProfileData.ProfileDataID, "1");
        ProfileDataJson.put(LiFieldProfileData.ProfileDataSpendProfile, ProfileDataSpendProfile);
        ProfileDataJson.put(LiFieldProfileData.ProfileDataUseProfile, ProfileDataUseProfile);
        ProfileDataJson.put(LiFieldProfileData.ProfileDataSpendCount, ProfileDataSpendCount);
        ProfileDataJson.put(LiFieldProfileData.ProfileDataSpendMax, ProfileDataSpendMax);
        ProfileDataJson.put(LiFieldProfileData.ProfileDataSpendTotal, ProfileDataSpendTotal);
        ProfileDataJson.put(LiFieldProfileData.ProfileDataSpendAvg, ProfileDataSpendAvg);
        ProfileDataJson.put(LiFieldProfileData.ProfileDataVGBuyCounter, ProfileDataVGBuyCounter);
        ProfileDataJson.put(LiFieldProfileData.ProfileDataUseCount, ProfileDataUseCount);
        ProfileDataJson.put(LiFieldProfileData.ProfileDataPromotionViewedToday, ProfileDataPromotionViewedToday);
        ProfileDataJson.put(LiFieldProfileData.ProfileDataLastPurchasedVC, ProfileDataLastPurchasedVC);
        ProfileDataJson.put(LiFieldProfileData.ProfileDataLastPurchasedVG, ProfileDataLastPurchasedVG);
        return ProfileDataJson;
    }

    private void save() throws LiJSONException {
        getSharedPrefrences().putMapValueToSharedPref(dictionaryRepresentation(), LiRequestConst.getUserProfilePrefs());
    }

    /** Counts a session and stores the profile. */
    public void incrementUseCount() throws LiJSONException {
        // The count is raised before saving, so when no session was stored before, sessionStart
        // reads 1 and raises USER_FIRST_SESSION.
        ProfileDataUseCount++;
        save();
    }

    public void resetPromotionViewedTodayCounter() throws LiJSONException, LiErrorHandler {
        ProfileDataPromotionViewedToday = 0;
        save();
    }

    /** The place of value among ascending bounds: 1 below the first bound, up to last. */
    private static int place(LiJSONObject settings, String bounds, float value, int last) throws LiJSONException {
        // Adds one for every bound the value reaches, so with ascending bounds the result is the
        // number of bounds at or below the value, plus one. With bounds [10, 50, 200], a value of
        // 5 gives 1, a value of 60 passes 10 and 50 and gives 3, and a value of 500 gives 4, which
        // is then cut to last. An empty array gives 1, so index 0 is never returned. A bound that
        // is not a number throws ClassCastException.
        int profile = 1;
        LiJSONArray array = settings.getJsonArray(bounds);
        for (int i = 0; i < array.length(); i++) {
            if (value >= ((Number) array.get(i)).floatValue())
                profile++;
        }
        return Math.min(profile, last);
    }

    /**
     * Places the user in a spend profile (by total spent) and a use profile (by session count)
     * with the server's bounds, and stores both. Without settings from the server nothing changes.
     */
    public static void updateProfile() throws LiErrorHandler, LiJSONException {
        String stored = getSharedPrefrences().getStringValueFromSharedPref(PROFILE_SETTINGS, LiRequestConst.getUserProfilePrefs());
        // Until the server's settings have been stored, both profiles keep their loaded values and
        // nothing is saved.
        if (stored == null) {
            LiLogger.logDebug(TAG, "No profile settings yet");
            return;
        }
        LiJSONObject settings = new LiJSONObject(stored);
        ProfileData profile = getInstance();
        // Passing the last index as the cap keeps the pick inside the enum: with four constants
        // the cap is 3, so having more bounds than constants never indexes past the end. The
        // session count, a long, is widened to float for the comparison.
        profile.ProfileDataSpendProfile = Renbedor.LiSpendingProfile.values()[place(settings, "SpendBounds",
                profile.ProfileDataSpendTotal, Renbedor.LiSpendingProfile.values().length - 1)];
        profile.ProfileDataUseProfile = Renbedor.LiUsageProfile.values()[place(settings, "UseBounds",
                profile.ProfileDataUseCount, Renbedor.LiUsageProfile.values().length - 1)];
        profile.save();
    }

    /**
     * Only the columns listed here exist, so insertFromJson drops the dictionary's other keys
     * (VGBuyCounter, UseCount, PromotionViewedToday and LastPurchasedVG). The -1 default of the
     * primary key is never written, because createTable adds no DEFAULT to it. The spend values
     * are floats kept in INTEGER columns, whose numeric affinity keeps fractions as reals.
     */
    public static LiDbObject createDB() throws LiJSONException {
        LiDbObject dbObject = new LiDbObject();
        dbObject.put("LiClassName", "ProfileData");
        dbObject.put(LiFieldProfileData.ProfileDataID, LiCoreDBmanager.PRIMARY_KEY, -1);
        dbObject.put(LiFieldProfileData.ProfileDataSpendProfile, LiCoreDBmanager.TEXT, "");
        dbObject.put(LiFieldProfileData.ProfileDataUseProfile, LiCoreDBmanager.TEXT, "");
        dbObject.put(LiFieldProfileData.ProfileDataSpendCount, LiCoreDBmanager.INTEGER, 0);
        dbObject.put(LiFieldProfileData.ProfileDataSpendMax, LiCoreDBmanager.INTEGER, 0);
        dbObject.put(LiFieldProfileData.ProfileDataSpendTotal, LiCoreDBmanager.INTEGER, 0);
        dbObject.put(LiFieldProfileData.ProfileDataSpendAvg, LiCoreDBmanager.INTEGER, 0);
        dbObject.put(LiFieldProfileData.ProfileDataLastPurchasedVC, LiCoreDBmanager.TEXT, "");
        return dbObject;
    }
}

/*
 * Declares the profile's fields with their starting values, and the enum whose constant names
 * serve as their keys.
 */
package renbedor.LiCore.promotion.sessions;

import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiField;
import renbedor.LiCore.Renbedor;
import renbedor.LiJson.LiJSONObject;

/**
 * The fields of the user's spend and use profile.
 */
public class ProfileDataData extends LiCoreManager {

    /**
     * Each constant's toString is used as the preference key, the JSON key and the column name.
     * ProfileDataLastUsedVG and ProfileDataNotEnoughBalance have no field of their own here.
     */
    public enum LiFieldProfileData implements LiField {
        ProfileDataID,
        ProfileDataSpendProfile,
        ProfileDataUseProfile,
        ProfileDataSpendCount,
        ProfileDataSpendMax,
        ProfileDataSpendTotal,
        ProfileDataSpendAvg,
        ProfileDataVGBuyCounter,
        ProfileDataUseCount,
        ProfileDataPromotionViewedToday,
        ProfileDataLastPurchasedVC,
        ProfileDataLastPurchasedVG,
        ProfileDataLastUsedVG,
        ProfileDataNotEnoughBalance
    }

    /**
     * These defaults (None, 0 and "") stay until loadFromSharedPref or a counter method changes
     * them, so a fresh profile serializes without nulls.
     */
    public Renbedor.LiSpendingProfile ProfileDataSpendProfile = Renbedor.LiSpendingProfile.None;
    public Renbedor.LiUsageProfile ProfileDataUseProfile = Renbedor.LiUsageProfile.None;
    public float ProfileDataSpendCount = 0;
    public float ProfileDataSpendMax = 0;
    public float ProfileDataSpendTotal = 0;
    public float ProfileDataSpendAvg = 0;
    public int ProfileDataVGBuyCounter = 0;
    public long ProfileDataUseCount = 0;
    public int ProfileDataPromotionViewedToday = 0;
    public String ProfileDataLastPurchasedVC = "";
    public String ProfileDataLastPurchasedVG = "";
    /** The profile's values as JSON; the store puts its last-used and last-bought items here too. */
    public LiJSONObject ProfileDataJson = new LiJSONObject();
}

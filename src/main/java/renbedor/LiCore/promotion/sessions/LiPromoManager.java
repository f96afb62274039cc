/*
 * Decides which stored promotions become eligible when an app, user, game, currency, goods,
 * balance, inventory or level event happens. checkPromos fetches the promotions matching the event
 * and the profile's spend and use profiles. It drops DEAL_VG promotions the user cannot afford,
 * then applies a rule chosen by the event. Some rules read limits from the promotion's filter JSON
 * and compare them with event data or profile counters. Every accepted ID goes into one IN clause,
 * and a single call to Promotion.updateWaitingAndEligbleStatus updates them together; profile
 * state comes from the ProfileData singleton.
 */
package renbedor.LiCore.promotion.sessions;

import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiLogger;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;
import renbedor.kit.IAP.IAP;

import com.renbedor.RenbedorManager.LiStore;
import com.renbedor.Promotion.Promotion;
import com.renbedor.VirtualGood.VirtualGood;

import java.util.List;

/**
 * Checks which promotions become eligible when an event occurs.
 */
class LiPromoManager extends LiCoreManager {

    /**
     * Log tag for the parsing errors the filter checks report.
     */
    private static String TAG = LiPromoManager.class.getCanonicalName();

    /**
     * Passes null event data, so it suits events whose rules don't read jsonData; the
     * BALANCE_CHANGED and BALANCE_CHANGED_BY rules read it once the promotion's filter holds their
     * keys.
     */
    public static boolean checkPromos(LiEventManager.EventActions event) {

        return LiPromoManager.checkPromos(event, null, null);
    }

    /**
     * Returns true when at least one promotion passed its rule and was marked, false otherwise,
     * including when the query finds no candidates.
     */
    public static boolean checkPromos(LiEventManager.EventActions event, IAP.LiCurrency currency, LiJSONObject jsonData) {

        boolean returnValue = false;
        // The clause grows as promotions are accepted: each ID is quoted and followed by a comma,
        // and the comma is trimmed after the loop.
        StringBuilder strBuilder = new StringBuilder("Where PromotionID IN(");


        List<Promotion> filteredPromotion = Promotion.getArrayWithQuery(event, ProfileData.getInstance().ProfileDataSpendProfile, ProfileData.getInstance().ProfileDataUseProfile);
        // With no candidates there is nothing to update, so return before anything is built.
        if (filteredPromotion.size() == 0) {
            return false;
        }


        for (Promotion promo : filteredPromotion) {

            // Affordability is checked before the event rule, so a DEAL_VG promotion the user
            // cannot pay for is skipped whatever the event.
            if (validateBalanceForActionKindDealVG(promo)) {
                switch (event) {

                    case APP_START:
                    case APP_STOP:
                    case APP_PAUSE:
                    case APP_RESUME:
                    case USER_LOG_IN:
                    case USER_LOG_OUT:
                    case USER_REGISTER:
                    case GAME_STARTED:
                    case GAME_WIN:
                    case GAME_LOSE:
                    case GAME_PAUSE:
                    case GAME_RESUME:
                    // These events have no extra rule, so every candidate the query returned is
                    // accepted.
                    case BALANCE_ZERO: {
                        strBuilder.append("'").append(promo.PromotionID).append("',");
                        returnValue = true;
                        break;
                    }

                    case USER_FIRST_SESSION: {

                        strBuilder.append("'").append(promo.PromotionID).append("',");
                        returnValue = true;
                        break;
                    }
                    case USER_RETURN_SESSION: {

                        // Accepted when the profile's session count fits the filter's min/max
                        // range, or when the filter lacks either bound.
                        if (checkUserReturnSessionPromotion(promo, jsonData)) {
                            strBuilder.append("'").append(promo.PromotionID).append("',");
                            returnValue = true;
                        }
                        break;
                    }

                    case VIRTUAL_CURRENCY_BOUGHT:
                    case VIRTUAL_CURRENCY_GIVEN:
                    // These three events fall through to the first-purchase rule, so they too
                    // accept promotions only while the profile's spend count is exactly 1.
                    case VIRTUAL_CURRENCY_USED:

                    case VIRTUAL_CURRENCY_FIRST_PURCHASE: {
                        if (ProfileData.getInstance().ProfileDataSpendCount == 1) {
                            strBuilder.append("'").append(promo.PromotionID).append("',");
                            returnValue = true;
                        }

                        break;
                    }

                    case VIRTUAL_GOOD_BOUGHT:
                    case VIRTUAL_GOOD_GIVEN:
                    case VIRTUAL_GOOD_USED: {
                        strBuilder.append("'").append(promo.PromotionID).append("',");
                        returnValue = true;
                        break;
                    }
                    case VIRTUAL_GOOD_FIRST_PURCHASE: {
                        // Accepted only on the first virtual good purchase, when the profile's buy
                        // counter is 1.
                        if (ProfileData.getInstance().ProfileDataVGBuyCounter == 1) {
                            strBuilder.append("'").append(promo.PromotionID).append("',");
                            returnValue = true;
                        }

                        break;
                    }

                    case BALANCE_CHANGED: {
                        // Checks the current balance of the event's currency against the filter's
                        // bounds.
                        if (checkChangeBalancePromotion(promo, jsonData)) {
                            strBuilder.append("'").append(promo.PromotionID).append("',");
                            returnValue = true;
                        }
                        break;
                    }
                    case BALANCE_LOW: {
                        strBuilder.append("'").append(promo.PromotionID).append("',");
                        returnValue = true;
                        break;
                    }

                    case BALANCE_CHANGED_BY: {
                        // Checks the event's delta against the filter's delta bounds.
                        if (checkChangeBalanceByPromotion(promo, jsonData)) {
                            strBuilder.append("'").append(promo.PromotionID).append("',");
                            returnValue = true;
                        }

                        break;
                    }
                    case INVENTORY_DEPLETED:
                    case INVENTORY_ITEM_DEPLETED: {
                        strBuilder.append("'").append(promo.PromotionID).append("',");
                        returnValue = true;
                        break;
                    }

                    case LEVEL_PAUSE:
                    case LEVEL_RESUME:
                    case LEVEL_TOO_DIFFICULT:
                        // This is the last case, so it needs no break; events not listed in the
                        // switch add nothing.
                        strBuilder.append("'").append(promo.PromotionID).append("',");
                        returnValue = true;
                }

            }


        }

        if (returnValue) {

            // Drop the trailing comma and close the IN list
            String query = strBuilder.toString();
            // Example: accepting p1 and p2 builds "Where PromotionID IN('p1','p2',", and cutting
            // the last character then adding ")" closes the list. This block runs only when
            // returnValue is true, so at least one ID and its comma were appended.
            query = query.substring(0, query.length() - 1);
            query += ")";
            // One update covers every accepted promotion.
            Promotion.updateWaitingAndEligbleStatus(query);

        }


        return returnValue;

    }

    /**
     * Accepts only when the filter names "cur" and "inc" and at least one of "min"/"max", the
     * event data carries the same currency and direction, and the user's current balance in that
     * currency lies within the bounds. Any other filter shape gives false.
     */
    private static boolean checkChangeBalancePromotion(Promotion promo, LiJSONObject jsonData) {

        Boolean operationIsIncerease = null;
        IAP.LiCurrency operationCurrency = IAP.LiCurrency.None;
        // -1 means no bound, so a filter cannot use -1 as a real limit.
        int minBalance = -1;
        int maxBalance = -1;

        Boolean filterIsIncerease = null;
        IAP.LiCurrency filterCurrency = IAP.LiCurrency.None;

        LiJSONObject promoFilter = promo.PromotionFilterParameters;

        if (promoFilter.has("cur") && promoFilter.has("inc")) {

            if (promoFilter.has("min") || promoFilter.has("max")) {

                try {
                    operationIsIncerease = jsonData.getBoolean("inc");
                    // "cur" holds the currency enum's ordinal. A missing key or a wrong type
                    // throws and rejects the promotion.
                    operationCurrency = IAP.LiCurrency.values()[jsonData.getInt("cur")];
                } catch (LiJSONException e) {
                    LiLogger.logError(TAG, "Failed Parsing promotion Filter Json", e);
                    return false;
                }

                try {

                    if (promoFilter.has("inc"))
                        filterIsIncerease = promoFilter.getBoolean("inc");

                    if (promoFilter.has("cur"))
                        filterCurrency = IAP.LiCurrency.values()[promoFilter.getInt("cur")];

                    if (promoFilter.has("min"))
                        minBalance = promoFilter.getInt("min");

                    if (promoFilter.has("max"))
                        maxBalance = promoFilter.getInt("max");


                } catch (LiJSONException e) {
                    LiLogger.logError(TAG, "Failed Parsing promotion Filter Json", e);
                    return false;
                }


                // Both the currency and the increase/decrease direction of the event must match
                // the filter.
                if (filterCurrency == operationCurrency && filterIsIncerease == operationIsIncerease) {

                    int balance = LiStore.getUserCurrencyBalance(operationCurrency);


                    // Bounds are inclusive. With min 100 and max 500, a balance of 50 fails the
                    // first test, 500 passes both, and 501 fails the second.
                    if (minBalance != -1 && minBalance > balance)
                        return false;
                    if (maxBalance != -1 && maxBalance < balance)
                        return false;

                    return true;

                } else
                    return false;


            }


        }


        return false;


    }

    /**
     * Same shape as the balance check, with the filter's "min_delta" and "max_delta" bounds
     * compared with the event's "delta". The event data must hold "delta", or parsing fails and
     * the result is false.
     */
    private static boolean checkChangeBalanceByPromotion(Promotion promo, LiJSONObject jsonData) {

        Boolean operationIsIncerease = null;
        IAP.LiCurrency operationCurrency = IAP.LiCurrency.None;
        int operationDelta = -1;
        int minDelta = -1;
        int maxDelta = -1;

        Boolean filterIsIncerease = null;
        IAP.LiCurrency filterCurrency = IAP.LiCurrency.None;

        LiJSONObject promoFilter = promo.PromotionFilterParameters;

        if (promoFilter.has("cur") && promoFilter.has("inc")) {

            if (promoFilter.has("max_delta") || promoFilter.has("min_delta")) {

                try {
                    operationIsIncerease = jsonData.getBoolean("inc");
                    operationDelta = jsonData.getInt("delta");
                    operationCurrency = IAP.LiCurrency.values()[jsonData.getInt("cur")];
                } catch (LiJSONException e) {
                    LiLogger.logError(TAG, "Failed Parsing promotion Filter Json", e);
                    return false;
                }

                try {

                    if (promoFilter.has("inc"))
                        filterIsIncerease = promoFilter.getBoolean("inc");

                    if (promoFilter.has("cur"))
                        filterCurrency = IAP.LiCurrency.values()[promoFilter.getInt("cur")];

                    if (promoFilter.has("min_delta"))
                        minDelta = promoFilter.getInt("min_delta");

                    if (promoFilter.has("max_delta"))
                        maxDelta = promoFilter.getInt("max_delta");


                } catch (LiJSONException e) {
                    LiLogger.logError(TAG, "Failed Parsing promotion Filter Json", e);
                    return false;
                }


                // Same currency and direction matching as the balance check.
                if (filterCurrency == operationCurrency && filterIsIncerease == operationIsIncerease) {

                    // Inclusive as well: with min_delta 10, a delta of 5 rejects and a delta of 10
                    // accepts.
                    if (minDelta != -1 && minDelta > operationDelta)
                        return false;
                    if (maxDelta != -1 && maxDelta < operationDelta)
                        return false;

                    return true;

                } else
                    return false;
            }
        }


        return false;
    }

    /**
     * Accepts by default. Only when the filter holds both "min" and "max" must the session count
     * fit them, inclusively, with -1 leaving that end open. Example: min 3 and max -1 give false
     * for 2 sessions and true for 5.
     */
    private static boolean checkUserReturnSessionPromotion(Promotion promo, LiJSONObject jsonData) {

        int sessionCount = (int) ProfileData.getInstance().ProfileDataUseCount;

        int min = -1;
        int max = -1;

        LiJSONObject promoFilter = promo.PromotionFilterParameters;

        if (promoFilter.has("max") && promoFilter.has("min")) {

            try {

                if (promoFilter.has("min"))
                    min = promoFilter.getInt("min");

                if (promoFilter.has("max"))
                    max = promoFilter.getInt("max");


            } catch (LiJSONException e) {
                LiLogger.logError(TAG, "Failed Parsing promotion Filter Json", e);
                return false;
            }

            if (min != -1 && min > sessionCount)
                return false;
            if (max != -1 && max < sessionCount)
                return false;

        }

        return true;
    }

    /**
     * Only DEAL_VG promotions are checked; every other action kind passes. Action data without
     * "_id", or naming a deal the store does not hold, rejects the promotion.
     */
    private static boolean validateBalanceForActionKindDealVG(Promotion promo) {

        if (promo.PromotionActionKind == LiEventManager.Actionkind.DEAL_VG) {

            String id;
            try {
                id = promo.PromotionActionData.getString("_id");

            } catch (LiJSONException e) {
                return false;
            }

            VirtualGood item = LiStore.getVirtualGoodDealById(id);
            if (item == null)
                return false;

            // A main-currency price of 0 means the deal is priced in the secondary currency, so
            // the balance and the price both come from that currency; otherwise the main currency
            // is used.
            IAP.LiCurrency currency = (item.VirtualGoodMainCurrency == 0) ? IAP.LiCurrency.SencondaryCurrency : IAP.LiCurrency.MainCurrency;

            int currentBalance = IAP.getUserCurrencyBalance(currency);
            int itemValue = (item.VirtualGoodMainCurrency == 0) ? item.VirtualGoodSecondaryCurrency : item.VirtualGoodMainCurrency;

            // Example: a price of 50 against a balance of 40 rejects, while a balance of exactly
            // 50 passes.
            if (itemValue > currentBalance)
                return false;

        }

        return true;
    }


}

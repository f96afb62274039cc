/*
 * Carries out the local side of in-app purchase operations: consuming a virtual good, buying or
 * granting a virtual good for virtual currency, buying or granting virtual currency, and spending
 * virtual currency. Each operation checks its inputs against the user's inventory or balance,
 * updates the in-memory objects, and writes the new inventory or balance to the database and
 * shared preferences. It then records an IAP action and asks LiIAPmanager to send pending actions.
 * All of them share static LiIAPmanager state (current user, virtual good list and key map,
 * balance callback), and the static synchronized methods lock the class so these read-modify-write
 * sequences cannot interleave. signObject separately walks a database cursor and stores a hash of
 * each row's JSON representation.
 */
package renbedor.kit.IAP;

import android.content.ContentValues;
import android.database.Cursor;

import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiCryptography;
import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.LiErrorHandler.RenbedorResponse;
import renbedor.LiCore.LiLogger;
import renbedor.LiCore.communication.LiRequestConst;
import renbedor.LiCore.communication.LiRequestConst.LiObjResponse;
import renbedor.LiCore.promotion.sessions.LiEventManager;
import renbedor.LiCore.promotion.sessions.LiEventManager.EventActions;
import renbedor.LiCore.promotion.sessions.ProfileData;
import renbedor.LiCore.promotion.sessions.ProfileDataData.LiFieldProfileData;
import renbedor.LiCore.sqlDB.database.LiCoreDBBuilder;
import renbedor.LiJson.LiJSONArray;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;
import renbedor.kit.IAP.IAP.LiCurrency;
import renbedor.kit.IAP.IapAction.IapAction;
import renbedor.kit.IAP.LiIAPConsts.IAPKind;

import com.renbedor.RenbedorManager.LiConfig;
import com.renbedor.VirtualCurrency.VirtualCurrency;
import com.renbedor.VirtualGood.VirtualGood;
import com.renbedor.VirtualGood.VirtualGoodData.LiFieldVirtualGood;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.UUID;

/**
 * Extends LiCoreManager to use the inherited static helpers getDatasourceWriter and
 * getSharedPrefrences and the isOnline flag referenced below.
 */
public class LiIapDoActions extends LiCoreManager {

    /**
     * The Constant TAG.
     */
    private static final String TAG = LiIapDoActions.class.getSimpleName();

    /**
     * IAP manager singelton.
     */
    private static LiIAPmanager iapManager = LiIAPmanager.instance;

    /**
     * Use virtual good.
     *
     * @param virtualGood the IapActionVirtualGood
     * @param quantity    the quantity
     * @return true, if successful
     * @throws LiErrorHandler
     */
    protected static synchronized boolean UseVirtualGood(VirtualGood virtualGood, int quantity) throws LiErrorHandler {

        // Rejects a null good or a zero quantity with INPUT_VALUES_ERROR before any inventory or
        // profile state is touched.
        if (virtualGood == null || quantity == 0) {
            LiLogger.logWarning(TAG, "Invalid values");
            throw new LiErrorHandler(RenbedorResponse.INPUT_VALUES_ERROR);
        }
        // A good that points to another good cannot be consumed directly; the caller has to
        // consume the referenced good instead. An empty string counts as no relation.
        if (virtualGood.VirtualGoodRelatedVirtualGood != null && !virtualGood.VirtualGoodRelatedVirtualGood.equals("")) {
            LiLogger.logWarning(TAG, "Invalid values, Can't Use this virtualGood, Use the realted virtualGood ");
            throw new LiErrorHandler(RenbedorResponse.INPUT_VALUES_ERROR);
        }
        // Units consumed are the per-item quantity times the requested count. For example,
        // VirtualGoodQuantity 5 and quantity 2 take 10 units: an inventory of 12 leaves 2, while
        // an inventory of 8 falls through to INSUFFICIENT_INVENTORY_FROM_HD.
        int amountToConsume = virtualGood.VirtualGoodQuantity * quantity;
        if (virtualGood.VirtualGoodUserInventory >= amountToConsume) {
            // The in-memory inventory is reduced before the database write, so if the write below
            // throws, the object already holds the reduced value.
            virtualGood.VirtualGoodUserInventory -= amountToConsume;
            ContentValues inventoryChanges = new ContentValues();
            inventoryChanges.put(LiFieldVirtualGood.VirtualGoodUserInventory.toString(), virtualGood.VirtualGoodUserInventory);
            try {
                // Only the inventory column of the row with this good's ID is written. A JSON
                // failure is rethrown as RESPONSE_ERROR, and in that case no consume action is
                // recorded.
                getDatasourceWriter().updateIAPInventoryifExist(inventoryChanges, virtualGood.VirtualGoodID);
            } catch (LiJSONException e) {
                LiLogger.logWarning(TAG, "Failed Updating Prodcut inventory");
                throw new LiErrorHandler(RenbedorResponse.RESPONSE_ERROR, "Failed Updating Prodcut inventory " + e.getMessage());
            }
            // Builds the consume record: no price or credit is charged, the current user and
            // sandbox flag are attached, and the receipt is a random UUID followed by the current
            // epoch milliseconds, which gives each local action its own identifier.
            IapAction mIapAction = new IapAction();
            mIapAction.IapActionLocalPurchaseDate = new GregorianCalendar();
            mIapAction.IapActionVirtualGood = virtualGood;
            mIapAction.IapActionCredit = 0;
            mIapAction.IapActionPrice = 0f;
            mIapAction.IapActionPlatform = 2;
            mIapAction.IapActionUser = LiIAPmanager.currentUser;
            mIapAction.IapActionIsOnline = isOnline;
            mIapAction.IapActionIsSandBox = LiConfig.isSandbox();
            mIapAction.IapActionQuantity = quantity;
            mIapAction.IapActionRelatedVirtualGood = virtualGood.VirtualGoodRelatedVirtualGood;
            // Stores the total units removed (amountToConsume), not the requested count, so
            // quantity 2 of a 5-unit good records 10.
            mIapAction.IapActionRelatedVirtualGoodQuantity = amountToConsume;
            mIapAction.IapActionKind = IAPKind.ProductConsume.ordinal();
            mIapAction.IapActionReceipt = UUID.randomUUID() + String.valueOf((new Date()).getTime());
            // The action is stored locally first, and then reloadVirtualGoodInventory refreshes
            // the manager's inventory view from that new state.
            mIapAction.AddIapActionLocaly();
            LiIAPmanager.reloadVirtualGoodInventory();
            try {
                // The last-used good is kept both in the profile JSON and in the user profile
                // shared preferences. A JSON error is only logged, so the preference write still
                // happens.
                ProfileData.getInstance().ProfileDataJson.put(LiFieldProfileData.ProfileDataLastUsedVG, virtualGood.VirtualGoodID);
            } catch (LiJSONException e) {
                LiLogger.logError(LiIapDoActions.class.getSimpleName() + " UseVirtualGood", "Error updating last Used VG");
            }
            getSharedPrefrences().putStringValueToSharedPref(LiFieldProfileData.ProfileDataLastUsedVG.toString(),
                    virtualGood.VirtualGoodID, LiRequestConst.getUserProfilePrefs());
            // Send failures are only printed. The local consumption stays committed and the method
            // still returns true.
            try {
                LiIAPmanager.sendActions(false);
            } catch (LiErrorHandler e) {
                e.printStackTrace();
            }

            return true;
        } else {
            LiLogger.logWarning(TAG, "No inventory availble for use to " + virtualGood.VirtualGoodTitle);
            throw new LiErrorHandler(RenbedorResponse.INSUFFICIENT_INVENTORY_FROM_HD, "No inventory availble for use to " + virtualGood.VirtualGoodTitle);

        }

    }

    /**
     * Buys with the given currency; the actual work is done by purchaseOrGiveProduct with
     * isPurchase true.
     */
    protected static synchronized boolean PurchaseProduct(VirtualGood product, int quantity, LiCurrency spendCurency) throws LiErrorHandler {

        return purchaseOrGiveProduct(product, quantity, spendCurency, true);

    }

    /**
     * Grants a good without charging. A null currency and isPurchase false skip the currency
     * switch, so credit stays 0.
     */
    protected static synchronized boolean GiveProduct(VirtualGood product, int quantity) throws LiErrorHandler {
        return purchaseOrGiveProduct(product, quantity, null, false);

    }

    /**
     * Runs the steps in order: validate, enforce the per-user cap, charge the currency on
     * purchases, resolve a related good, add to inventory and persist it, build the action, and
     * try to send it. A failure before the charge leaves everything unchanged.
     */
    private static synchronized boolean purchaseOrGiveProduct(VirtualGood virtualGood, int quantity,
                                                              LiCurrency spendCurency, boolean isPurchase) throws LiErrorHandler {
        boolean isRelated = false;
        // Holds the unit price in the chosen currency, not the total; it stays 0 for gifts and for
        // any currency the switch does not handle.
        int credit = 0;

        if (virtualGood == null || quantity == 0) {
            LiLogger.logWarning(TAG, "Invalid values");
            throw new LiErrorHandler(RenbedorResponse.INPUT_VALUES_ERROR);
        }
        // Starts as the requested good and is replaced by the referenced good when the requested
        // one is related, since that is whose inventory grows.
        VirtualGood inventoryProduct = virtualGood;

        // VirtualGoodMaxForUser 0 means no cap. For example, with max 10, inventory 8 and quantity
        // 3, the total of 11 exceeds 10 and the call throws. The check always uses the requested
        // good's own inventory, even when the good is related.
        if (virtualGood.VirtualGoodMaxForUser != 0 && virtualGood.VirtualGoodMaxForUser < (virtualGood.VirtualGoodUserInventory + quantity)) {
            LiLogger.logWarning(TAG, "Quantity of VirtualGood can't exceed VirtualGoodMaxForUser value ");
            throw new LiErrorHandler(RenbedorResponse.INPUT_VALUES_ERROR, "Quantity of VirtualGood can't exceed VirtualGoodMaxForUser value ");
        }

        if (isPurchase) {
            // The balance is read from shared preferences under a currency-specific key, not from
            // currentUser, and the same key-based value is then written back through
            // updateUserBalance.
            switch (spendCurency) {

                case MainCurrency:

                    String CurrencyTag = LiRequestConst.getSpUserMainCurrency();
                    int balance = getSharedPrefrences().getIntValueFromSharedPref(CurrencyTag);
                    // A price of 0 means the good is not sold in this currency, so the call is
                    // rejected as invalid input instead of being granted for free.
                    if (virtualGood.VirtualGoodMainCurrency != 0) {
                        // Example: price 30, quantity 2, balance 100 gives delta 60 and a new
                        // balance of 40; with a balance of 50 the else branch runs.
                        if ((virtualGood.VirtualGoodMainCurrency * quantity) <= balance) {
                            credit = virtualGood.VirtualGoodMainCurrency;
                            int delta = (virtualGood.VirtualGoodMainCurrency * quantity);
                            balance -= delta;
                            // currentUser receives the new total. updateUserBalance gets the total
                            // and the delta, with false for spending, while increaseUsersBalance
                            // passes true for credits.
                            LiIAPmanager.currentUser.UserMainCurrencyBalance = balance;
                            LiIAPmanager.updateUserBalance(balance, spendCurency, delta, false);
                            // The callback is optional. It receives the balance as re-read through
                            // IAP.getUserCurrencyBalance after the update.
                            if (iapManager.mBalanceManager.mLiCallbackIAPBalanceChanged != null) {
                                iapManager.mBalanceManager.mLiCallbackIAPBalanceChanged.postPurchaseFinisedSuccessfully(spendCurency, IAP.getUserCurrencyBalance(spendCurency));
                            }
                            // The purchase counter is raised in memory and then mirrored to the
                            // profile JSON and shared preferences. A JSON error is logged and does
                            // not stop the preference write.
                            ProfileData.getInstance().ProfileDataVGBuyCounter++;
                            try {
                                ProfileData.getInstance().ProfileDataJson.put(LiFieldProfileData.ProfileDataVGBuyCounter,
                                        ProfileData.getInstance().ProfileDataVGBuyCounter);
                            } catch (LiJSONException e) {
                                LiLogger.logError(LiIapDoActions.class.getSimpleName() + " purchaseOrGiveProduct", "Error updatingProfileDataVGBuyCounter");
                            }
                            getSharedPrefrences().putIntValueToSharedPref(LiFieldProfileData.ProfileDataVGBuyCounter.toString(),
                                    ProfileData.getInstance().ProfileDataVGBuyCounter, LiRequestConst.getUserProfilePrefs());

                        } else {
                            // On an insufficient balance, the not-enough-balance flag is set, the
                            // BALANCE_LOW event is checked and the call throws, with no balance or
                            // inventory changed.
                            getSharedPrefrences().putBoolValueToSharedPref(LiFieldProfileData.ProfileDataNotEnoughBalance.toString(), true,
                                    LiRequestConst.getUserProfilePrefs());
                            LiLogger.logWarning(TAG, "Insufficient Main currency Credit");
                            LiEventManager.checkEvent(EventActions.BALANCE_LOW);
                            throw new LiErrorHandler(RenbedorResponse.INSUFFICIENT_MAIN_CURRENCY, "Insufficient Pain currencyCredit");

                        }
                    } else {
                        LiLogger.logWarning(TAG, "VirtualGood is not available in this currency");
                        throw new LiErrorHandler(RenbedorResponse.INPUT_VALUES_ERROR, "Virtual Good Credit can't be 0");
                    }

                    break;

                // Same steps as the main-currency branch, applied to the secondary balance field
                // and its own preference key and error type.
                case SencondaryCurrency:

                    CurrencyTag = LiRequestConst.getSpUserSecondryCurrency();
                    balance = getSharedPrefrences().getIntValueFromSharedPref(CurrencyTag);
                    if (virtualGood.VirtualGoodSecondaryCurrency != 0) {
                        if ((virtualGood.VirtualGoodSecondaryCurrency * quantity) <= balance) {
                            credit = virtualGood.VirtualGoodSecondaryCurrency;
                            int delta = (virtualGood.VirtualGoodSecondaryCurrency * quantity);
                            balance -= delta;
                            LiIAPmanager.currentUser.UserSecondaryCurrencyBalance = balance;
                            LiIAPmanager.updateUserBalance(balance, spendCurency, delta, false);
                            if (iapManager.mBalanceManager.mLiCallbackIAPBalanceChanged != null) {
                                iapManager.mBalanceManager.mLiCallbackIAPBalanceChanged.postPurchaseFinisedSuccessfully(spendCurency, IAP.getUserCurrencyBalance(spendCurency));
                            }
                            ProfileData.getInstance().ProfileDataVGBuyCounter++;
                            try {
                                ProfileData.getInstance().ProfileDataJson.put(LiFieldProfileData.ProfileDataVGBuyCounter,
                                        ProfileData.getInstance().ProfileDataVGBuyCounter);
                            } catch (LiJSONException e) {
                                LiLogger.logError(LiIapDoActions.class.getSimpleName() + " purchaseOrGiveProduct",
                                        "Error updatingProfileDataVGBuyCounter");
                            }

                            getSharedPrefrences().putIntValueToSharedPref(
                                    LiFieldProfileData.ProfileDataVGBuyCounter.toString(),
                                    ProfileData.getInstance().ProfileDataVGBuyCounter,
                                    LiRequestConst.getUserProfilePrefs());

                        } else {
                            getSharedPrefrences().putBoolValueToSharedPref(
                                    LiFieldProfileData.ProfileDataNotEnoughBalance.toString(), true,
                                    LiRequestConst.getUserProfilePrefs());
                            LiLogger.logWarning(TAG, "Insufficient Secondary currency Credit");
                            LiEventManager.checkEvent(EventActions.BALANCE_LOW);
                            throw new LiErrorHandler(RenbedorResponse.INSUFFICIENT_SECOND_CURRENCY,
                                    "Insufficient Secondary currency Credit");
                        }
                    } else {
                        LiLogger.logWarning(TAG, "VirtualGood is not available in this currency");
                        throw new LiErrorHandler(RenbedorResponse.INPUT_VALUES_ERROR, "Virtual Good Credit can't be 0");
                    }
                    break;

                // Any other currency value charges nothing: credit stays 0 and the flow continues
                // to the inventory update as a gift would.
                default:
                    CurrencyTag = LiRequestConst.getSpUserMainCurrency();
                    break;
            }
        }

        // A related virtual good adds to the inventory of the good it refers to
        if (virtualGood.VirtualGoodRelatedVirtualGood != null && !virtualGood.VirtualGoodRelatedVirtualGood.equals("")) {
            isRelated = true;
            // The related ID is looked up in two steps, first through virtualGoodKeyMap and then
            // in virtualGoodList. The result may be null, which the check below handles.
            inventoryProduct = LiIAPmanager.virtualGoodList.get(LiIAPmanager
                    .virtualGoodKeyMap.get(virtualGood.VirtualGoodRelatedVirtualGood));
            if (isPurchase) {
                // Only for purchases: the BALANCE_ZERO event is checked, and the referenced good's
                // ID becomes the last purchased good in memory, JSON and preferences.
                LiEventManager.checkEvent(EventActions.BALANCE_ZERO);
                ProfileData.getInstance().ProfileDataLastPurchasedVG = inventoryProduct.VirtualGoodID;
                try {
                    ProfileData.getInstance().ProfileDataJson.put(
                            LiFieldProfileData.ProfileDataLastPurchasedVG,
                            ProfileData.getInstance().ProfileDataLastPurchasedVG);
                } catch (LiJSONException e) {
                    LiLogger.logError(LiIapDoActions.class.getSimpleName()
                            + " purchaseOrGiveProduct", "Error ProfileDataLastPurchasedVG");
                }
                getSharedPrefrences().putStringValueToSharedPref(
                        LiFieldProfileData.ProfileDataLastPurchasedVG.toString(),
                        ProfileData.getInstance().ProfileDataLastPurchasedVG,
                        LiRequestConst.getUserProfilePrefs());
            }

        }
        // When no inventory good is found, the inventory write is skipped, but the action is still
        // created and sent.
        if (inventoryProduct != null) {
            // A related good adds its own quantity times the referenced good's quantity times the
            // count. For example, a bundle of 3 pointing to a 5-unit good, bought twice, adds
            // 3*5*2 = 30. A plain 5-unit good bought twice adds 10.
            inventoryProduct.VirtualGoodUserInventory += isRelated ? virtualGood.VirtualGoodQuantity * inventoryProduct.VirtualGoodQuantity * quantity
                    : inventoryProduct.VirtualGoodQuantity * quantity;
            ContentValues inventoryChanges = new ContentValues();
            inventoryChanges.put(LiFieldVirtualGood.VirtualGoodUserInventory.toString(),
                    inventoryProduct.VirtualGoodUserInventory);
            try {
                // If this write fails after a purchase, the currency has already been deducted
                // above when RESPONSE_ERROR is thrown.
                getDatasourceWriter().updateIAPInventoryifExist(inventoryChanges, inventoryProduct.VirtualGoodID);
            } catch (LiJSONException e) {
                LiLogger.logWarning(TAG, "Failed Updating Prodcut inventory");
                throw new LiErrorHandler(RenbedorResponse.RESPONSE_ERROR, "Failed Updating Prodcut inventory "
                        + e.getMessage());
            }

        }
        // The action receives both the requested good and the resolved inventory good, along with
        // the unit credit, the currency and the purchase and related flags.
        LiIAPActionBuilder.createIAPVirtualGoodAction(virtualGood, credit, quantity, isPurchase, isRelated,
                spendCurency, inventoryProduct);
        try {
            // As in the other operations, a send failure is only printed and the method reports
            // success.
            LiIAPmanager.sendActions(false);
        } catch (LiErrorHandler e) {
            e.printStackTrace();
        }

        return true;

    }

    /**
     * Grants currency without a store purchase. It passes no signed data, an empty payload, the
     * current time, and a local receipt made from a random UUID plus the epoch milliseconds.
     */
    protected static synchronized boolean GiveVirtualCurrency(VirtualCurrency item) throws LiErrorHandler {
        return PurchaseAndGiveVirtualCurrency(item, null,
                UUID.randomUUID().toString() + String.valueOf((new Date()).getTime()), "",
                (new GregorianCalendar()).getTimeInMillis(), false);
    }

    /**
     * Passes the store's signed data, receipt and purchase time through with isPurchase true, so
     * the balance is only credited once a response confirms it.
     */
    protected static synchronized boolean PurchaseVirtualCurrency(VirtualCurrency item, String signedData, String receipt,
                                                                  String developerPayload, long purchaseTime) throws LiErrorHandler {
        return PurchaseAndGiveVirtualCurrency(item, signedData, receipt, developerPayload, purchaseTime, true);
    }

    protected static synchronized boolean PurchaseAndGiveVirtualCurrency(VirtualCurrency item, String signedData,
                                                                         String receipt, String developerPayload, long purchaseTime, boolean isPurchase) throws LiErrorHandler {

        // The action is recorded before the balance changes. For purchases the balance is credited
        // only after confirmation, whereas gifts are credited unconditionally further down.
        LiIAPActionBuilder.createIAPUseGiveVirtualCurrency(item, isPurchase, signedData, receipt, purchaseTime);
        if (isPurchase) {
            // Sends with true and inspects the returned response. A LiErrorHandler thrown by
            // sendActions itself is not caught here and reaches the caller.
            LiObjResponse liResponse = LiIAPmanager.sendActions(true);
            if (liResponse.LiRespType == RenbedorResponse.RESPONSE_SUCCESSFUL) {
                try {
                    if (liResponse.LiRespData.has("ActionResp")
                            && liResponse.LiRespData.getJsonArray("ActionResp").length() != 0) {
                        LiJSONArray JRespArr = liResponse.LiRespData.getJsonArray("ActionResp");
                        // Only the last element of the ActionResp array is examined, and only an
                        // ActionRespType of exactly 1 credits the balance.
                        LiJSONObject actionRespObj = JRespArr.getJSONObject(JRespArr.length() - 1);
                        if (actionRespObj.has("ActionRespType")
                                && (actionRespObj.getInt("ActionRespType") == 1)) {
                            increaseUsersBalance(item.VirtualCurrencyCredit, item.VirtualCurrencyKind);
                            // Writes the current ProfileDataSpendCount to the profile preferences;
                            // the value itself is not changed in this method.
                            getSharedPrefrences().putFloatValueToSharedPref(
                                    LiFieldProfileData.ProfileDataSpendCount.toString(),
                                    ProfileData.getInstance().ProfileDataSpendCount, LiRequestConst
                                    .getUserProfilePrefs());
                        } else {
                            // Every rejection path throws with the response's own type. The log
                            // adds a note when that type is
                            // RESPONSE_APP_TRANSACTION_RECEIPT_EXISTS.
                            LiLogger.logInfo("PurchaseAndGiveVirtualCurrency",
                                    "Purchase Virutal Currency failed "
                                            + (liResponse.LiRespType == RenbedorResponse.RESPONSE_APP_TRANSACTION_RECEIPT_EXISTS ? "Recipet already exists "
                                            : ""));
                            throw new LiErrorHandler(liResponse.LiRespType);
                        }

                    } else {
                        LiLogger.logInfo("PurchaseAndGiveVirtualCurrency", "Purchase Virutal Currency failed "
                                + (liResponse.LiRespType == RenbedorResponse.RESPONSE_APP_TRANSACTION_RECEIPT_EXISTS ? "Recipet already exists "
                                : ""));
                        throw new LiErrorHandler(liResponse.LiRespType);
                    }
                } catch (LiJSONException e) {
                    LiLogger.logInfo("PurchaseAndGiveVirtualCurrency", "Purchase Virutal Currency failed "
                            + (liResponse.LiRespType == RenbedorResponse.RESPONSE_APP_TRANSACTION_RECEIPT_EXISTS ? "Recipet already exists "
                            : ""));
                    throw new LiErrorHandler(liResponse.LiRespType);
                }

                return true;
            } else {
                // A response type other than RESPONSE_SUCCESSFUL fails without parsing the data.
                LiLogger.logInfo("PurchaseAndGiveVirtualCurrency", "Purchase Virutal Currency failed "
                        + (liResponse.LiRespType == RenbedorResponse.RESPONSE_APP_TRANSACTION_RECEIPT_EXISTS ? "Recipet already exists "
                        : ""));
                throw new LiErrorHandler(liResponse.LiRespType);
            }
        } else {
            // For gifts, the send is attempted and its failure ignored, and the balance is
            // credited afterwards in every case.
            try {
                LiIAPmanager.sendActions(false);
            } catch (LiErrorHandler e) {
                e.printStackTrace();
            }
            increaseUsersBalance(item.VirtualCurrencyCredit, item.VirtualCurrencyKind);
            return true;
        }
    }

    /**
     * Adds the increment to the matching currentUser balance field and passes the new total, the
     * increment and true to updateUserBalance. Other currency kinds change nothing, but the
     * callback still fires.
     */
    private static synchronized void increaseUsersBalance(int incrementValue, LiCurrency currencyType) {
        switch (currencyType) {
            case MainCurrency:
                getSharedPrefrences().getIntValueFromSharedPref(LiRequestConst.getSpUserMainCurrency());
                LiIAPmanager.currentUser.UserMainCurrencyBalance += incrementValue;
                LiIAPmanager.updateUserBalance(LiIAPmanager.currentUser.UserMainCurrencyBalance, currencyType, incrementValue, true);
                break;
            case SencondaryCurrency:
                getSharedPrefrences().getIntValueFromSharedPref(LiRequestConst.getSpUserSecondryCurrency());
                LiIAPmanager.currentUser.UserSecondaryCurrencyBalance += incrementValue;
                LiIAPmanager.updateUserBalance(LiIAPmanager.currentUser.UserSecondaryCurrencyBalance, currencyType, incrementValue, true);
                break;
            default:
                break;
        }

        if (iapManager.mBalanceManager.mLiCallbackIAPBalanceChanged != null) {
            iapManager.mBalanceManager.mLiCallbackIAPBalanceChanged.postPurchaseFinisedSuccessfully(currencyType, IAP.getUserCurrencyBalance(currencyType));
        }

    }

    /**
     * Any kind other than MainCurrency is read from the secondary currency key.
     */
    protected static synchronized boolean UseVirtualCurrency(VirtualCurrency item) throws LiErrorHandler {
        String CurrencyTag;
        int balance;
        if (item.VirtualCurrencyKind.equals(LiCurrency.MainCurrency)) {
            CurrencyTag = LiRequestConst.getSpUserMainCurrency();
            balance = getSharedPrefrences().getIntValueFromSharedPref(CurrencyTag);

        } else {
            CurrencyTag = LiRequestConst.getSpUserSecondryCurrency();
            balance = getSharedPrefrences().getIntValueFromSharedPref(CurrencyTag);
        }

        // An equal balance is allowed. For example, a balance of 50 and a credit of 20 leave 30; a
        // balance of 15 takes the else branch.
        if (balance >= item.VirtualCurrencyCredit) {
            balance -= item.VirtualCurrencyCredit;
            // The new total and the spent amount are passed with false, the same spending
            // convention purchaseOrGiveProduct uses.
            LiIAPmanager.updateUserBalance(balance, item.VirtualCurrencyKind, item.VirtualCurrencyCredit, false);
            // BALANCE_ZERO is checked after the deduction and before the use action is built and
            // sent.
            LiEventManager.checkEvent(EventActions.BALANCE_ZERO);
            LiIAPActionBuilder.createIAPUseCurrencyAction(item);
            try {
                LiIAPmanager.sendActions(false);
            } catch (LiErrorHandler e) {
                e.printStackTrace();
            }

            return true;
        } else {
            // Both currency kinds check BALANCE_LOW and throw. Only a kind outside these two
            // reaches the false return.
            switch (item.VirtualCurrencyKind) {
                case MainCurrency:
                    LiEventManager.checkEvent(EventActions.BALANCE_LOW);
                    throw new LiErrorHandler(RenbedorResponse.INSUFFICIENT_MAIN_CURRENCY);
                case SencondaryCurrency:
                    LiEventManager.checkEvent(EventActions.BALANCE_LOW);
                    throw new LiErrorHandler(RenbedorResponse.INSUFFICIENT_SECOND_CURRENCY);
                default:
                    break;
            }

            return false;
        }

    }

    /**
     * For each cursor row, rebuilds the object named by className, serializes it to JSON, and
     * stores the SHA1 of its MD5 hex in COL_IAP_HASH of the row with the same ID. className serves
     * both as the table name and as the ID column prefix. The cursor is closed on every path,
     * including an empty one.
     */
    public static void signObject(Cursor currCursor, String className) {
        int index;
        if (currCursor.getCount() < 1) {
            currCursor.close();
            return;
        }
        currCursor.moveToFirst();
        while (!currCursor.isAfterLast()) {
            // The ID column is className followed by "ID", for example VirtualGoodID, and its
            // value keys the update below.
            index = currCursor.getColumnIndex(className + "ID");
            String[] selArgs = new String[]{currCursor.getString(index)};
            // Starts empty, so a className matching none of the three known types produces no hash
            // write.
            LiJSONObject currentObject = new LiJSONObject();
            try {
                if (className.compareTo("VirtualCurrency") == 0) {
                    VirtualCurrency storeItem = new VirtualCurrency(currCursor);
                    currentObject = storeItem.dictionaryRepresentation(false);
                }
                if (className.compareTo("VirtualGood") == 0) {
                    VirtualGood virtualGood = new VirtualGood(currCursor);
                    currentObject = virtualGood.dictionaryRepresentation(false);
                }
                if (className.compareTo("IapAction") == 0) {
                    IapAction iapAction = new IapAction(currCursor);
                    currentObject = iapAction.dictionaryRepresentation();
                }

                // Null or empty representations are skipped, so no hash is written for them.
                if (currentObject != null && currentObject.length() != 0) {
                    ContentValues cv = new ContentValues();
                    try {
                        // The MD5 of the JSON text is hashed again with SHA1, and only that second
                        // hash is stored.
                        String md5 = LiCryptography.MD5(currentObject.toString());
                        cv.put(LiCoreDBBuilder.COL_IAP_HASH, LiCryptography.HashSHA1(md5));
                        getDatasourceWriter().update(className, cv,
                                className + "ID =? ", selArgs);
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    } catch (InvalidKeyException e) {
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (LiErrorHandler e) {
                        e.printStackTrace();
                    }
                }

            } catch (LiJSONException e) {
                e.printStackTrace();
            } catch (LiErrorHandler e) {
                e.printStackTrace();
            }
            // Advances on every iteration, including after a failed row, so the loop always
            // reaches the end of the cursor.
            currCursor.moveToNext();
        }
        currCursor.close();
    }
}

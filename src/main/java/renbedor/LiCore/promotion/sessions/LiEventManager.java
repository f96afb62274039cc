package renbedor.LiCore.promotion.sessions;

import android.os.Handler;
import android.os.Looper;

import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiLogger;
import renbedor.kit.IAP.IAP;
import renbedor.LiJson.LiJSONObject;

import com.renbedor.Promotion.Promotion;

import java.util.List;

/**
 * Raises the app's and the SDK's events: the promotions that an event makes eligible are marked
 * waiting, and the app's LiPromotionCallback gets the waiting ones on the main thread.
 */
public class LiEventManager extends LiCoreManager {

    private static final String TAG = "LiEventManager";

    /** Runs the app's promotion callback on the main thread. */
    public static final Handler mHandler = new Handler(Looper.getMainLooper());

    private static LiPromotionCallback mLiPromotionCallback;

    /** App events; the id is what the server's promotions name in PromotionAppEvent. */
    public enum EventActions {
        APP_START(1), APP_STOP(2), APP_PAUSE(3), APP_RESUME(4),
        USER_LOG_IN(5), USER_LOG_OUT(6), USER_REGISTER(7), USER_FIRST_SESSION(8), USER_RETURN_SESSION(9),
        GAME_STARTED(10), GAME_WIN(11), GAME_LOSE(12), GAME_PAUSE(13), GAME_RESUME(14),
        LEVEL_PAUSE(15), LEVEL_RESUME(16), LEVEL_TOO_DIFFICULT(17),
        VIRTUAL_CURRENCY_BOUGHT(18), VIRTUAL_CURRENCY_GIVEN(19), VIRTUAL_CURRENCY_USED(20),
        VIRTUAL_CURRENCY_FIRST_PURCHASE(21),
        VIRTUAL_GOOD_BOUGHT(22), VIRTUAL_GOOD_GIVEN(23), VIRTUAL_GOOD_USED(24), VIRTUAL_GOOD_FIRST_PURCHASE(25),
        BALANCE_CHANGED(26), BALANCE_CHANGED_BY(27), BALANCE_LOW(28), BALANCE_ZERO(29),
        INVENTORY_DEPLETED(30), INVENTORY_ITEM_DEPLETED(31);

        private final int id;

        EventActions(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        /** The event of an id, or null for an unknown id. */
        public static EventActions getEnum(int id) {
            for (EventActions event : values()) {
                if (event.id == id)
                    return event;
            }
            return null;
        }
    }

    /** What a promotion's button does; stored by ordinal. */
    public enum Actionkind {
        NULL, NOTHING, LINK, STRING, GIVE_VC, GIVE_VG, DEAL_VC, DEAL_VG, CHARTBOOST
    }

    /** The app's callback that gets the promotions to display. */
    public static void setLiPromotionCallback(LiPromotionCallback liPromotionCallback) {
        mLiPromotionCallback = liPromotionCallback;
    }

    public static boolean checkEvent(EventActions event) {
        return checkEvent(event, null, null);
    }

    /**
     * Marks the promotions that the event makes eligible as waiting; when any did, hands the
     * waiting promotions to the app's callback.
     */
    public static boolean checkEvent(EventActions event, IAP.LiCurrency currency, LiJSONObject data) {
        LiLogger.logDebug(TAG, "checkEvent " + event);
        if (mContext == null)
            return false;
        if (!LiPromoManager.checkPromos(event, currency, data))
            return false;
        List<Promotion> waiting = Promotion.BuildPromotionFromCursor(getDatasource().rawQuery("Promotion",
                "PromotionWaitingToBeViewed = 1 AND PromotionAC = 1", null));
        if (mLiPromotionCallback != null && !waiting.isEmpty())
            mLiPromotionCallback.postHasPromotionToDisplay(waiting);
        return true;
    }
}

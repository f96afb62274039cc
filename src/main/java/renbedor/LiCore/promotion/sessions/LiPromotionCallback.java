/*
 * Base class for receiving promotion notices. Subclasses implement onHasPromotionToDisplay, and
 * postHasPromotionToDisplay posts a task to LiEventManager's handler that calls it. The listener
 * therefore runs later on that handler's thread, not inside the caller. LiPromotionResultCallback
 * reports how a shown promotion ended, with a LiPromotionAction outcome, a LiPromotionResult kind
 * and optional data.
 */
package renbedor.LiCore.promotion.sessions;

import com.renbedor.Promotion.Promotion;

import java.util.List;

public abstract class LiPromotionCallback {

    public interface LiPromotionResultCallback {
        public abstract void onPromotionResultCallback(LiPromotionAction promotionAction, LiPromotionResult promotionResultAction, Object data);
    }

    public abstract void onHasPromotionToDisplay(List<Promotion> promotionList);

    public enum LiPromotionResult {
        PromotionResultLinkOpened,
        PromotionResultStringInfo,
        PromotionResultGiveMainCurrencyVirtualCurrency,
        PromotionResultGiveSeconedaryCurrencyVirtualCurrency,
        PromotionResultGiveVirtualGood,
        PromotionResultDealMainVirtualCurrency,
        PromotionResultDealSeconedaryVirtualCurrency,
        PromotionResultDealVirtualGood,
        PromotionResultNothing
    }

    public enum LiPromotionAction {
        Cancelled,
        Succeded,
        Failed
    }

    // Activates the listener on the main thread
    synchronized void postHasPromotionToDisplay(final List<Promotion> promotions) {
        LiEventManager.mHandler.post(new Runnable() {

            @Override
            public void run() {
                onHasPromotionToDisplay(promotions);
            }
        });
    }

}

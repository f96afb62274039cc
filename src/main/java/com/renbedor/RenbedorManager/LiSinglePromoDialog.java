/*
 * Shows one promotion as a dialog and turns its button press into a link, a text, a gift or a
 * purchase, reporting at most one result to the caller's callback. The constructor builds the
 * views and wires cancel to a Cancelled report. loadPromotion shows the dialog and counts a view.
 * onButton counts a use, dismisses and dispatches on PromotionActionKind using
 * PromotionActionData. Store actions report through their callbacks, and when a store call returns
 * false, failLater posts a Failed report. The reported flag drops every report after the first,
 * and the static isPromotionDisplayed tracks whether a promotion dialog is on screen.
 */
package com.renbedor.RenbedorManager;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.LiFileCacher;
import renbedor.LiCore.LiLogger;
import renbedor.LiCore.promotion.sessions.LiEventManager;
import renbedor.LiCore.promotion.sessions.LiPromotionCallback.LiPromotionAction;
import renbedor.LiCore.promotion.sessions.LiPromotionCallback.LiPromotionResult;
import renbedor.LiCore.promotion.sessions.LiPromotionCallback.LiPromotionResultCallback;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;
import renbedor.kit.IAP.Callbacks.LiCallbackIAPPurchase;
import renbedor.kit.IAP.Callbacks.LiCallbackVirtualCurrencyRequest;
import renbedor.kit.IAP.Callbacks.LiCallbackVirtualGoodRequest;
import renbedor.kit.IAP.IAP;

import com.renbedor.Promotion.Promotion;
import com.renbedor.VirtualCurrency.VirtualCurrency;
import com.renbedor.VirtualGood.VirtualGood;

import java.io.File;

/**
 * Dialog of one promotion: its image, an action button and a close control ("X"), built in code.
 * Views are tagged "LiPromoImage", "LiPromoButton" and "LiPromoClose".
 * Action data keys: "_id" (item id, GIVE_VG/DEAL_VC/DEAL_VG), "link" (LINK), "text" (STRING),
 * "amount" and "cur" (GIVE_VC; cur is the IAP.LiCurrency ordinal, 1 main, 2 secondary),
 * "qty" (GIVE_VG, default 1).
 */
public class LiSinglePromoDialog extends Dialog {

	private static final String TAG = "LiSinglePromoDialog";
	/**
	 * Shared by every instance: set by loadPromotion and cleared by any dismiss, including cancel
	 * and the button.
	 */
	public static boolean isPromotionDisplayed = false;

	private final Activity activity;
	private final Promotion promotion;
	private final LiPromotionResultCallback resultCallback;
	/**
	 * Main-looper handler that failLater posts to.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Set by the first report; later reports return at once.
	 */
	private boolean reported;

	public LiSinglePromoDialog(Activity activity, Promotion promotion, LiPromotionResultCallback resultCallback) {
		super(activity);
		this.activity = activity;
		this.promotion = promotion;
		this.resultCallback = resultCallback;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(buildViews());
		// Cancel comes from the back key or the "X" control; Android's cancel also dismisses, so
		// the dismiss listener runs as well.
		setOnCancelListener(d -> report(LiPromotionAction.Cancelled, LiPromotionResult.PromotionResultNothing, null));
		setOnDismissListener(d -> isPromotionDisplayed = false);
	}

	/** Shows the dialog and counts a view. */
	public void loadPromotion() {
		// While the activity finishes, nothing is shown and no view is counted.
		if (activity.isFinishing()) {
			LiLogger.logWarning(TAG, "Activity is finishing, promotion not shown");
			return;
		}
		show();
		// Widens the shown window to the screen's width; the height follows the content.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		isPromotionDisplayed = true;
		// Counts one view and no use; onButton passes the reverse.
		promotion.updateViewUseCount(1, 0);
	}

	private int dp(int value) {
		// Converts dp to pixels, rounded: at density 2.0, dp(16) is 32 px; at 1.5 it is 24.
		return Math.round(value * activity.getResources().getDisplayMetrics().density);
	}

	private static Bitmap cachedBitmap(String address) {
		File file = LiFileCacher.getCachedFile(address);
		// Null when no file is cached or it can't be decoded; callers then fall back to colours.
		return file == null ? null : BitmapFactory.decodeFile(file.getAbsolutePath());
	}

	private FrameLayout buildViews() {
		LinearLayout column = new LinearLayout(activity);
		column.setOrientation(LinearLayout.VERTICAL);
		column.setPadding(dp(16), dp(16), dp(16), dp(16));

		ImageView image = new ImageView(activity);
		image.setTag("LiPromoImage");
		image.setAdjustViewBounds(true);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// The image keeps between 160 and 400 dp of height, scaled to fit with its aspect kept.
		image.setMinimumHeight(dp(160));
		image.setMaxHeight(dp(400));
		Bitmap picture = cachedBitmap(promotion.PromotionImage);
		if (picture != null)
			image.setImageBitmap(picture);
		else
			image.setImageDrawable(new ColorDrawable(Color.rgb(200, 225, 245)));
		column.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		Button button = new Button(activity);
		button.setTag("LiPromoButton");
		button.setMinHeight(dp(48));
		Bitmap buttonPicture = cachedBitmap(promotion.PromotionButton);
		if (buttonPicture != null) {
			button.setBackground(new BitmapDrawable(activity.getResources(), buttonPicture));
		} else {
			button.setBackgroundColor(Color.rgb(0, 110, 200));
			button.setTextColor(Color.WHITE);
			String name = promotion.PromotionName;
			// A null or blank name, e.g. "  ", gives "OK".
			button.setText(name == null || name.trim().length() == 0 ? "OK" : name);
		}
		button.setOnClickListener(v -> onButton());
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		buttonParams.topMargin = dp(12);
		column.addView(button, buttonParams);

		TextView close = new TextView(activity);
		close.setTag("LiPromoClose");
		close.setText("X");
		close.setTextSize(20);
		close.setTextColor(Color.BLACK);
		close.setGravity(Gravity.CENTER);
		close.setMinimumWidth(dp(40));
		close.setMinimumHeight(dp(40));
		// Goes through cancel(), not dismiss(), so the Cancelled result is reported.
		close.setOnClickListener(v -> cancel());

		FrameLayout root = new FrameLayout(activity);
		root.setBackgroundColor(Color.WHITE);
		root.addView(column);
		// The close control overlays the column at its top end corner.
		root.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
		return root;
	}

	// Reports one result per dialog; later ones (e.g. a store callback after a failure) are dropped.
	private void report(LiPromotionAction action, LiPromotionResult result, Object data) {
		if (reported)
			return;
		reported = true;
		LiLogger.logDebug(TAG, "Promotion result " + action + " " + result);
		if (resultCallback != null)
			resultCallback.onPromotionResultCallback(action, result, data);
	}

	// Posted, so a failure the store already posted (with its error) is reported first.
	private void failLater(final LiPromotionResult result) {
		handler.post(() -> report(LiPromotionAction.Failed, result, null));
	}

	private void onButton() {
		// dismiss() does not run the cancel listener, so the button path reports its own result
		// rather than Cancelled.
		promotion.updateViewUseCount(0, 1);
		dismiss();
		LiEventManager.Actionkind kind = promotion.PromotionActionKind;
		// A missing action data object reads as empty, so a kind that needs a key ends in the
		// catch.
		LiJSONObject data = promotion.PromotionActionData != null ? promotion.PromotionActionData : new LiJSONObject();
		// Set before each action, so the catch reports a failure under the kind that was tried.
		LiPromotionResult result = LiPromotionResult.PromotionResultNothing;
		try {
			// A null kind falls to the default branch and reports success with nothing done.
			switch (kind == null ? LiEventManager.Actionkind.NULL : kind) {
			case LINK:
				result = LiPromotionResult.PromotionResultLinkOpened;
				String link = data.getString("link");
				// If no app can open the link, the thrown RuntimeException lands in the catch.
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
				report(LiPromotionAction.Succeded, result, link);
				break;
			case STRING:
				result = LiPromotionResult.PromotionResultStringInfo;
				report(LiPromotionAction.Succeded, result, data.getString("text"));
				break;
			case GIVE_VC:
				result = LiPromotionResult.PromotionResultGiveMainCurrencyVirtualCurrency;
				// "cur" indexes IAP.LiCurrency's values; an index out of range throws and is
				// caught, and any in-range kind other than the two balances is refused.
				IAP.LiCurrency currency = IAP.LiCurrency.values()[data.getInt("cur")];
				if (currency == IAP.LiCurrency.SencondaryCurrency)
					result = LiPromotionResult.PromotionResultGiveSeconedaryCurrencyVirtualCurrency;
				else if (currency != IAP.LiCurrency.MainCurrency)
					throw new LiJSONException("No currency " + currency);
				// On success the requested amount, not the count the store passes back, is
				// reported as data.
				giveCurrency(data.getInt("amount"), currency, result);
				break;
			case GIVE_VG:
				result = LiPromotionResult.PromotionResultGiveVirtualGood;
				// Without "qty", one good is given.
				giveGood(data.getString("_id"), data.has("qty") ? data.getInt("qty") : 1);
				break;
			case DEAL_VC:
				result = LiPromotionResult.PromotionResultDealMainVirtualCurrency;
				VirtualCurrency pack = LiStore.getVirtualCurrencyDealById(data.getString("_id"));
				if (pack == null)
					throw new LiJSONException("No currency deal");
				// A secondary-currency pack changes the reported result but is bought the same
				// way.
				if (pack.VirtualCurrencyKind == IAP.LiCurrency.SencondaryCurrency)
					result = LiPromotionResult.PromotionResultDealSeconedaryVirtualCurrency;
				buyCurrency(pack, result);
				break;
			case DEAL_VG:
				result = LiPromotionResult.PromotionResultDealVirtualGood;
				VirtualGood deal = LiStore.getVirtualGoodDealById(data.getString("_id"));
				if (deal == null)
					throw new LiJSONException("No virtual good deal");
				buyGood(deal);
				break;
			default:
				report(LiPromotionAction.Succeded, LiPromotionResult.PromotionResultNothing, null);
			}
		} catch (LiJSONException | RuntimeException e) {
			LiLogger.logError(TAG, "Promotion action " + kind + " failed", e);
			report(LiPromotionAction.Failed, result, null);
		}
	}

	/**
	 * The store's callback reports the outcome; a false return makes failLater report Failed after
	 * any failure the store already posted.
	 */
	private void giveCurrency(final int amount, IAP.LiCurrency currency, final LiPromotionResult result) {
		boolean done = LiStore.giveVirtualCurrency(amount, currency, new LiCallbackVirtualCurrencyRequest() {
			@Override
			public void onActionFinisedSuccessfully(IAP.LiIapAction action, int given, IAP.LiCurrency kind) {
				report(LiPromotionAction.Succeded, result, amount);
			}

			@Override
			public void onActionFailed(IAP.LiIapAction action, int given, IAP.LiCurrency kind, LiErrorHandler error) {
				report(LiPromotionAction.Failed, result, error);
			}
		});
		if (!done)
			failLater(result);
	}

	private void giveGood(String id, int quantity) throws LiJSONException {
		VirtualGood good = null;
		// Linear search over all goods with no early exit, so with duplicate ids the last match
		// wins.
		for (VirtualGood item : LiStore.getAllVirtualGoods(IAP.GetVirtualGoodKind.ALL))
			if (id.equals(item.VirtualGoodID))
				good = item;
		if (good == null)
			throw new LiJSONException("No virtual good " + id);
		if (!LiStore.giveVirtualGood(good, quantity, goodCallback(good, LiPromotionResult.PromotionResultGiveVirtualGood)))
			failLater(LiPromotionResult.PromotionResultGiveVirtualGood);
	}

	private void buyGood(VirtualGood deal) {
		// A deal whose main-currency price is 0 is bought with the secondary currency; e.g. price
		// 0 gives SencondaryCurrency and price 50 gives MainCurrency.
		IAP.LiCurrency currency = deal.VirtualGoodMainCurrency == 0 ? IAP.LiCurrency.SencondaryCurrency
				: IAP.LiCurrency.MainCurrency;
		if (!LiStore.buyVirtualGood(deal, 1, currency, goodCallback(deal, LiPromotionResult.PromotionResultDealVirtualGood)))
			failLater(LiPromotionResult.PromotionResultDealVirtualGood);
	}

	/**
	 * Success reports the good passed in here as data; failure reports the store's error.
	 */
	private LiCallbackVirtualGoodRequest goodCallback(final VirtualGood good, final LiPromotionResult result) {
		return new LiCallbackVirtualGoodRequest() {
			@Override
			public void onActionFinisedSuccessfully(IAP.LiIapAction action, VirtualGood item) {
				report(LiPromotionAction.Succeded, result, good);
			}

			@Override
			public void onActionFailed(IAP.LiIapAction action, VirtualGood item, LiErrorHandler error) {
				report(LiPromotionAction.Failed, result, error);
			}
		};
	}

	private void buyCurrency(final VirtualCurrency pack, final LiPromotionResult result) {
		// Starts a Google Play purchase of the pack; false means billing did not start, and
		// failLater reports it.
		boolean started = LiStore.buyVirtualCurrency(activity, pack, new LiCallbackIAPPurchase() {
			@Override
			public void onActionFinisedSuccessfully(IAP.LiIapAction action, VirtualCurrency item) {
				report(LiPromotionAction.Succeded, result, pack);
			}

			@Override
			public void onActionFailed(IAP.LiIapAction action, VirtualCurrency item, LiErrorHandler error) {
				report(LiPromotionAction.Failed, result, error);
			}
		});
		if (!started)
			failLater(result);
	}
}

/*
 * Sets the SDK's settings from the launching intent and registers a promotion callback. That
 * callback shows each promotion it is handed as a dialog and logs the result with the
 * main-currency balance. It then starts the SDK with one callback for start-up and one for the
 * store's load. Both callbacks call useStoreWhenReady, which runs useStore once, when the store is
 * loaded and the SDK reports itself initialized. useStore lists the catalogue, gives currency,
 * buys and uses a good, loads promotions and then checks a game-win event. The lifecycle methods
 * pass on to LiManager, activity results to LiStore and the back key to LiChartboostManager.
 */
package com.renbedor.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.communication.LiRequestConst;
import renbedor.LiCore.promotion.sessions.LiEventManager;
import renbedor.LiCore.promotion.sessions.LiPromotionCallback;
import renbedor.kit.IAP.Callbacks.LiCallbackIAPInitialize;
import renbedor.kit.IAP.Callbacks.LiCallbackVirtualCurrencyRequest;
import renbedor.kit.IAP.Callbacks.LiCallbackVirtualGoodRequest;
import renbedor.kit.IAP.IAP;

import com.renbedor.Chartboost.LiChartboostManager;
import com.renbedor.Promotion.LiPromotionManager;
import com.renbedor.Promotion.Promotion;
import com.renbedor.RenbedorManager.LiConfig;
import com.renbedor.RenbedorManager.LiManager;
import com.renbedor.RenbedorManager.LiStore;
import com.renbedor.VirtualCurrency.VirtualCurrency;
import com.renbedor.VirtualGood.VirtualGood;

import java.util.List;

/** An app's Activity that uses the SDK: starts it, uses the store and shows its promotions. */
public class ExampleActivity extends Activity {

	private static final String TAG = "Example";
	/**
	 * Set only by the store's load callback; useStoreWhenReady waits for it.
	 */
	private boolean storeLoaded;
	/**
	 * Set just before useStore runs, so any later readiness callback returns at the guard and the
	 * store code runs once.
	 */
	private boolean storeUsed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Taken from the launching intent's "server" extra; ExampleRunner puts its server's
		// address there.
		LiConfig.ServerAddress = getIntent().getStringExtra("server");
		LiConfig.ApplicationKey = "example-application-key";
		LiConfig.RenbedorDebug = true;

		// Registered before LiManager.initialize, so the callback is in place before the event
		// check that useStore makes.
		LiEventManager.setLiPromotionCallback(new LiPromotionCallback() {
			@Override
			public void onHasPromotionToDisplay(List<Promotion> promotions) {
				for (Promotion promotion : promotions) {
					Log.i(TAG, "Showing promotion " + promotion.PromotionName);
					// Each promotion in the list opens its own dialog, all with the same result
					// logger.
					promotion.show(ExampleActivity.this, new LiPromotionResultCallback() {
						@Override
						public void onPromotionResultCallback(LiPromotionAction action, LiPromotionResult result, Object data) {
							// The balance is read at the moment the result arrives, not when the
							// dialog opened.
							Log.i(TAG, "Promotion result: " + action + " " + result + " " + data + ", balance "
									+ LiStore.getUserCurrencyBalance(IAP.LiCurrency.MainCurrency));
						}
					});
				}
			}
		});

		// Each of the two callbacks calls useStoreWhenReady, so whichever of them finds both
		// conditions met runs the store code.
		LiManager.initialize(this, new LiRequestConst.RequestCallback.LiCallbackInitialize() {
			@Override
			public void onCompleteInitialize() {
				Log.i(TAG, "SDK started");
				useStoreWhenReady();
			}

			@Override
			public void onFailure(LiErrorHandler error) {
				Log.i(TAG, "Start failed: " + error.getMessage());
			}
		}, new LiCallbackIAPInitialize() {
			@Override
			public void onFinishedInit() {
				storeLoaded = true;
				useStoreWhenReady();
			}

			@Override
			public void errorReceiver(String message, LiErrorHandler error) {
				Log.i(TAG, message + ": " + error.getMessage());
			}
		});
	}

	/** Uses the store once the device is registered and the store is loaded. */
	private void useStoreWhenReady() {
		// Returns while the store is unloaded or the SDK is not initialized; e.g. if the store
		// loads before the SDK has started, the later onCompleteInitialize call gets through.
		if (storeUsed || !storeLoaded || !LiManager.isRenbedorServiceInitialized())
			return;
		storeUsed = true;
		useStore();
	}

	private void useStore() {
		for (VirtualCurrency currency : LiStore.getAllVirtualCurrency(IAP.LiCurrency.MainCurrency))
			Log.i(TAG, "Currency pack: " + currency.VirtualCurrencyName + " " + currency.VirtualCurrencyPrice);
		for (VirtualGood good : LiStore.getAllVirtualGoods(IAP.GetVirtualGoodKind.ALL))
			Log.i(TAG, "Good: " + good.VirtualGoodTitle + " for " + good.VirtualGoodMainCurrency);

		// Gives 100 of the main currency; the returned boolean is ignored and the outcome is only
		// logged in the callback.
		LiStore.giveVirtualCurrency(100, IAP.LiCurrency.MainCurrency, new LiCallbackVirtualCurrencyRequest() {
			@Override
			public void onActionFinisedSuccessfully(IAP.LiIapAction action, int amount, IAP.LiCurrency currency) {
				Log.i(TAG, action + " " + amount + ", balance " + LiStore.getUserCurrencyBalance(currency));
			}

			@Override
			public void onActionFailed(IAP.LiIapAction action, int amount, IAP.LiCurrency currency, LiErrorHandler error) {
				Log.i(TAG, action + " failed: " + error.getMessage());
			}
		});

		// One callback serves both the buy and the use; the logged action tells the two apart.
		LiCallbackVirtualGoodRequest goodCallback = new LiCallbackVirtualGoodRequest() {
			@Override
			public void onActionFinisedSuccessfully(IAP.LiIapAction action, VirtualGood item) {
				Log.i(TAG, action + " " + item.VirtualGoodTitle + ", inventory " + item.VirtualGoodUserInventory
						+ ", balance " + LiStore.getUserCurrencyBalance(IAP.LiCurrency.MainCurrency));
			}

			@Override
			public void onActionFailed(IAP.LiIapAction action, VirtualGood item, LiErrorHandler error) {
				Log.i(TAG, action + " failed: " + error.getMessage());
			}
		};
		// Needs at least one good in the catalogue; the first one listed is the one bought and
		// then used.
		VirtualGood sword = LiStore.getAllVirtualGoods(IAP.GetVirtualGoodKind.ALL).get(0);
		LiStore.buyVirtualGood(sword, 1, IAP.LiCurrency.MainCurrency, goodCallback);
		// Issued straight after the buy, without waiting for the buy's callback.
		LiStore.useVirtualGood(sword, 1, goodCallback);

		try {
			// A failure can come either as a thrown LiErrorHandler or through onFailure; both log
			// the same message.
			LiPromotionManager.getPromotions(new LiRequestConst.RequestCallback.LiCallBackGetPromotion() {
				@Override
				public void onCompleteGetPromotion(List<Promotion> promotions) {
					Log.i(TAG, promotions.size() + " promotions; the player wins a game");
					// The event is checked only after the promotions have loaded.
					LiEventManager.checkEvent(LiEventManager.EventActions.GAME_WIN);
				}

				@Override
				public void onFailure(LiErrorHandler error) {
					Log.i(TAG, "Promotions failed: " + error.getMessage());
				}
			});
		} catch (LiErrorHandler e) {
			Log.i(TAG, "Promotions failed: " + e.getMessage());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The SDK's hooks sit inside the Activity's resumed span: resumed after super.onResume and
		// paused before super.onPause.
		LiManager.onResume(this);
	}

	@Override
	protected void onPause() {
		LiManager.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		LiManager.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result is passed on, whatever its request code.
		LiStore.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// The Chartboost manager sees the back key first; the Activity handles it only when that
		// call returns false.
		if (!LiChartboostManager.getInstance().onBackPressed())
			super.onBackPressed();
	}
}

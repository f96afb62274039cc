package renbedor.LiCore;

import renbedor.LiCore.communication.LiObjRequest;
import renbedor.LiCore.communication.LiRequestConst;
import renbedor.LiJson.LiJSONArray;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;

/**
 * Promotion analytics: entries are queued in preferences (JSON array text) and sent to the
 * server; sent entries leave the queue, unsent ones wait for the next send.
 */
public class AnAction extends LiCoreManager {

	private static final String TAG = "AnAction";
	private static final String QUEUE_KEY = "AnalyticsQueue";
	private static final Object queueLock = new Object();
	// One send at a time, so the entries sent are always the first ones of the queue.
	private static final Object sendLock = new Object();

	/** Queues an entry, then sends the whole queue on a background thread. */
	public static void addAnalytics(String promotionID, String promotionIdentifier, int eligible, int view, int use)
			throws LiJSONException {
		LiJSONObject entry = new LiJSONObject();
		entry.put("PromotionID", promotionID);
		entry.put("PromotionIdentifier", promotionIdentifier);
		entry.put("Eligible", eligible);
		entry.put("View", view);
		entry.put("Use", use);
		entry.put("Time", System.currentTimeMillis());
		synchronized (queueLock) {
			LiJSONArray queue = readQueue();
			queue.put(entry);
			getSharedPrefrences().putStringValueToSharedPref(QUEUE_KEY, queue.toString());
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				sendAnalytics();
			}
		}).start();
	}

	/** Sends what is queued, on the calling thread (a network call: not on the main thread). */
	public static void sendAnalytics() {
		synchronized (sendLock) {
			LiJSONArray sent;
			synchronized (queueLock) {
				sent = readQueue();
			}
			if (sent.length() == 0)
				return;
			LiObjRequest request = new LiObjRequest();
			request.setAction(LiRequestConst.RequestAction.ADD_ANALYTICS);
			request.setClassName("Analytics");
			request.setGet(LiRequestConst.QueryKind.FULL);
			request.addParametersArrayValue("Analytics", sent);
			LiRequestConst.LiObjResponse response = request.startSync();
			if (response == null || response.LiRespType != LiErrorHandler.RenbedorResponse.RESPONSE_SUCCESSFUL) {
				LiLogger.logWarning(TAG, "Analytics not sent, " + sent.length() + " entries stay queued");
				return;
			}
			synchronized (queueLock) {
				// Entries added while sending come after the sent ones and stay.
				LiJSONArray queue = readQueue();
				LiJSONArray rest = new LiJSONArray();
				try {
					for (int i = sent.length(); i < queue.length(); i++)
						rest.put(queue.get(i));
				} catch (LiJSONException e) {
					LiLogger.logError(TAG, "Failed reading analytics queue", e);
				}
				getSharedPrefrences().putStringValueToSharedPref(QUEUE_KEY, rest.toString());
			}
			LiLogger.logDebug(TAG, "Sent " + sent.length() + " analytics entries");
		}
	}

	/** The stored queue; empty when there is none or it can't be read. */
	private static LiJSONArray readQueue() {
		String text = getSharedPrefrences().getStringValueFromSharedPref(QUEUE_KEY);
		if (text == null || text.length() == 0)
			return new LiJSONArray();
		try {
			return new LiJSONArray(text);
		} catch (LiJSONException e) {
			LiLogger.logError(TAG, "Dropping unreadable analytics queue", e);
			return new LiJSONArray();
		}
	}
}

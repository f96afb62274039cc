/*
 * Builds, sends and processes one JSON request to the server. The setters fill in the action,
 * class name, query kind, ids and parameters. buildBody adds the app key, device, user and session
 * ids, plus the time of the last fetch for store and promotion requests. startSync posts the body
 * and parses the answer into an LiObjResponse. When the answer succeeded or carries ActionResp, it
 * writes the data through store inside one database transaction. startASync runs the same on a new
 * thread and hands the outcome to the callback on the main thread.
 */
package renbedor.LiCore.communication;

import android.os.Handler;
import android.os.Looper;

import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.LiLogger;
import renbedor.LiJson.LiJSONArray;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;
import renbedor.kit.IAP.LiIapDoActions;

import com.renbedor.Promotion.Promotion;
import com.renbedor.RenbedorManager.LiConfig;
import com.renbedor.User.User;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One request to the server: a JSON object sent by HTTP POST to LiConfig.ServerAddress, answered
 * by {"RespType": code, "RespData": {...}}. A store, promotion or inventory answer is written to
 * the database before the callback runs.
 */
public class LiObjRequest extends LiCoreManager {

	private static final String TAG = "LiObjRequest";
	private static final String PATH = "/renbedor";
	/**
	 * Tables filled by a GET_STORE answer, in this order; each name is also the key of its array
	 * in RespData.
	 */
	private static final String[] STORE_CLASSES = { "VirtualCurrency", "VirtualGood", "VirtualGoodCategory" };
	/**
	 * Bound to the main looper, so callbacks run on the UI thread whichever thread sent the
	 * request.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	private String className;
	private LiRequestConst.RequestAction action;
	private LiRequestConst.QueryKind get;
	private LiRequestConst.RequestCallback callback;
	private String requestID;
	private String signedData;
	private String stringParametersArray;
	/**
	 * Sent as "Parameters"; filled by addParametersArrayValue.
	 */
	private final LiJSONObject parameters = new LiJSONObject();

	public void setClassName(String className) {
		this.className = className;
	}

	public void setAction(LiRequestConst.RequestAction action) {
		this.action = action;
	}

	public void setGet(LiRequestConst.QueryKind get) {
		this.get = get;
	}

	public void setCallback(LiRequestConst.RequestCallback callback) {
		this.callback = callback;
	}

	public void setRequestID(String requestID) {
		this.requestID = requestID;
	}

	public void setSignedData(String signedData) {
		this.signedData = signedData;
	}

	/** A JSON array's text, sent as "ParametersArray". */
	public void setStringParametersArray(String stringParametersArray) {
		this.stringParametersArray = stringParametersArray;
	}

	public void addParametersArrayValue(String key, Object value) {
		try {
			// A put failure is logged and the parameter dropped; the request still goes out
			// without it.
			parameters.put(key, value);
		} catch (LiJSONException e) {
			LiLogger.logError(TAG, "Failed adding parameter " + key, e);
		}
	}

	private LiJSONObject buildBody() throws LiJSONException {
		LiJSONObject body = new LiJSONObject();
		body.put("Action", action);
		body.put("ClassName", className);
		body.put("Get", get);
		body.put("AppKey", RENBEDOR_APPLICATION_KEY);
		body.put("UDID", deviceUID);
		// UserID is sent as null while no user is current.
		body.put("UserID", currentUser == null ? null : currentUser.UserID);
		body.put("SessionID", mSessionUdid);
		body.put("Sandbox", LiConfig.isSandbox());
		body.put("RequestID", requestID);
		body.put("SignedData", signedData);
		body.put("Parameters", parameters);
		if (stringParametersArray != null)
			body.put("ParametersArray", new LiJSONArray(stringParametersArray));
		// LastUpdate sends the time that store saved under this action's name after the previous
		// answer; Long.parseLong throws on a non-numeric stored value, which also ends in
		// RESPONSE_ERROR.
		if (isIncremental() && dbInitialized) {
			String lastGet = getDatasource().getLastGetTime(action.toString());
			if (lastGet != null)
				body.put("LastUpdate", Long.parseLong(lastGet));
		}
		return body;
	}

	private boolean isIncremental() {
		return action == LiRequestConst.RequestAction.GET_STORE || action == LiRequestConst.RequestAction.GET_PROMOTION;
	}

	/** Sends the request on this thread; a failure to reach the server answers RESPONSE_ERROR. */
	public LiRequestConst.LiObjResponse startSync() {
		LiRequestConst.LiObjResponse response;
		try {
			LiJSONObject answer = new LiJSONObject(post(buildBody().toString()));
			// A missing RespData becomes an empty object, so store and callBack never get null
			// data; a missing RespType throws and answers RESPONSE_ERROR.
			LiJSONObject data = answer.has("RespData") ? answer.getJSONObject("RespData") : new LiJSONObject();
			response = new LiRequestConst.LiObjResponse(
					LiErrorHandler.RenbedorResponse.getEnum(answer.getInt("RespType")), data);
		} catch (Exception e) {
			LiLogger.logWarning(TAG, action + " failed: " + e.getMessage());
			// Returns before the storing step, so a failed exchange writes nothing to the
			// database.
			return new LiRequestConst.LiObjResponse(LiErrorHandler.RenbedorResponse.RESPONSE_ERROR, new LiJSONObject());
		}
		// Store actions are answered one by one, also when the server refused one of them
		if (response.LiRespType == LiErrorHandler.RenbedorResponse.RESPONSE_SUCCESSFUL || response.LiRespData.has("ActionResp")) {
			// One transaction, so that no reader sees a stored row before it is signed
			SQLiteDatabase db = getDatasourceWriter().getWritableDatabase();
			db.beginTransaction();
			try {
				store(response.LiRespData);
				db.setTransactionSuccessful();
			} catch (LiJSONException e) {
				LiLogger.logError(TAG, "Failed storing " + action, e);
				// setTransactionSuccessful was not reached, so endTransaction rolls back every row
				// of this answer and the caller sees an error even though the server answered
				// success.
				response.LiRespType = LiErrorHandler.RenbedorResponse.RESPONSE_ERROR;
			} finally {
				db.endTransaction();
			}
		}
		return response;
	}

	/** Sends the request on a new thread and calls the callback on the main thread. */
	public void startASync() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// startSync turns network and parse failures into RESPONSE_ERROR, so the callback
				// hears of those failures too.
				final LiRequestConst.LiObjResponse response = startSync();
				// Without a callback the request still runs and stores its data.
				if (callback != null) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							callBack(response);
						}
					});
				}
			}
		}).start();
	}

	private void callBack(LiRequestConst.LiObjResponse response) {
		// Any non-success type goes to onFailure with the server's code; on success only the three
		// listed callback interfaces get a call, so other callback types hear nothing.
		if (response.LiRespType != LiErrorHandler.RenbedorResponse.RESPONSE_SUCCESSFUL)
			callback.onFailure(new LiErrorHandler(response.LiRespType, action + " failed"));
		else if (callback instanceof LiRequestConst.RequestCallback.GetStoreCallback)
			((LiRequestConst.RequestCallback.GetStoreCallback) callback).onCompleteGetStore();
		else if (callback instanceof LiRequestConst.RequestCallback.GetVirtualGoodInventory)
			((LiRequestConst.RequestCallback.GetVirtualGoodInventory) callback).onCompleteGetInventory();
		else if (callback instanceof LiRequestConst.RequestCallback.LiCallBackGetPromotion)
			((LiRequestConst.RequestCallback.LiCallBackGetPromotion) callback).onCompleteGetPromotion(
					Promotion.getAvailablePromotions());
	}

	/** Writes a store, promotion or inventory answer to the database. */
	private void store(LiJSONObject data) throws LiJSONException {
		// Actions not listed store nothing and never update the last-fetch time.
		switch (action) {
		case GET_STORE:
			for (String storeClass : STORE_CLASSES)
				storeRows(storeClass, data);
			break;
		case GET_PROMOTION:
			storeRows("Promotion", data);
			break;
		case GET_INVENTORY:
			LiJSONArray inventory = data.getJsonArray("Inventory");
			for (int i = 0; i < inventory.length(); i++) {
				LiJSONObject item = inventory.getJSONObject(i);
				ContentValues values = new ContentValues();
				values.put("VirtualGoodUserInventory", item.getInt("VirtualGoodUserInventory"));
				getDatasourceWriter().updateIAPInventoryifExist(values, item.getString("VirtualGoodID"));
			}
			break;
		case DO_IAP_ACTION:
			// The actions that the server answered for are done; the others stay queued
			LiJSONArray answered = data.getJsonArray("ActionResp");
			for (int i = 0; i < answered.length(); i++)
				getDatasourceWriter().delete("IapAction", "IapActionID = ?",
						new String[] { answered.getJSONObject(i).getString("IapActionID") });
			break;
		default:
			return;
		}
		// Saved after the rows and inside the same transaction, so a rolled-back answer doesn't
		// advance LastUpdate; an answer with Time 12345 makes the next request of this action send
		// LastUpdate 12345.
		if (isIncremental() && data.has("Time"))
			getDatasourceWriter().setLastGetTime(action.toString(), data.getLong("Time"));
	}

	private void storeRows(String rowClass, LiJSONObject data) throws LiJSONException {
		// A class absent from the answer leaves its table untouched.
		if (!data.has(rowClass))
			return;
		LiJSONArray rows = data.getJsonArray(rowClass);
		for (int i = 0; i < rows.length(); i++) {
			LiJSONObject row = rows.getJSONObject(i);
			getDatasourceWriter().insertFromJson(rowClass, row);
			// VirtualCurrency and VirtualGood rows are read back by their ID column (for example
			// VirtualGoodID) right after insertion and passed to signObject; Promotion and
			// VirtualGoodCategory rows are not signed.
			if (!rowClass.equals("Promotion") && !rowClass.equals("VirtualGoodCategory"))
				LiIapDoActions.signObject(getDatasource().rawQuery(rowClass, rowClass + "ID = ?",
						new String[] { row.getString(rowClass + "ID") }), rowClass);
		}
	}

	private static String post(String body) throws Exception {
		// One endpoint serves every action; the action is named in the body.
		HttpURLConnection connection = (HttpURLConnection) new URL(LiConfig.ServerAddress + PATH).openConnection();
		try {
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(10000);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = connection.getOutputStream();
			// Encoded as UTF-8 to match the charset in Content-Type.
			out.write(body.getBytes("UTF-8"));
			out.close();
			// HttpURLConnection throws here for an error status, and startSync turns that into
			// RESPONSE_ERROR.
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1)
				answer.write(buffer, 0, read);
			in.close();
			// The bytes are decoded once after all reads, so a multi-byte character split across
			// two buffer reads stays intact.
			return answer.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	/** Brings the user back from the server and makes it current. */
	public static void loadCurrentUser(String userID) {
		LiObjRequest request = new LiObjRequest();
		request.setClassName("User");
		request.setAction(LiRequestConst.RequestAction.GET_USER);
		request.setGet(LiRequestConst.QueryKind.FULL);
		request.addParametersArrayValue("UserID", userID);
		// Blocks the calling thread for the whole round trip.
		LiRequestConst.LiObjResponse response = request.startSync();
		if (response.LiRespType != LiErrorHandler.RenbedorResponse.RESPONSE_SUCCESSFUL) {
			LiLogger.logWarning(TAG, "Failed loading user " + userID);
			return;
		}
		try {
			// The current user is replaced only when the answer succeeded and holds a readable
			// "User" object; otherwise it stays unchanged.
			setUser(new User(response.LiRespData.getJSONObject("User")));
		} catch (LiJSONException e) {
			LiLogger.logError(TAG, "Failed reading user", e);
		}
	}
}

/*
 * Stand-in for the SDK's backend server, which can't be had. It answers each action the SDK
 * sends ({"Action", "Parameters", "ParametersArray", ...} by HTTP POST to /renbedor) from the
 * data in server-data.json beside it and from what it was sent before: users by device, their
 * balances and inventory, receipts, actions and analytics. GET /images/<name> serves a plain
 * placeholder image. Tests and the example start it in-process on a free loopback port.
 */
package renbedor.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

public class StandInServer {

	private static final int SUCCESSFUL = 1, ERROR = 0, RECEIPT_EXISTS = 3;

	private final HttpServer http;
	private final JSONObject data;
	private final long loadedAt = System.currentTimeMillis();
	private final Map<String, String> deviceUsers = new HashMap<>();
	private final Map<String, JSONObject> users = new HashMap<>();
	private final Map<String, Map<String, Integer>> inventories = new HashMap<>();
	private final Set<String> receipts = new HashSet<>();
	/** The answer given to each action, by IapActionID. */
	private final Map<String, Integer> answered = new HashMap<>();
	/** Every request body received, in order. */
	public final List<JSONObject> requests = new ArrayList<>();
	/** The store actions that were answered, each once. */
	public final List<JSONObject> actions = new ArrayList<>();
	public final List<JSONObject> analytics = new ArrayList<>();

	private StandInServer() throws IOException, JSONException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// "SERVER" in the data's image addresses stands for this server's address
		try (InputStream in = StandInServer.class.getResourceAsStream("server-data.json")) {
			data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("SERVER", address()));
		}
		http.createContext("/renbedor", this::answer);
		http.createContext("/images/", this::image);
		http.start();
	}

	public static StandInServer start() throws IOException, JSONException {
		return new StandInServer();
	}

	/** The address to put in LiConfig.ServerAddress. */
	public String address() {
		return "http://localhost:" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	public synchronized JSONObject user(String userID) {
		return users.get(userID);
	}

	public synchronized int inventory(String userID, String virtualGoodID) {
		Integer quantity = inventories.computeIfAbsent(userID, k -> new HashMap<>()).get(virtualGoodID);
		return quantity == null ? 0 : quantity;
	}

	/** The requests received with that action. */
	public synchronized List<JSONObject> requests(String action) {
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject request : requests) {
			if (action.equals(request.optString("Action")))
				found.add(request);
		}
		return found;
	}

	private void image(HttpExchange exchange) throws IOException {
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 64; x++)
			for (int y = 0; y < 64; y++)
				image.setRGB(x, y, new Color(30, 110, 200).getRGB());
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		send(exchange, png.toByteArray());
	}

	private void answer(HttpExchange exchange) throws IOException {
		JSONObject answer = new JSONObject();
		try {
			JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			JSONObject respData = new JSONObject();
			int respType;
			synchronized (this) {
				requests.add(request);
				respType = handle(request, request.optJSONObject("Parameters"), respData);
			}
			answer.put("RespType", respType).put("RespData", respData);
		} catch (JSONException e) {
			answer = new JSONObject(Map.of("RespType", ERROR));
		}
		send(exchange, answer.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, byte[] body) throws IOException {
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private int handle(JSONObject request, JSONObject parameters, JSONObject respData) throws JSONException {
		switch (request.getString("Action")) {
		case "REGISTER_DEVICE": {
			String udid = parameters.getString("UDID");
			if (!deviceUsers.containsKey(udid)) {
				JSONObject user = new JSONObject(data.getJSONObject("NewUser").toString());
				user.put("UserID", "user" + (users.size() + 1));
				users.put(user.getString("UserID"), user);
				deviceUsers.put(udid, user.getString("UserID"));
			}
			respData.put("User", users.get(deviceUsers.get(udid)));
			return SUCCESSFUL;
		}
		case "GET_USER": {
			JSONObject user = users.get(parameters.optString("UserID"));
			if (user == null)
				return ERROR;
			respData.put("User", user);
			return SUCCESSFUL;
		}
		case "GET_PROFILE_SETTINGS":
			respData.put("ProfileSettings", data.getJSONObject("ProfileSettings"));
			return SUCCESSFUL;
		case "GET_STORE":
			for (String name : new String[] { "VirtualCurrency", "VirtualGood", "VirtualGoodCategory" })
				respData.put(name, changedSince(request, data.getJSONArray(name)));
			respData.put("Time", System.currentTimeMillis());
			return SUCCESSFUL;
		case "GET_PROMOTION":
			respData.put("Promotion", changedSince(request, data.getJSONArray("Promotion")));
			respData.put("Time", System.currentTimeMillis());
			return SUCCESSFUL;
		case "GET_INVENTORY": {
			JSONArray inventory = new JSONArray();
			for (Map.Entry<String, Integer> entry : inventories.computeIfAbsent(parameters.getString("_id"), k -> new HashMap<>()).entrySet())
				inventory.put(new JSONObject().put("VirtualGoodID", entry.getKey()).put("VirtualGoodUserInventory", entry.getValue()));
			respData.put("Inventory", inventory);
			return SUCCESSFUL;
		}
		case "DO_IAP_ACTION":
			return doActions(request, respData);
		case "ADD_ANALYTICS": {
			JSONArray queue = parameters.getJSONArray("Analytics");
			for (int i = 0; i < queue.length(); i++)
				analytics.add(queue.getJSONObject(i));
			return SUCCESSFUL;
		}
		default:
			return ERROR;
		}
	}

	/** All rows when the request has no LastUpdate, else none: the data changed only when loaded. */
	private JSONArray changedSince(JSONObject request, JSONArray rows) {
		return request.has("LastUpdate") && request.optLong("LastUpdate") >= loadedAt ? new JSONArray() : rows;
	}

	private JSONObject virtualGood(String id) throws JSONException {
		JSONArray goods = data.getJSONArray("VirtualGood");
		for (int i = 0; i < goods.length(); i++) {
			if (goods.getJSONObject(i).getString("VirtualGoodID").equals(id))
				return goods.getJSONObject(i);
		}
		return null;
	}

	/**
	 * Applies each action (kinds by LiIAPConsts.IAPKind ordinal) to the user's balances and
	 * inventory; a purchase receipt seen before is refused with RECEIPT_EXISTS. An action sent again
	 * (the SDK resends what is still queued) is answered as before and applied once.
	 */
	private int doActions(JSONObject request, JSONObject respData) throws JSONException {
		JSONArray list = request.getJSONArray("ParametersArray");
		JSONArray answers = new JSONArray();
		int respType = SUCCESSFUL;
		for (int i = 0; i < list.length(); i++) {
			JSONObject action = list.getJSONObject(i);
			JSONObject user = users.get(action.getString("IapActionUser"));
			Integer earlier = answered.get(action.getString("IapActionID"));
			int result = SUCCESSFUL;
			if (earlier != null) {
				result = earlier;
			} else if (user == null) {
				result = ERROR;
			} else {
				String balance = action.getInt("IapActionCurrencyKind") == 2 ? "UserSecondaryCurrencyBalance" : "UserMainCurrencyBalance";
				Map<String, Integer> inventory = inventories.computeIfAbsent(user.getString("UserID"), k -> new HashMap<>());
				String good = action.optString("IapActionRelatedVirtualGood").isEmpty() ? action.getString("IapActionVirtualGood")
						: action.getString("IapActionRelatedVirtualGood");
				int credit = action.getInt("IapActionCredit");
				int quantity = action.getInt("IapActionQuantity");
				switch (action.getInt("IapActionKind")) {
				case 0: // VirtualCurrencyBuy
					if (!receipts.add(action.getString("IapActionReceipt"))) {
						result = respType = RECEIPT_EXISTS;
						break;
					}
				case 1: // VirtualCurrencyGive
					user.put(balance, user.getInt(balance) + credit);
					break;
				case 2: // VirtualCurrencyUse
					user.put(balance, user.getInt(balance) - credit);
					break;
				case 3: // ProductBuy
					user.put(balance, user.getInt(balance) - credit * quantity);
				case 4: { // ProductGive
					int added = action.getInt("IapActionRelatedVirtualGoodQuantity");
					JSONObject bought = virtualGood(action.getString("IapActionVirtualGood"));
					if (added == 0)
						added = quantity * (bought == null ? 1 : bought.optInt("VirtualGoodQuantity", 1));
					inventory.merge(good, added, Integer::sum);
					break;
				}
				case 5: // ProductConsume
					inventory.merge(good, -action.getInt("IapActionRelatedVirtualGoodQuantity"), Integer::sum);
					break;
				default:
					result = ERROR;
				}
			}
			if (earlier == null) {
				answered.put(action.getString("IapActionID"), result);
				actions.add(action);
			}
			answers.put(new JSONObject().put("IapActionID", action.getString("IapActionID")).put("ActionRespType", result));
		}
		respData.put("ActionResp", answers);
		return respType;
	}
}

package renbedor.LiCore.communication;

import renbedor.LiCore.LiErrorHandler;
import renbedor.LiJson.LiJSONObject;

import com.renbedor.Promotion.Promotion;

import java.util.List;

/**
 * Names shared by the requests and the stored preferences.
 */
public class LiRequestConst {

	public static String getPrefsName() {
		return "RenbedorPrefs";
	}

	public static String getUserProfilePrefs() {
		return "RenbedorUserProfile";
	}

	public static String getSpSessionUdid() {
		return "SessionUdid";
	}

	public static String isNotFirstRegistration() {
		return "NotFirstRegistration";
	}

	public static String getDeviceToken() {
		return "DeviceToken";
	}

	public static String getSpUniqueDeviceId() {
		return "UniqueDeviceId";
	}

	public static String getSpDeviceDidRegistered() {
		return "DeviceDidRegistered";
	}

	public static String getSpRenbedorUserId() {
		return "RenbedorUserId";
	}

	public static String getSpRegisterDate() {
		return "RegisterDate";
	}

	public static String getSpIsTablet() {
		return "IsTablet";
	}

	public static String getSpLocalizedLang() {
		return "LocalizedLang";
	}

	public static String getSpUserMainCurrency() {
		return "UserMainCurrency";
	}

	public static String getSpUserSecondryCurrency() {
		return "UserSecondryCurrency";
	}

	/** The day (yyyyMMdd) of the last session. */
	public static String getSpLastSessionDay() {
		return "LastSessionDay";
	}

	/** What the server answers, by name in the request's "Action". */
	public enum RequestAction {
		REGISTER_DEVICE, GET_USER, GET_PROFILE_SETTINGS, GET_STORE, GET_INVENTORY, DO_IAP_ACTION,
		GET_PROMOTION, ADD_ANALYTICS, LOGOUT
	}

	public enum QueryKind {
		FULL, LIGHT
	}

	/** The server's answer: its response type and data. */
	public static class LiObjResponse {
		public LiErrorHandler.RenbedorResponse LiRespType;
		public LiJSONObject LiRespData;

		public LiObjResponse(LiErrorHandler.RenbedorResponse type, LiJSONObject data) {
			LiRespType = type;
			LiRespData = data;
		}
	}

	/** Called on the main thread when an asynchronous request ends. */
	public interface RequestCallback {

		void onFailure(LiErrorHandler errorRespnse);

		interface GetStoreCallback extends RequestCallback {
			void onCompleteGetStore();
		}

		interface GetVirtualGoodInventory extends RequestCallback {
			void onCompleteGetInventory();
		}

		interface LiCallBackGetPromotion extends RequestCallback {
			void onCompleteGetPromotion(List<Promotion> promotions);
		}

		/** The app's callback of LiManager.initialize. */
		interface LiCallbackInitialize extends RequestCallback {
			void onCompleteInitialize();
		}
	}
}

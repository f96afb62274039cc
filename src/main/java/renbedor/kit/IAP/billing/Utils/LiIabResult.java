package renbedor.kit.IAP.billing.Utils;

/**
 * Outcome of a billing operation: a Play response code (or a negative LiIabHelper error) and a message.
 */
public class LiIabResult {

	private final int mResponse;
	private final String mMessage;

	public LiIabResult(int response, String message) {
		mResponse = response;
		if (message == null || message.trim().length() == 0)
			mMessage = describe(response);
		else
			mMessage = message + " (" + describe(response) + ")";
	}

	public String getMessage() {
		return mMessage;
	}

	public boolean isSuccess() {
		return mResponse == LiIabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "LiIabResult: " + mMessage;
	}

	static String describe(int response) {
		switch (response) {
		case LiIabHelper.BILLING_RESPONSE_RESULT_OK: return "0: OK";
		case LiIabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED: return "1: User cancelled";
		case 2: return "2: Service unavailable";
		case LiIabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE: return "3: Billing unavailable";
		case LiIabHelper.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE: return "4: Item unavailable";
		case LiIabHelper.BILLING_RESPONSE_RESULT_DEVELOPER_ERROR: return "5: Developer error";
		case LiIabHelper.BILLING_RESPONSE_RESULT_ERROR: return "6: Error";
		case LiIabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED: return "7: Item already owned";
		case LiIabHelper.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED: return "8: Item not owned";
		case LiIabHelper.ERROR_REMOTE_EXCEPTION: return "-1001: Remote exception";
		case LiIabHelper.ERROR_BAD_RESPONSE: return "-1002: Bad response";
		case LiIabHelper.ERROR_VERIFICATION_FAILED: return "-1003: Purchase signature verification failed";
		case LiIabHelper.ERROR_SEND_INTENT_FAILED: return "-1004: Send intent failed";
		case LiIabHelper.ERROR_USER_CANCELLED: return "-1005: User cancelled";
		case LiIabHelper.ERROR_UNKNOWN_PURCHASE_RESPONSE: return "-1006: Unknown purchase response";
		case LiIabHelper.ERROR_MISSING_TOKEN: return "-1007: Missing purchase token";
		case LiIabHelper.ERROR_NOT_SET_UP: return "-1008: Billing not set up";
		default: return response + ": Unknown response";
		}
	}
}

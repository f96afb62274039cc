package renbedor.LiCore;

/**
 * The SDK's checked error: a server or local response type with its message.
 */
public class LiErrorHandler extends Exception {

	/**
	 * Response types, each with the code that the server carries in "RespType".
	 */
	public enum RenbedorResponse {
		RESPONSE_ERROR(0),
		RESPONSE_SUCCESSFUL(1),
		INPUT_VALUES_ERROR(2),
		RESPONSE_APP_TRANSACTION_RECEIPT_EXISTS(3),
		SERVER_PURCHASE_VERIFICATION_FAILED(4),
		PURCHASED_CANCELED(5),
		INSUFFICIENT_MAIN_CURRENCY(6),
		INSUFFICIENT_SECOND_CURRENCY(7),
		INSUFFICIENT_INVENTORY_FROM_HD(8),
		MISSING_LOCATION_PERMISSION(9);

		private final int code;

		RenbedorResponse(int code) {
			this.code = code;
		}

		/** The response type of a code; an unknown code is RESPONSE_ERROR. */
		public static RenbedorResponse getEnum(int code) {
			for (RenbedorResponse response : values()) {
				if (response.code == code)
					return response;
			}
			return RESPONSE_ERROR;
		}
	}

	public String errorMessage;
	private final RenbedorResponse errorType;

	public LiErrorHandler(RenbedorResponse errorType) {
		this(errorType, errorType.toString());
	}

	public LiErrorHandler(RenbedorResponse errorType, String errorMessage) {
		super(errorMessage);
		this.errorType = errorType;
		this.errorMessage = errorMessage;
	}

	public RenbedorResponse getErrorType() {
		return errorType;
	}
}

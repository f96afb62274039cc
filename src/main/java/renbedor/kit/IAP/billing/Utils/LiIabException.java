/*
 * Wraps a LiIabResult in a checked exception: the int constructors build the result from a
 * response code and a message, the exception's message is the result's message, and getResult
 * hands the result back.
 */
package renbedor.kit.IAP.billing.Utils;

/**
 * Thrown by synchronous LiIabHelper calls; carries the failing LiIabResult.
 */
public class LiIabException extends Exception {

	private static final long serialVersionUID = 1L;
	private final LiIabResult mResult;

	public LiIabException(int response, String message) {
		this(new LiIabResult(response, message), null);
	}

	public LiIabException(int response, String message, Exception cause) {
		this(new LiIabResult(response, message), cause);
	}

	public LiIabException(LiIabResult result, Exception cause) {
		super(result.getMessage(), cause);
		mResult = result;
	}

	public LiIabResult getResult() {
		return mResult;
	}
}

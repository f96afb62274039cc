package renbedor.LiJson;

/**
 * Checked exception that every org.json failure of the wrappers surfaces as.
 */
public class LiJSONException extends Exception {

	public LiJSONException(String message) {
		super(message);
	}

	public LiJSONException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}

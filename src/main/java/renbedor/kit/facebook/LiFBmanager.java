package renbedor.kit.facebook;

/**
 * Holds the SDK's Facebook support, made when LiConfig enables Facebook.
 */
public class LiFBmanager {

	private static LiFBmanager instance;

	public static synchronized LiFBmanager getInstance() {
		if (instance == null)
			instance = new LiFBmanager();
		return instance;
	}
}

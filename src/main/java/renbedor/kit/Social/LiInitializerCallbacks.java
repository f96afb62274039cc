package renbedor.kit.Social;

import renbedor.LiCore.communication.LiRequestConst;

/**
 * Callbacks that the SDK's managers register with the core.
 */
public class LiInitializerCallbacks {

	/** Told when the user logs out, with the request action of the logout. */
	public interface LiCallBackLogout {
		void onLogout(LiRequestConst.RequestAction action);
	}
}

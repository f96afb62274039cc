package renbedor.LiCore.promotion.sessions;

import android.content.Context;

import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.LiLogger;
import renbedor.LiJson.LiJSONException;

/**
 * Counts the app's sessions in the profile and raises the session events.
 */
public class LiSessionManager {

    private static final String TAG = "LiSessionManager";

    public enum LiGameResult {
        Win, Lose
    }

    private static LiSessionData currentSession;

    /** Starts a new, empty session and resets the app timings. */
    public static void resetSession() {
        currentSession = new LiSessionData();
        LiSessionData.AppStartDate = 0;
        LiSessionData.AppEndDate = 0;
        LiSessionData.AppTotalTime = 0;
        LiSessionData.AppDeltaTime = 0;
    }

    /**
     * Counts the session, places the user in its profiles again, and raises APP_START, then
     * USER_FIRST_SESSION on the first session ever or USER_RETURN_SESSION after it.
     */
    public static void sessionStart(Context context) {
        LiSessionData.AppStartDate = System.currentTimeMillis();
        currentSession.LiSessionCount++;
        ProfileData profile = ProfileData.getInstance();
        try {
            profile.incrementUseCount();
            ProfileData.updateProfile();
        } catch (LiJSONException e) {
            LiLogger.logError(TAG, "Failed counting the session", e);
        } catch (LiErrorHandler e) {
            LiLogger.logError(TAG, "Failed updating the profile", e);
        }
        LiEventManager.checkEvent(LiEventManager.EventActions.APP_START);
        if (profile.ProfileDataUseCount == 1)
            LiEventManager.checkEvent(LiEventManager.EventActions.USER_FIRST_SESSION);
        else
            LiEventManager.checkEvent(LiEventManager.EventActions.USER_RETURN_SESSION);
    }
}

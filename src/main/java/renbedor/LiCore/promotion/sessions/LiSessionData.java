/*
 * Holds one game session's state: game name, counts of games, wins and losses, score, bonus,
 * start, end, total and pause times, and result. It also keeps app-wide timing in static fields
 * that every instance shares, while GameStarted and GamePaused belong to each instance.
 * LiFieldLiSession lists session fields as LiField values.
 */
package renbedor.LiCore.promotion.sessions;

import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiField;

class LiSessionData extends LiCoreManager {

    public enum LiFieldLiSession implements LiField {
        LiSessionNone,
        LiSessionID,
        LiSessionLastUpdate,
        LiSessionStartDate,
        LiSessionEndDate,
        LiSessionLevel,
        LiSessionScore,
        LiSessionBonus,
        LiSessionTotalTime,
        LiSessionSuccess,
        LiSessionLevelResult

    }

    public static final String kClassName = "LiSession";

    /**
     * A session keeps the game name "default" until it is set.
     */
    public String LiSessionGame = "default";
    public int LiSessionGameCount = 0;
    public long LiSessionGameStartDate = 0;
    public long LiSessionGameEndDate = 0;
    public int LiSessionScore = 0;
    public int LiSessionGameLoseCount = 0;
    public int LiSessionGameSucceedCount = 0;
    public int LiSessionCount = 0;
    public String LiSessionTag;
    public int LiSessionBonus = 0;
    public long LiSessionGameTotalTime;
    public long LiSessionGamePauseTime = 0;
    public LiSessionManager.LiGameResult LiSessionGameResult;


    //Static Data

    protected static long AppStartDate = 0;
    protected static long AppEndDate = 0;
    protected static long AppTotalTime = 0;
    protected static long AppDeltaTime = 0;

    protected boolean GameStarted = false;
    protected boolean GamePaused = false;
}

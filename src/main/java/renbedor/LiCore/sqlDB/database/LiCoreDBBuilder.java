package renbedor.LiCore.sqlDB.database;

/**
 * Column and table names of the SDK's own tables.
 */
public class LiCoreDBBuilder {

	public static final String COL_ID = "_id";
	/** The signature of a signed store row or action. */
	public static final String COL_IAP_HASH = "IapHash";

	/** The last GET of each request name, so that the next one asks only for what changed. */
	public static final String TABLE_GETS = "tbl_Gets";
	public static final String COL_GET_NAME = "GetName";
	public static final String COL_GET_TIME = "GetTime";

	/** Purchases started with Google Play, kept until their result is handled. */
	public static final String TABLE_PAYLOAD = "tbl_PayLoad";
	public static final String COL_PayLoad = "PayLoad";
	public static final String COL_PayLoadAppStoreItem = "PayLoadAppStoreItem";
	public static final String COL_PayLoadHASH = "PayLoadHash";
	public static final String COL_PayLoadTime = "PayLoadTime";
}

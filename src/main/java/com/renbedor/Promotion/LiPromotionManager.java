/*
 * Gives static access to promotions. getPromotions builds an asynchronous light GET_PROMOTION
 * request on the Promotion class, with an optional callback. getAvailablePromotions reads its list
 * through Promotion.
 */
package com.renbedor.Promotion;

import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.communication.LiObjRequest;
import renbedor.LiCore.communication.LiRequestConst;
import renbedor.LiCore.sqlDB.database.LiCoreDBmanager;

import java.util.List;

public class LiPromotionManager extends LiCoreManager {
	/**
	 * The reader comes from the context-bound database manager, while the writer comes from the
	 * inherited writer accessor.
	 */
	protected static LiCoreDBmanager getDataSourceReader() {
		return LiCoreDBmanager.getLiCoreDBmanager(mContext);
	}

	protected static LiCoreDBmanager getDataSourceWriter() {
		return getDatasourceWriter();
	}

	public static void getPromotions() throws LiErrorHandler {
		// Starts the same request with a null callback.
		getPromotions(null);
	}

	public static void getPromotions(
			 LiRequestConst.RequestCallback.LiCallBackGetPromotion liCallBackGetPromotion)
						throws LiErrorHandler {

		LiObjRequest request = new LiObjRequest();
		request.setClassName("Promotion");
		request.setAction(LiRequestConst.RequestAction.GET_PROMOTION);
		request.setGet(LiRequestConst.QueryKind.LIGHT);
		request.setCallback(liCallBackGetPromotion);
		request.startASync();
	}
	
	public static List<Promotion> getAvailablePromotions(){
		return Promotion.getAvailablePromotions();
		}
}

/*
 * Holds one promotion as public fields. An enum names each field in the same order, so each
 * LiFieldPromotion constant matches exactly one field. LiSinglePromoDialog reads the name, image,
 * button, action kind and action data to build the dialog and act on its button.
 */
package com.renbedor.Promotion;

import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiField;
import renbedor.LiCore.promotion.sessions.LiEventManager;
import renbedor.LiJson.LiJSONArray;
import renbedor.LiJson.LiJSONObject;

import java.util.GregorianCalendar;

// The fields of a promotion; their names are also its columns and JSON keys.
public class PromotionData extends LiCoreManager {

	public enum LiFieldPromotion implements LiField {
		PromotionID,
		PromotionIdentifier,
		PromotionLastUpdate,
		PromotionName,
		PromotionAppEvent,
		PromotionMaxPerUser,
		PromotionMaxPerDay,
		PromotionViewedToday,
		PromotionPriority,
		PromotionShowImmediately,
		PromotionShowOnce,
		PromotionGender,
		PromotionSpendProfile,
		PromotionUseProfile,
		PromotionCountry,
		PromotionAge,
		PromotionStartTime,
		PromotionEndTime,
		PromotionFilterParameters,
		PromotionType,
		PromotionActionKind,
		PromotionActionData,
		PromotionImage,
		PromotionButton,
		PromotionEligible,
		PromotionViews,
		PromotionUsed,
		PromotionContentIdentifier,
		PromotionWaitingToBeViewed
	}

	public String PromotionID;
	public String PromotionIdentifier;
	public GregorianCalendar PromotionLastUpdate;
	public String PromotionName;
	public LiEventManager.EventActions PromotionAppEvent;
	public int PromotionMaxPerUser;
	public int PromotionMaxPerDay;
	public int PromotionViewedToday;
	public int PromotionPriority;
	public boolean PromotionShowImmediately;
	public boolean PromotionShowOnce;
	public int PromotionGender;
	public LiJSONArray PromotionSpendProfile;
	public LiJSONArray PromotionUseProfile;
	public String PromotionCountry;
	public String PromotionAge;
	public GregorianCalendar PromotionStartTime;
	public GregorianCalendar PromotionEndTime;
	public LiJSONObject PromotionFilterParameters;
	public String PromotionType;
	/**
	 * Chooses the dialog's action on a button press; a null kind is handled as NULL, which does
	 * nothing.
	 */
	public LiEventManager.Actionkind PromotionActionKind;
	/**
	 * The keys read for each kind are listed on LiSinglePromoDialog; a null object is read as an
	 * empty one.
	 */
	public LiJSONObject PromotionActionData;
	/**
	 * An address looked up in LiFileCacher; with no decodable cached file the dialog shows a plain
	 * colour instead.
	 */
	public String PromotionImage;
	/**
	 * Looked up the same way; without a file the button shows PromotionName, or "OK" when that is
	 * blank.
	 */
	public String PromotionButton;
	public int PromotionEligible;
	public int PromotionViews;
	public int PromotionUsed;
	public String PromotionContentIdentifier;
	public boolean PromotionWaitingToBeViewed;

	/** The values as last read from the database. */
	public LiJSONObject receivedFields;
}

package com.renbedor.Promotion;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import renbedor.LiCore.LiTestSupport;
import renbedor.LiCore.Renbedor;
import renbedor.LiCore.promotion.sessions.LiEventManager;
import renbedor.LiCore.sqlDB.database.LiCoreDBmanager;
import renbedor.LiJson.LiJSONObject;

import java.util.Arrays;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class PromotionStoreTest {

	private LiCoreDBmanager db;
	private final long now = System.currentTimeMillis();

	@Before
	public void setUp() throws Exception {
		db = LiCoreDBmanager.getLiCoreDBmanager(LiTestSupport.reset(null));
	}

	private void insert(String id, Object... overrides) throws Exception {
		Object[] base = { "PromotionStartTime", now - 3600000, "PromotionEndTime", now + 3600000, "PromotionAppEvent", 1,
				"PromotionMaxPerDay", 3, "PromotionViewedToday", 2, "PromotionMaxPerUser", 5, "PromotionViews", 4,
				"PromotionShowOnce", 1, "PromotionUsed", 0, "PromotionUseProfile", "[2]", "PromotionSpendProfile", "[1]" };
		LiJSONObject row = new LiJSONObject().put("PromotionID", id);
		for (Object[] pairs : new Object[][] { base, overrides })
			for (int i = 0; i < pairs.length; i += 2)
				row.put((String) pairs[i], pairs[i + 1]);
		db.insertFromJson("Promotion", row);
	}

	private Promotion get(String id) {
		for (Promotion p : Promotion.getAvailablePromotions())
			if (p.PromotionID.equals(id))
				return p;
		return null;
	}

	private String state(String id) {
		Promotion p = get(id);
		return p.PromotionEligible + " " + p.PromotionViews + " " + p.PromotionViewedToday + " " + p.PromotionUsed + " "
				+ p.PromotionWaitingToBeViewed;
	}

	@Test // job 1: the event filter keeps a promotion only when every condition holds
	public void eventFilterLeavesOutPromotionsMissingOneCondition() throws Exception {
		insert("base");
		insert("notOnce", "PromotionShowOnce", 0, "PromotionUsed", 1);
		Object[][] misses = { { "PromotionStartTime", now + 3600000 }, { "PromotionEndTime", now - 3600000 },
				{ "PromotionAppEvent", 2 }, { "PromotionViewedToday", 3 }, { "PromotionViews", 5 }, { "PromotionUsed", 1 },
				{ "PromotionUseProfile", "[3]" }, { "PromotionSpendProfile", "[2]" } };
		for (Object[] miss : misses)
			insert("miss" + miss[0], miss);
		TreeSet<String> ids = new TreeSet<String>();
		for (Promotion p : Promotion.getArrayWithQuery(LiEventManager.EventActions.APP_START,
				Renbedor.LiSpendingProfile.Low, Renbedor.LiUsageProfile.Medium))
			ids.add(p.PromotionID);
		assertEquals(new TreeSet<String>(Arrays.asList("base", "notOnce")), ids);
	}

	@Test // job 2: the counter updates change the stored rows as documented
	public void counterUpdatesChangeStoredRows() throws Exception {
		insert("p", "PromotionEligible", 1);
		insert("q");
		insert("off");
		db.execSQL("UPDATE tbl_Promotion SET PromotionAC = 0 WHERE PromotionID = 'off'");
		Promotion.updateWaitingAndEligbleStatus("WHERE PromotionID = 'p'");
		assertEquals("2 4 2 0 true", state("p"));
		assertEquals("0 4 2 0 false", state("q"));
		Promotion p = get("p");
		p.changeWaitingToBeViewedToFalse();
		assertEquals("2 4 2 0 false", state("p"));
		p.updateWaitingAndEligbleStatus();
		assertEquals("3 4 2 0 true", state("p"));
		p.updateViewUseCount(1, 1);
		assertEquals("3 5 3 1 false", state("p"));
		Promotion.resetPromotionViewTodayCounter();
		assertEquals("3 5 0 1 false", state("p"));
		assertEquals("0 4 0 0 false", state("q"));
		Promotion.updateAccordingToProfile("q", 7, 8, 9, 1, true);
		assertEquals("7 8 1 9 true", state("q"));
		assertEquals(2, Promotion.getAvailablePromotions().size());
		Cursor all = Promotion.getAllPromotions();
		assertEquals(2, all.getCount());
		all.close();
	}
}

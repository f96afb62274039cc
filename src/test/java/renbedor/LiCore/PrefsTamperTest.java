package renbedor.LiCore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import renbedor.LiCore.communication.LiRequestConst;

@RunWith(RobolectricTestRunner.class)
public class PrefsTamperTest {

	@Test // job 3: a value changed behind the wrapper's back fails the check and clears the file
	public void tamperedPreferencesFailTheCheckAndAreCleared() throws Exception {
		Application app = LiTestSupport.reset(null);
		String name = LiRequestConst.getPrefsName();
		LiSharedPrefs prefs = LiCoreManager.getSharedPrefrences();
		prefs.putIntValueToSharedPref("count", 1);
		prefs.putStringValueToSharedPref("user", "u1");
		assertTrue(prefs.verifySignSharedPref(name));
		assertEquals(1, prefs.getIntValueFromSharedPref("count"));
		SharedPreferences file = app.getSharedPreferences(name, 0);
		file.edit().putInt("count", 2).commit();
		assertFalse(prefs.verifySignSharedPref(name));
		assertTrue(file.getAll().isEmpty());
	}
}

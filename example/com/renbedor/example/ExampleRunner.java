/*
 * Runs ExampleActivity under Robolectric against a local server, passing the server's address in
 * through the "server" intent extra. The main looper is idled until the promotion dialog appears,
 * its button is clicked, and the looper is idled again before the server stops. It then prints
 * every log line tagged "Example", with the server's count of stored actions and the balance of
 * "user1".
 */
package com.renbedor.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import renbedor.server.StandInServer;

/**
 * Does Android's part for the example and no more: starts the server stand-in, grants the
 * manifest's permissions, runs ExampleActivity, presses the promotion dialog's button and prints
 * the app's log. Run: mvn -B test -Dtest=ExampleRunner
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {

	@Test
	public void run() throws Exception {
		StandInServer server = StandInServer.start();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
		Robolectric.buildActivity(ExampleActivity.class, new Intent(app, ExampleActivity.class)
				.putExtra("server", server.address())).setup();

		View button = null;
		// Polls every 50 ms for at most 30 seconds, idling the main looper each round so posted
		// callbacks run, and stops once the latest dialog holds the view tagged "LiPromoButton".
		for (long end = System.currentTimeMillis() + 30000; button == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (ShadowDialog.getLatestDialog() != null)
				button = ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag("LiPromoButton");
		}
		if (button != null)
			button.performClick();
		// About 2 more seconds (40 rounds of 50 ms) let the button's store action and its result
		// run.
		for (int i = 0; i < 40; i++, Thread.sleep(50))
			shadowOf(Looper.getMainLooper()).idle();
		server.stop();

		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Example"))
			System.out.println(item.msg);
		System.out.println("Server kept " + server.actions.size() + " store actions, balance "
				+ server.user("user1").getInt("UserMainCurrencyBalance"));
	}
}

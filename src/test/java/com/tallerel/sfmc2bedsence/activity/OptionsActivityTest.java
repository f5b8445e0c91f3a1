/*
 * Robolectric tests for the options screen. Its switches write flags to the "enso_config"
 * preferences, and MainActivity reads them back when it starts. The bed link stays up while the
 * user moves between MainActivity and OptionsActivity, but closes when OptionsActivity stops with
 * another app on top. Each test drives a BedHost, which saves a bed, starts MainActivity for a bed
 * model and answers the connection. onTop fakes the system's running-task list so the stop
 * handlers see a chosen activity in front.
 */
package com.tallerel.sfmc2bedsence.activity;

import static com.tallerel.sfmc2bedsence.BedHost.idle;
import static com.tallerel.sfmc2bedsence.BedHost.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.view.MotionEvent;

import com.tallerel.sfmc2bedsence.BedHost;
import com.tallerel.sfmc2bedsence.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OptionsActivityTest {
	/**
	 * JUnit builds a new test instance for each test method, so each test gets its own host.
	 */
	private final BedHost bed = new BedHost().saved("My bed");

	/** The system's answer to which activity is on top. */
	private void onTop(ComponentName activity) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = activity;
		ActivityManager am = (ActivityManager) bed.app.getSystemService(Context.ACTIVITY_SERVICE);
		// The whole task list is replaced by this single task, so each call overrides the previous
		// answer rather than adding to it.
		shadowOf(am).setTasks(Arrays.asList(task));
	}

	@Test
	public void switchesAreSavedAndLoadedAndFeedbackVibrates() {
		OptionsActivity options = Robolectric.setupActivity(OptionsActivity.class);
		options.findViewById(R.id.switchFeedbackOn).performClick();
		options.findViewById(R.id.switchActuator2On).performClick();
		// Mode 0 is MODE_PRIVATE; the switches and the App flags share this file.
		SharedPreferences prefs = bed.app.getSharedPreferences("enso_config", 0);
		assertTrue(bed.app.isFeedBack());
		assertTrue(prefs.getBoolean("isFeedBack", false));
		assertTrue(prefs.getBoolean("isActuator2On", false));

		// The in-memory flags are cleared first, so the true values asserted next can only come
		// from the preferences read while MainActivity starts.
		bed.app.setFeedBack(false);
		bed.app.setActuator2On(false);
		MainActivity main = bed.start("bedding4");
		assertTrue(bed.app.isFeedBack());
		assertTrue(bed.app.isActuator2On());
		// The link is answered before the touch; with feedback on, the press is expected to
		// vibrate for 500 ms.
		bed.answer();
		touch(main.findViewById(R.id.bedBackUp), MotionEvent.ACTION_DOWN);
		Vibrator vibrator = (Vibrator) bed.app.getSystemService(Context.VIBRATOR_SERVICE);
		assertEquals(500, shadowOf(vibrator).getMilliseconds());
	}

	@Test
	public void theLinkStaysUpGoingToOptionsAndBackAndDropsWhenTheAppIsLeftFromThere() {
		MainActivity main = bed.start("bedding2");
		bed.answer();
		onTop(new ComponentName(bed.app, OptionsActivity.class));
		// OptionsActivity is set up while MainActivity is still resumed, and MainActivity then
		// pauses and stops as it would behind a new screen.
		ActivityController<OptionsActivity> options = Robolectric.buildActivity(OptionsActivity.class).setup();
		bed.controller.pause().stop();
		idle();
		assertTrue(main.ismConnected());
		onTop(new ComponentName(bed.app, MainActivity.class));
		options.pause().stop();
		idle();
		assertTrue(main.ismConnected());

		// A launcher component stands for leaving the app. A fresh OptionsActivity stopped with it
		// on top must drop both the activity's flag and the shadow GATT connection.
		onTop(new ComponentName("com.android.launcher", "com.android.launcher.Launcher"));
		Robolectric.buildActivity(OptionsActivity.class).setup().pause().stop();
		idle();
		assertFalse(main.ismConnected());
		assertFalse(shadowOf(bed.gatt).isConnected());
	}
}

/*
 * Checks the bed-model picker end to end. Tapping a model button stores its key in App and in the
 * "enso_config" preferences, finishes the picker and starts MainActivity. For that model,
 * MainActivity builds a four-page pager with the six-button three-motor page first.
 */
package com.tallerel.sfmc2bedsence.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;

import com.tallerel.sfmc2bedsence.R;
import com.tallerel.sfmc2bedsence.fragment.BedSixButtonThreeMotorFragment;
import com.tallerel.sfmc2bedsence.util.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SelectViewActivityTest {

	@Test
	public void choosingABedStoresItAndOpensItsPages() {
		App app = (App) RuntimeEnvironment.getApplication();
		// The feature is set before setupActivity, so it is already in place when the picker's
		// onCreate runs.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		SelectViewActivity select = Robolectric.setupActivity(SelectViewActivity.class);

		select.findViewById(R.id.btnBedding3).performClick();

		assertEquals("bedding3", app.getViewSelection());
		assertEquals("bedding3", app.getSharedPreferences("enso_config", 0).getString("viewSelection", null));
		assertTrue(select.isFinishing());
		Intent started = shadowOf(select).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		// MainActivity is built from the very intent the picker started, so it comes up exactly as
		// it was launched.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
		assertEquals(4, main.mPager.getAdapter().getCount());
		// FragmentPagerAdapter tags each page fragment "android:switcher:<pager id>:<position>",
		// so position 0 finds the first page.
		assertTrue(main.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":0") instanceof BedSixButtonThreeMotorFragment);
	}
}

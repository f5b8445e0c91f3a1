/*
 * Drives each bed model's control pages through MainActivity and checks the codes the bed
 * receives. connected builds a new BedHost, starts MainActivity for a model, lets the bed answer
 * and moves the pager to a page. onPage then finds views inside that page's fragment. The
 * assertions read bed.codes() as the codes sent since its previous read, so each one covers only
 * the gesture just made. BedHost.idle with a number lets that many milliseconds of delayed work
 * come due, so repeats and long presses fire without real waiting.
 */
package com.tallerel.sfmc2bedsence.fragment;

import static com.tallerel.sfmc2bedsence.BedHost.idle;
import static com.tallerel.sfmc2bedsence.BedHost.tap;
import static com.tallerel.sfmc2bedsence.BedHost.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.tallerel.sfmc2bedsence.BedHost;
import com.tallerel.sfmc2bedsence.R;
import com.tallerel.sfmc2bedsence.activity.MainActivity;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import pl.droidsonroids.gif.GifDrawable;

@RunWith(RobolectricTestRunner.class)
public class BedControlsTest {
	private BedHost bed;

	/** MainActivity for the bed model, connected to the bed, showing the given page. */
	private MainActivity connected(String viewSelection, int page) {
		// The previous host's activity is stopped and destroyed first, so a test that switches
		// models has only one MainActivity reacting to the bed.
		if (bed != null) {
			bed.controller.pause().stop().destroy();
		}
		bed = new BedHost().saved("My bed");
		MainActivity main = bed.start(viewSelection);
		bed.answer();
		// Passing false skips the page animation, so the page is current at once; idle then runs
		// the posted work.
		main.mPager.setCurrentItem(page, false);
		idle();
		return main;
	}

	/**
	 * The lookup stays inside the page's own fragment view because several pages reuse ids such as
	 * bgImgView.
	 */
	private static View onPage(MainActivity main, int page, int id) {
		return main.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":" + page).getView().findViewById(id);
	}

	/**
	 * A press must start a GIF on the page background and send the code at once and then
	 * repeatedly: after the press and two 100 ms steps, three copies are expected. The release
	 * must send a single 0 within 300 ms and leave a still background.
	 */
	private void assertHoldToMove(MainActivity main, int page, int buttonId, long code) {
		View button = onPage(main, page, buttonId);
		ImageView background = (ImageView) onPage(main, page, R.id.bgImgView);
		touch(button, MotionEvent.ACTION_DOWN);
		idle();
		assertTrue(background.getBackground() instanceof GifDrawable);
		BedHost.idle(100);
		BedHost.idle(100);
		assertEquals(Arrays.asList(code, code, code), bed.codes());
		touch(button, MotionEvent.ACTION_UP);
		BedHost.idle(300);
		assertEquals(Arrays.asList(0L), bed.codes());
		assertFalse(background.getBackground() instanceof GifDrawable);
	}

	@Test
	public void holdingAMotorButtonRepeatsItsCodeUntilReleased() {
		// bedding4 spreads its motors over two pages, so its waist buttons are checked on page 1
		// of the same activity.
		assertHoldToMove(connected("bedding2", 0), 0, R.id.bedUnionUp, 0x10);
		assertHoldToMove(connected("bedding3", 0), 0, R.id.bedHeadDown, 0x20);
		MainActivity main = connected("bedding4", 0);
		assertHoldToMove(main, 0, R.id.bedFootDown, 0x08);
		assertHoldToMove(main, 1, R.id.bedWaistUp, 0x40);
		assertHoldToMove(main, 1, R.id.bedWaistDown, 0x80);
	}

	@Test
	public void memoryTapGoesThereTapAgainStopsAndLongPressSaves() throws InterruptedException {
		MainActivity main = connected("bedding2", 1);
		View memoryA = onPage(main, 1, R.id.bedMemoryA);
		tap(memoryA);
		// The test waits for the button to be enabled again before tapping it a second time; that
		// second tap must send only 0.
		BedHost.idleUntilEnabled(memoryA);
		assertEquals(Arrays.asList(0x01000008L), bed.codes());
		tap(memoryA);
		assertEquals(Arrays.asList(0L), bed.codes());

		// Held for 1000 ms, the same button saves instead, giving one 0x20000008 code and a
		// success toast.
		touch(memoryA, MotionEvent.ACTION_DOWN);
		BedHost.idle(1000);
		touch(memoryA, MotionEvent.ACTION_UP);
		assertEquals(Arrays.asList(0x20000008L), bed.codes());
		assertEquals(main.getString(R.string.sav_memory_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aMemoryPressBegunWithoutTheLinkOrSlidOffSendsNothing() throws InterruptedException {
		MainActivity main = connected("bedding2", 1);
		// A screen-off broadcast comes before the presses; of the two taps that follow, only one
		// yields a code, 0x01000009.
		main.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		View memoryB = onPage(main, 1, R.id.bedMemoryB);
		tap(memoryB);
		BedHost.idleUntilEnabled(memoryB);
		tap(memoryB);
		BedHost.idleUntilEnabled(memoryB);
		assertEquals(Arrays.asList(0x01000009L), bed.codes());

		touch(memoryB, MotionEvent.ACTION_DOWN);
		// A move to x = -1 takes the finger past the view's left edge, and a press slid off sends
		// no code, whether held for 1000 ms or released at once.
		touch(memoryB, MotionEvent.ACTION_MOVE, -1);
		BedHost.idle(1000);
		touch(memoryB, MotionEvent.ACTION_UP, -1);
		touch(memoryB, MotionEvent.ACTION_DOWN);
		touch(memoryB, MotionEvent.ACTION_MOVE, -1);
		touch(memoryB, MotionEvent.ACTION_UP, -1);
		assertEquals(Collections.emptyList(), bed.codes());
		// A plain tap afterwards still works and sends only 0.
		tap(memoryB);
		assertEquals(Arrays.asList(0L), bed.codes());
	}

	@Test
	public void massageStartsAtTheStoredLevelsCyclesTheTimerAndStops() {
		// These stored levels must be used by the start button: wave 30 leads to 0x10000021 +
		// 30/10 - 1 = 0x10000023, the first expected code.
		RuntimeEnvironment.getApplication().getSharedPreferences("enso_config", 0).edit()
				.putInt("wave", 30).putInt("headIntensity", 20).putInt("footIntensity", 50).commit();
		MainActivity main = connected("bedding2", 2);
		tap(onPage(main, 2, R.id.bedStart));
		assertEquals(Arrays.asList(0x10000023L, 0x10000012L, 0x11000015L), bed.codes());
		View timer = onPage(main, 2, R.id.bedTimer);
		tap(timer);
		// Three timer taps give three consecutive codes, 0x10000030 through 0x10000032.
		tap(timer);
		tap(timer);
		assertEquals(Arrays.asList(0x10000030L, 0x10000031L, 0x10000032L), bed.codes());
		tap(onPage(main, 2, R.id.bedStop));
		assertEquals(Arrays.asList(0x10000010L, 0x11000010L), bed.codes());

		SeekBar wave = (SeekBar) onPage(main, 2, R.id.waveSeekBar);
		// The touch aims 55% along the track between the paddings, a point whose progress must
		// differ from the stored 30.
		float x = wave.getPaddingLeft() + (wave.getWidth() - wave.getPaddingLeft() - wave.getPaddingRight()) * 0.55f;
		touch(wave, MotionEvent.ACTION_DOWN, x);
		touch(wave, MotionEvent.ACTION_UP, x);
		int progress = wave.getProgress();
		assertNotEquals(30, progress);
		assertEquals(progress, main.getSharedPreferences("enso_config", 0).getInt("wave", -1));
		// The same integer formula is used as at start: a progress of 60 would send 0x10000021 + 6
		// - 1 = 0x10000026. Only this one code is expected, and the new progress is also saved
		// under "wave".
		assertEquals(Arrays.asList(0x10000021L + progress / 10 - 1), bed.codes());
	}

	@Test
	public void eachLightReleaseTogglesTheLamp() {
		MainActivity main = connected("bedding3", 3);
		View light = onPage(main, 3, R.id.bedLight);
		tap(light);
		tap(light);
		assertEquals(Arrays.asList(0x31000001L, 0x31000000L), bed.codes());
	}

	/**
	 * Discovery is switched on only around the release, so the press goes out normally and the
	 * release must still send 0.
	 */
	private void assertReleaseWhileDiscoveringStops(MainActivity main, int page, int buttonId, long code) {
		View button = onPage(main, page, buttonId);
		touch(button, MotionEvent.ACTION_DOWN);
		idle();
		bed.service.isDiscoverying = true;
		touch(button, MotionEvent.ACTION_UP);
		bed.service.isDiscoverying = false;
		BedHost.idle(300);
		assertEquals(Arrays.asList(code, 0L), bed.codes());
	}

	@Test
	public void touchesAreSwallowedWhileTheServiceIsDiscoveringButAReleaseStillStops() {
		MainActivity main = connected("bedding2", 3);
		bed.service.isDiscoverying = true;
		// While the service is discovering, touch reports the down event as handled, and the light
		// tap that follows sends nothing within 300 ms.
		assertTrue(touch(main.mPager, MotionEvent.ACTION_DOWN));
		tap(onPage(main, 3, R.id.bedLight));
		BedHost.idle(300);
		assertEquals(Collections.emptyList(), bed.codes());

		assertReleaseWhileDiscoveringStops(connected("bedding2", 0), 0, R.id.bedBackUp, 0x01);
		assertReleaseWhileDiscoveringStops(connected("bedding3", 0), 0, R.id.bedHeadUp, 0x10);
		main = connected("bedding4", 0);
		assertReleaseWhileDiscoveringStops(main, 0, R.id.bedBackUp, 0x01);
		assertReleaseWhileDiscoveringStops(main, 1, R.id.bedWaistUp, 0x40);
	}
}

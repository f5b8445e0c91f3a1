/*
 * Runs MainActivity against the BedHost phone and bed, with the bed saved as My bed. The tests
 * cover the page headers, connecting and dropping the link, a failed attempt, writing only when
 * connected, the packet layout, renaming, the menu and the Bluetooth-enable request. start binds
 * the service and asks for the saved bed, answer brings the link up and discovers the bed's
 * services, and codes decodes what the bed received.
 */
package com.tallerel.sfmc2bedsence.activity;

import static com.tallerel.sfmc2bedsence.BedHost.idle;
import static com.tallerel.sfmc2bedsence.BedHost.touch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;

import com.tallerel.sfmc2bedsence.BedHost;
import com.tallerel.sfmc2bedsence.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final BedHost bed = new BedHost().saved("My bed");

	/**
	 * Reads back the resource id the header drawable was created from.
	 */
	private int headerImage(MainActivity main) {
		return shadowOf(((ImageView) main.findViewById(R.id.topImage)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void theHeaderFollowsThePages() {
		MainActivity main = bed.start("bedding4");
		// The bedding4 model has five pages.
		assertEquals(5, main.mPager.getAdapter().getCount());
		main.mPager.setCurrentItem(3);
		assertEquals(R.drawable.img_massage, headerImage(main));
		main.mPager.setCurrentItem(4);
		assertEquals(R.drawable.img_lamp, headerImage(main));
		main.mPager.setCurrentItem(1);
		assertEquals(R.drawable.img_positions, headerImage(main));
	}

	@Test
	public void connectsToTheSavedBedDropsTheLinkWhenTheScreenGoesOffAndATouchReconnects() {
		MainActivity main = bed.start("bedding2");
		bed.answer();
		assertEquals("My bed", ((EditText) main.findViewById(R.id.ConnectedDevice)).getText().toString());
		assertEquals(main.getString(R.string.connected_success), ShadowToast.getTextOfLatestToast());
		// One message reaches the bed as one packet whose key code decodes back to the same value.
		main.sendSingleMessage(0x31000001L);
		assertEquals(Arrays.asList(0x31000001L), bed.codes());

		byte[] status = {1, 2, 3, 4, 5, 6, 7, 8, 9};
		bed.notifyCharacteristic.setValue(status);
		// Calls the GATT callback as if the bed had notified, so the service broadcasts the status
		// bytes.
		shadowOf(bed.gatt).getGattCallback().onCharacteristicChanged(bed.gatt, bed.notifyCharacteristic);
		idle();
		// The third broadcast, after the connected and services-discovered ones sent while the
		// link came up.
		Intent data = shadowOf(main.getApplication()).getBroadcastIntents().get(2);
		assertEquals("com.tallerel.sfm2.service.ACTION_DATA_AVAILABLE", data.getAction());
		assertArrayEquals(status, data.getByteArrayExtra("com.tallerel.sfm2.service.EXTRA_DATA"));

		// Screen off makes the activity disconnect, unbind the service, drop its reference and
		// show the disconnect toast.
		main.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		assertFalse(main.ismConnected());
		assertNull(main.getmBluetoothLeService());
		assertFalse(shadowOf(bed.gatt).isConnected());
		assertEquals(1, shadowOf(main.getApplication()).getUnboundServiceConnections().size());
		assertEquals(main.getString(R.string.disconnect), ShadowToast.getTextOfLatestToast());

		// A touch on the pager is enough to connect again.
		touch(main.mPager, MotionEvent.ACTION_DOWN);
		idle();
		assertTrue(main.ismConnected());
	}

	@Test
	public void aFailedAttemptAsksToRestartBluetooth() {
		bed.start("bedding2");
		BluetoothGatt gatt = bed.service.getmBluetoothGatt();
		// A disconnect before the link ever came up is reported by the service as unconnected, and
		// the reboot toast follows.
		shadowOf(gatt.getDevice()).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
		idle();
		assertEquals(bed.app.getString(R.string.please_reboot_bt), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void nothingIsWrittenUntilTheBedIsConnected() {
		MainActivity main = bed.start("bedding4");
		// The press is held for 200 ms while the bed has not answered, and no bytes are written.
		touch(main.findViewById(R.id.bedBackUp), MotionEvent.ACTION_DOWN);
		BedHost.idle(200);
		touch(main.findViewById(R.id.bedBackUp), MotionEvent.ACTION_UP);
		assertNull(shadowOf(bed.service.getmBluetoothGatt()).getLatestWrittenBytes());
	}

	@Test
	public void aPacketIsTheHeaderTheKeyCodeAndItsChecksum() {
		// Built but never created, which is enough for buildBluetoothPackage.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).get();
		// Three header bytes, then the key code's four bytes from the highest, then one last byte.
		// Here the first seven bytes sum to 0x202, and 0xFD is the complement of its low byte
		// 0x02.
		assertArrayEquals(new byte[] { (byte) 0xE5, (byte) 0xFE, 0x16, 0x01, 0x00, 0x00, 0x08, (byte) 0xFD },
				main.buildBluetoothPackage(0x01000008L));
	}

	@Test
	public void renamingTheBedSavesANewNameAndRefusesAnEmptyOrTakenOne() {
		// Another address already holds the name Guest bed.
		bed.app.getSharedPreferences("enso_config", 0).edit().putString("AA:AA:AA:AA:AA:AA", "Guest bed").commit();
		MainActivity main = bed.start("bedding2");
		bed.answer();
		EditText title = (EditText) main.findViewById(R.id.ConnectedDevice);

		// A name of only a space is refused with the less_input toast.
		title.setText(" ");
		title.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(main.getString(R.string.less_input), ShadowToast.getTextOfLatestToast());
		// A name already used by another bed is refused, and the saved name stays.
		title.setText("Guest bed");
		title.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(main.getString(R.string.repeat_input), ShadowToast.getTextOfLatestToast());
		assertEquals("My bed", bed.app.getSharedPreferences("enso_config", 0).getString(BedHost.ADDRESS, null));

		// Submitting the current name again shows no toast.
		int toasts = ShadowToast.shownToastCount();
		title.setText("My bed");
		title.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(toasts, ShadowToast.shownToastCount());
		title.setText("Main bed");
		title.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("Main bed", bed.app.getSharedPreferences("enso_config", 0).getString(BedHost.ADDRESS, null));
	}

	@Test
	public void theMenuOpensEachScreenAndHomeGoesBackToTheBedChoice() {
		MainActivity main = bed.start("bedding2");
		// Indexed by menu item id; ids 0 and 1 are not checked.
		String[] screens = { null, null, AboutActivity.class.getName(), OptionsActivity.class.getName(),
				BluetoothSearchActivity.class.getName() };
		for (int item = 2; item <= 4; item++) {
			assertTrue(shadowOf(main).clickMenuItem(item));
			assertEquals(screens[item], shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
		// Home goes back to the model choice and finishes this screen.
		shadowOf(main).clickMenuItem(android.R.id.home);
		assertEquals(SelectViewActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void withBluetoothOffItAsksToEnableItAndConnectsOnceAccepted() {
		// With Bluetooth off, no GATT is opened until the request is accepted.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		MainActivity main = bed.start("bedding2");
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
		assertNull(bed.service.getmBluetoothGatt());

		// The result is delivered while paused and then followed by resume, the order in which an
		// activity receives a result.
		bed.controller.pause();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(main).receiveResult(request, android.app.Activity.RESULT_OK, null);
		bed.controller.resume();
		idle();
		assertNotNull(bed.service.getmBluetoothGatt());
		bed.answer();
		assertTrue(main.ismConnected());
	}
}

/*
 * Drives BluetoothSearchActivity on the phone BedHost sets up: devices are fed to the scan
 * callback the activity registered. The tests check the listed devices, the saved choice, the
 * refresh and on/off menu items, and the request to enable Bluetooth. Saved names live in the
 * enso_config preferences, keyed by address.
 */
package com.tallerel.sfmc2bedsence.activity;

import static com.tallerel.sfmc2bedsence.BedHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.TextView;

import com.tallerel.sfmc2bedsence.BedHost;
import com.tallerel.sfmc2bedsence.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BluetoothSearchActivityTest {
	private final BedHost phone = new BedHost();
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	private final SharedPreferences prefs = phone.app.getSharedPreferences("enso_config", 0);

	/**
	 * Delivers the device as one scan result through the single registered scan callback, with a
	 * signal strength of -50 and an empty advertising record.
	 */
	private BluetoothDevice found(String address, String name) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -50, new byte[0]);
		return device;
	}

	private static String shownName(ListView list, int position) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.device_name))
				.getText().toString();
	}

	@Test
	public void aScannedBedIsListedOnceUnderItsSavedNameAndTappingItChoosesIt() {
		// A saved name for the second address, which the list shows instead of the advertised one.
		prefs.edit().putString("00:11:22:33:AA:01", "Saved bed").commit();
		BluetoothSearchActivity search = Robolectric.setupActivity(BluetoothSearchActivity.class);
		found(BedHost.ADDRESS, "Bed-1");
		// The same address found twice is listed once.
		found(BedHost.ADDRESS, "Bed-1");
		found("00:11:22:33:AA:01", "Bed-2");
		// A device without a name is shown with the nodata text.
		found("00:11:22:33:AA:02", null);
		idle();

		ListView list = (ListView) search.findViewById(R.id.devicefound);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Bed-1", shownName(list, 0));
		assertEquals("Saved bed", shownName(list, 1));
		assertEquals(search.getString(R.string.nodata), shownName(list, 2));

		// Tapping a row saves its address as the last connected one and its shown name under that
		// address, then finishes.
		list.performItemClick(null, 0, 0);
		assertEquals(BedHost.ADDRESS, prefs.getString("last_connected_address", null));
		assertEquals("Bed-1", prefs.getString(BedHost.ADDRESS, null));
		assertTrue(search.isFinishing());
	}

	@Test
	public void refreshScansAgainAndOnOffSwitchesBluetooth() {
		BluetoothSearchActivity search = Robolectric.setupActivity(BluetoothSearchActivity.class);
		// After five seconds of clock no scan callback remains, so the first scan has ended by
		// then.
		idle(5000);
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
		shadowOf(search).clickMenuItem(R.id.menu_bt_refresh);
		assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
		// The adapter was on, so the on/off item switches it off.
		shadowOf(search).clickMenuItem(R.id.menu_bt_on_off);
		assertFalse(adapter.isEnabled());
	}

	@Test
	public void withBluetoothOffItAsksToEnableItAndARefusalIsShown() {
		shadowOf(adapter).setEnabled(false);
		BluetoothSearchActivity search = Robolectric.setupActivity(BluetoothSearchActivity.class);
		// With Bluetooth off the activity asks to enable it, and a cancelled answer shows the
		// please_activate_bt toast.
		Intent request = shadowOf(search).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
		shadowOf(search).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertEquals(search.getString(R.string.please_activate_bt), ShadowToast.getTextOfLatestToast());
	}
}

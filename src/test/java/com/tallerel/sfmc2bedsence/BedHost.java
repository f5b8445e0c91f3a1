package com.tallerel.sfmc2bedsence;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.tallerel.sfmc2bedsence.activity.MainActivity;
import com.tallerel.sfmc2bedsence.service.BluetoothLeService;
import com.tallerel.sfmc2bedsence.util.App;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The phone and the bed the tests run on: a phone with Bluetooth LE switched on, on which
 * BluetoothLeService binds as the host binds it, and a bed (Robolectric's GATT shadow) serving the
 * ffe4 (notify) and ffe9 (write) characteristics. Every packet the bed receives is kept.
 */
public class BedHost {
	public static final String ADDRESS = "00:11:22:33:AA:BB";

	public final App app = (App) RuntimeEnvironment.getApplication();
	public final BluetoothLeService service;
	public final List<byte[]> packets = new ArrayList<byte[]>();
	public BluetoothGatt gatt;
	public BluetoothGattCharacteristic notifyCharacteristic;
	public ActivityController<MainActivity> controller;

	public BedHost() {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		service = Robolectric.setupService(BluetoothLeService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, BluetoothLeService.class), service.onBind(null));
	}

	/** Remembers the bed as the last one chosen, under the given name. */
	public BedHost saved(String name) {
		app.getSharedPreferences("enso_config", 0).edit()
				.putString("last_connected_address", ADDRESS).putString(ADDRESS, name).commit();
		return this;
	}

	/** Starts MainActivity for the chosen bed model; it binds the service and asks for the bed. */
	public MainActivity start(String viewSelection) {
		app.setViewSelection(viewSelection);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		return controller.get();
	}

	/** The bed answers the connection: the link comes up and its services are discovered. */
	public void answer() {
		gatt = service.getmBluetoothGatt();
		BluetoothGattService bedService = new BluetoothGattService(uuid("ffe0"),
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		notifyCharacteristic = new BluetoothGattCharacteristic(uuid("ffe4"),
				BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,
				BluetoothGattCharacteristic.PERMISSION_READ);
		bedService.addCharacteristic(notifyCharacteristic);
		bedService.addCharacteristic(new BluetoothGattCharacteristic(uuid("ffe9"),
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
				BluetoothGattCharacteristic.PERMISSION_WRITE));
		shadowOf(gatt).addDiscoverableService(bedService);
		shadowOf(gatt).allowCharacteristicNotification(notifyCharacteristic);
		final BluetoothGattCallback link = shadowOf(gatt).getGattCallback();
		shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				link.onConnectionStateChange(g, status, newState);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				link.onServicesDiscovered(g, status);
			}

			@Override
			public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
				link.onCharacteristicChanged(g, c);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				packets.add(c.getValue().clone());
			}
		});
		shadowOf(gatt).notifyConnection(ADDRESS);
		idle();
	}

	/** The key codes of the packets received since the last call, each checked to start E5 FE 16. */
	public List<Long> codes() {
		List<Long> codes = new ArrayList<Long>();
		for (byte[] p : packets) {
			assertEquals(8, p.length);
			assertEquals(0xE5FE16, ((p[0] & 0xFF) << 16) | ((p[1] & 0xFF) << 8) | (p[2] & 0xFF));
			codes.add(((p[3] & 0xFFL) << 24) | ((p[4] & 0xFF) << 16) | ((p[5] & 0xFF) << 8) | (p[6] & 0xFF));
		}
		packets.clear();
		return codes;
	}

	public static UUID uuid(String shortId) {
		return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
	}

	public static boolean touch(View view, int action) {
		return touch(view, action, 1);
	}

	public static boolean touch(View view, int action, float x) {
		long now = SystemClock.uptimeMillis();
		return view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 1, 0));
	}

	/** A finger put down on the view and lifted at once. */
	public static void tap(View view) {
		touch(view, MotionEvent.ACTION_DOWN);
		touch(view, MotionEvent.ACTION_UP);
	}

	public static void idle() {
		ShadowLooper.idleMainLooper();
	}

	public static void idle(long millis) {
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
	}

	/** The memory page re-enables its buttons 300 ms after a post made from a thread of its own. */
	public static void idleUntilEnabled(View view) throws InterruptedException {
		for (int i = 0; i < 100 && !view.isEnabled(); i++) {
			Thread.sleep(10);
			idle(300);
		}
	}
}

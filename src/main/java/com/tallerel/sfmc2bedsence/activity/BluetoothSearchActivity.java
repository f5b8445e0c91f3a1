/*
 * Lists nearby Bluetooth LE devices and lets the user pick one to remember. Every resume starts a
 * 5-second LE scan. Scan callbacks add devices to a list that the list view's adapter also holds.
 * The btSearching flag controls whether the refresh menu item and the progress spinner are shown.
 * Tapping a device saves its address as the last connection in the "enso_config" preferences,
 * stores its name once, stops any scan and closes the screen. If Bluetooth is off, resume asks the
 * system to enable it, and a refusal skips only the next prompt.
 */
package com.tallerel.sfmc2bedsence.activity;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.tallerel.sfmc2bedsence.R;
import com.tallerel.sfmc2bedsence.adapter.BAdapter;
import com.tallerel.sfmc2bedsence.util.CustomToast;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

public class BluetoothSearchActivity extends SherlockActivity implements
	 AdapterView.OnItemClickListener  {
	private static final String TAG = BluetoothSearchActivity.class
			.getSimpleName();

	private BAdapter bleAdapter = null;
	private BluetoothAdapter mBA;
	private Handler mHandler;
	private Button BtConnect;
	private Button BtReload;
	private ListView listdevicefound;
	/**
	 * Backing list that bleAdapter also uses, so any change must be followed by
	 * notifyDataSetChanged on the UI thread for the view to match.
	 */
	private ArrayList<BluetoothDevice> arraySource = null;

	/**
	 * True while an LE scan runs. onCreateOptionsMenu reads it to hide refresh, and onPause and
	 * onItemClick read it to decide whether to stop the scan.
	 */
	protected boolean btSearching = false;
	/**
	 * Set when the user declines the enable request. The next onResume then skips one prompt and
	 * clears the flag, so the following resume asks again.
	 */
	protected boolean refused = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_bluetoothsearch);
		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.bg_bar));
		getSupportActionBar().setIcon(R.drawable.btn_return);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		mHandler = new Handler();
		setProgressBarIndeterminateVisibility(false);
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBA = bluetoothManager.getAdapter();
		listdevicefound = (ListView) findViewById(R.id.devicefound);
		listdevicefound.setOnItemClickListener(this);

		arraySource = new ArrayList<BluetoothDevice>();
		bleAdapter = new BAdapter(this, arraySource);
		listdevicefound.setAdapter(bleAdapter);

	}

	// interface scan device
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi,
				byte[] scanRecord) {
			// Scan results are posted to the UI thread because the list is shared with the
			// adapter. The contains check keeps a device that is reported many times from being
			// listed twice.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {

					if (!BluetoothSearchActivity.this.arraySource
							.contains(device)) {
						BluetoothSearchActivity.this.arraySource.add(device);
					}
					bleAdapter.notifyDataSetChanged();

				}
			});
		}
	};

	// scan device
	private void scanLeDevice(final boolean enable) {

		// While the adapter is off this method does nothing, so btSearching and the menu are left
		// unchanged.
		if (mBA.isEnabled()) {

			if (enable) {
				// Ends the scan 5000 ms after it starts and rebuilds the menu so refresh shows
				// again; the end still pending from an earlier scan is dropped first.
				mHandler.removeCallbacksAndMessages(null);
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						btSearching = false;
						mBA.stopLeScan(mLeScanCallback);
						invalidateOptionsMenu();
					}
				}, 5000);

				setSupportProgress(10000);
				setProgressBarIndeterminateVisibility(true);
				btSearching = true;
				mBA.startLeScan(mLeScanCallback);
			} else {
				btSearching = false;
				mBA.stopLeScan(mLeScanCallback);
			}

			// Rebuilding the menu reruns onCreateOptionsMenu, which reads btSearching to show or
			// hide refresh.
			invalidateOptionsMenu();
		}

	}

	// life cycle
	@Override
	protected void onResume() {
		super.onResume();
		// Request code 1 is the one onActivityResult matches. The scan below is a no-op until the
		// adapter is on.
		if (!mBA.isEnabled() && refused == false) {
			Intent enableBtIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, 1);
		}
		if (refused) {
			refused = false;
		}

	
		scanLeDevice(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clearing on pause means each resume fills the list again from a new scan.
		arraySource.clear();
		bleAdapter.notifyDataSetChanged();
		if (btSearching) {
			scanLeDevice(false);
		}
	}

	// life cycle: result of the request to enable bluetooth
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1:
			switch (resultCode) {
			// Both known results return early, so only other codes reach super.
			case RESULT_CANCELED:// user refused to enable bluetooth
				CustomToast.showToast(getBaseContext(),
						R.string.please_activate_bt, 1000);
				refused = true;
				Log.d(TAG, "拒绝打开蓝牙");
				return;
			case RESULT_OK:// bluetooth enabled
				Log.d(TAG, "打开蓝牙");
				return;
			default:
				break;
			}
			break;
		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position indexes arraySource directly because the adapter shows that same list.
		BluetoothDevice device = arraySource.get(position);
		if (device != null) {
			SharedPreferences pres = getSharedPreferences("enso_config", MODE_PRIVATE);
			SharedPreferences.Editor editor = pres.edit();
			editor.putString("last_connected_address", device.getAddress());
			// The name is stored under the address key only when no entry exists, so a saved entry
			// for that address is never overwritten.
			if (StringUtils.isEmpty(pres.getString(device.getAddress(), ""))) {
				editor.putString(device.getAddress(), device.getName());
			}
			editor.commit();
			if (btSearching) {
				mBA.stopLeScan(mLeScanCallback);
				btSearching = false;
			}
			finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		int itemId = item.getItemId();
		if (itemId == R.id.menu_bt_on_off) {
			handleBtOnOff();
		} else if (itemId == R.id.menu_bt_refresh) {
			handleBtRefresh();
		} else if (itemId == android.R.id.home) {
			this.onBackPressed();
		} else {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		boolean retValue = super.onCreateOptionsMenu(menu);
		getSupportMenuInflater().inflate(R.menu.menu_search, menu);
		// Refresh stays hidden while a scan runs. The spinner is switched off once scanning has
		// stopped.
		menu.findItem(R.id.menu_bt_refresh).setVisible(!btSearching);
		if (!btSearching) {
			setProgressBarIndeterminateVisibility(false);
		}
		return retValue;
	}

	public void onClick(View v) {
		if (v == BtConnect) {

			handleBtOnOff();
		}
		if (v == BtReload) {
			handleBtRefresh();
		}
	}

	// bluetooth on and off
	protected void handleBtOnOff() {
		if (mBA != null) {
			if (!mBA.isEnabled()) {
				Intent enableBtIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, 1);
			} else {
				arraySource.clear();
				bleAdapter.notifyDataSetChanged();
				new AlertDialog.Builder(this).setMessage(R.string.bt_going_off)
						.setNeutralButton(android.R.string.ok, null).show();
				// The list is cleared before disabling, so devices found earlier do not stay on
				// screen.
				mBA.disable();
			}
		}
	}

	// refresh
	protected void handleBtRefresh() {
		if (mBA != null) {
			if (mBA.isEnabled()) {
				scanLeDevice(true);
				invalidateOptionsMenu();
			} else {
				// Refresh with Bluetooth off only shows a prompt and does not start a scan.
				new AlertDialog.Builder(this)
						.setMessage(getString(R.string.please_activate_bt))
						.setNeutralButton(android.R.string.ok, null).show();
			}
		}
	}

}

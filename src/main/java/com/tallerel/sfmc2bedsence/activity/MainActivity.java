/*
 * Hosts a swipeable set of control pages and drives a Bluetooth LE device by writing 8-byte
 * command packets to a GATT characteristic. Connection state arrives through a broadcast receiver.
 * Connected, disconnected and services-discovered actions update mConnected, the two
 * characteristics and isInitSuccess, and writeMessage checks these before every write. Page
 * fragments call sendSingleMessage for one command, or setContinueKeyCode, which starts a Handler
 * loop that resends keyCode until buttonUp or stopTimer removes it. The service is bound in
 * onResume or on a touch, using the last address saved in the "enso_config" preferences, and it is
 * unbound by disconnectBluetooth.
 */
package com.tallerel.sfmc2bedsence.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.tallerel.sfmc2bedsence.R;
import com.tallerel.sfmc2bedsence.adapter.BaseFragmentAdapter;
import com.tallerel.sfmc2bedsence.service.BluetoothLeService;
import com.tallerel.sfmc2bedsence.util.App;
import com.tallerel.sfmc2bedsence.util.Constants;
import com.tallerel.sfmc2bedsence.util.CustomToast;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 位置调整主页面
 */
public class MainActivity extends SherlockFragmentActivity {

	public static final String TAG = MainActivity.class.getSimpleName();
	protected  App app = null;

	public ViewPager mPager;
	private PageIndicator mIndicator;
	private BaseFragmentAdapter mAdapter;
	private ImageView topImage;

	private BluetoothGattCharacteristic sendCharacteristic;
	private BluetoothGattCharacteristic readCharacteristic;

	/**
	 * Set by the broadcast receiver on connect and disconnect, and cleared by disconnectBluetooth;
	 * it only means the link is up, not that the characteristics have been found.
	 */
	private boolean mConnected = false;

	/**
	 * True only after displayGattServices has found both the read and the send characteristic;
	 * reset on disconnect.
	 */
	private boolean isInitSuccess = false;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothLeService mBluetoothLeService;
	private Vibrator mVibrator;// 手机震动

	private String mDeviceName;
	private String mDeviceAddress;
	private EditText mTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_bar));
		getSupportActionBar().setCustomView(R.layout.custom_view);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setIcon(R.drawable.btn_return);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		topImage = (ImageView) findViewById(R.id.topImage);

		app = (App)getApplication();
		mAdapter = new BaseFragmentAdapter(getSupportFragmentManager());
		final String viewSelection =  app.getViewSelection();
		// The page count depends on the chosen layout: bedding2 and bedding3 get 4 pages and
		// bedding4 gets 5; any other selection leaves the adapter's own count.
		if(viewSelection.equals("bedding2")){
			mAdapter.setCount(4);
		}else if(viewSelection.equals("bedding3")){
			mAdapter.setCount(4);
		}else if(viewSelection.equals("bedding4")){
			mAdapter.setCount(5);
		}
		mAdapter.setViewSelection(viewSelection);
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
		mPager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// While the service reports discovery in progress, returning true swallows every
				// touch so pages cannot be swiped or pressed; otherwise a finger-down first tries
				// to reconnect, and then the event passes on to the pager.
				if ((null != mBluetoothLeService && mBluetoothLeService.isDiscoverying)) {
					return true;
				} else {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						autoConnectedBluetooth();
					}
					return false;
				}
			}
		});

		// 自动重发
		runnable = new Runnable() {
			// Resends the current keyCode and then reposts itself, so one posting keeps firing
			// until it is removed from the handler.
			@Override
			public void run() {
				sendContinueMessage();
				int time = 100;
				// In the "others" layout only the four codes listed repeat every 100 ms and every
				// other code repeats every 500 ms; all other layouts always repeat every 100 ms.
				if(viewSelection.equals("others")){//按摩
					if(Long.parseLong("00000001", 16) == keyCode|| Long.parseLong("00000002", 16) == keyCode || Long.parseLong("00000004", 16) == keyCode|| Long.parseLong("00000008", 16) == keyCode){
						time = 100;
					}else{
						time = 500;
					}
				}
				handler.postDelayed(this, time);
			}
		};

		mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
		mIndicator.setViewPager(mPager);

		// For the "others" layout the repeat loop starts at once with this code, so sending begins
		// before any button is pressed.
		if(viewSelection.equals("others")){//按摩
			topImage.setImageDrawable(getResources().getDrawable(R.drawable.img_massage));
			setContinueKeyCode(Long.parseLong("1000000F", 16));
		}
		mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// Chooses the header image from the layout and the page; for example bedding4 at
				// position 3 shows the massage image, while position 1 of any layout falls through
				// to the positions image.
				if (viewSelection.equals("bedding2") && 2 == position) {
					topImage.setImageDrawable(getResources().getDrawable(R.drawable.img_massage));
				} else if (viewSelection.equals("bedding2") && 3 == position) {
					topImage.setImageDrawable(getResources().getDrawable(R.drawable.img_lamp));
				} else if (viewSelection.equals("bedding3") && 2 == position) {
					topImage.setImageDrawable(getResources().getDrawable(R.drawable.img_massage));
				} else if (viewSelection.equals("bedding3") && 3 == position) {
					topImage.setImageDrawable(getResources().getDrawable(R.drawable.img_lamp));
				} else if (viewSelection.equals("bedding4") && 3 == position) {
					topImage.setImageDrawable(getResources().getDrawable(R.drawable.img_massage));
				} else if (viewSelection.equals("bedding4") && 4 == position) {
					topImage.setImageDrawable(getResources().getDrawable(R.drawable.img_lamp));
				} else {
					topImage.setImageDrawable(getResources().getDrawable(R.drawable.img_positions));
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});


		// finish() only schedules closing, so the lines below still run on a device without BLE.
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			CustomToast.showToast(getBaseContext(), R.string.ble_not_supported, 1000);
			finish();
		}

		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();

		// Here the early return matters, because every later Bluetooth call uses
		// mBluetoothAdapter.
		if (mBluetoothAdapter == null) {
			CustomToast.showToast(getBaseContext(), R.string.error_bluetooth_not_supported, 1000);
			finish();
			return;
		}

		// 打开系统蓝牙开关
		if (!mBluetoothAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			// Request code 1 is matched in onActivityResult, which connects once the user has
			// turned Bluetooth on.
			startActivityForResult(enableBtIntent, 1);
		}

		//加载配置选项
		SharedPreferences pres = getSharedPreferences("enso_config", MODE_PRIVATE);
		app.setFeedBack(pres.getBoolean("isFeedBack", false));
		app.setActuator1On(pres.getBoolean("isActuator1On", false));
		app.setActuator2On(pres.getBoolean("isActuator2On", false));
		app.setInstallationOn(pres.getBoolean("isInstallationOn", false));
		mVibrator = (Vibrator) getApplication().getSystemService(Context.VIBRATOR_SERVICE);
		mTitle = (EditText) findViewById(R.id.ConnectedDevice);
		mTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mTitle.setCursorVisible(true);
				mTitle.setSelection(mTitle.getText().length());
			}
		});
		mTitle.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				/*
				 * actionId = 6,点击输入法右下角完成按钮时触发,收起输入法, 同时将输入框的内容保存
				 */
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					// Device names are stored in "enso_config" with the device address as the key,
					// so the same store holds both names and settings.
					final String newDeviceName = mTitle.getText().toString().trim();
					String oldDeviceName = mDeviceName;

					if(StringUtils.isEmpty(newDeviceName)){
						CustomToast.showToast(getBaseContext(), R.string.less_input, 1000);
						return true;
					}

					SharedPreferences pres = getSharedPreferences("enso_config", MODE_PRIVATE);
					Map<String, ?> allContent = pres.getAll();
					for (Map.Entry<String, ?> entry : allContent.entrySet()) {
						// Rejects a name already stored under any key, unless it equals the
						// current name; for example, renaming "Bed A" to "Bed A" passes, but
						// taking another device's "Bed B" shows the repeat toast.
						if (newDeviceName.equals(entry.getValue()) && !newDeviceName.equals(oldDeviceName)) {
							CustomToast.showToast(getBaseContext(), R.string.repeat_input, 1000);
							// Returning true consumes the action, which keeps the keyboard and the
							// text open so the user can correct it.
							return true;
						}
					}
					// 保存当前设备地址对应的名称
					SharedPreferences.Editor editor = pres.edit();
					editor.putString(mDeviceAddress, newDeviceName);
					editor.commit();
					mTitle.setText(newDeviceName);

					final Map<String, ?> ac = pres.getAll();
					String content = new String();
					for (Map.Entry<String, ?> entry : ac.entrySet()) {
						content += entry.getKey()+entry.getValue();
					}
					Log.d(TAG, content);

					mTitle.setCursorVisible(false);
					// Returning false lets the default done action run, which closes the keyboard
					// after a save.
					return false;
				}
				mTitle.setCursorVisible(false);
				return false;
			}
		});



		// The App flag records that the receiver is registered, so recreating this activity does
		// not register it twice; onDestroy clears the flag again.
		if(!app.isBroadcast()){
			registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
			app.setBroadcast(true);
			Log.d(TAG, "注册广播");
		}

	}

	/**
	 * Code resent by the repeat loop; set only through setContinueKeyCode.
	 */
	private long keyCode;
	private Runnable runnable;
	/**
	 * Created on the thread that builds the activity, so the repeat runnable and its writes run on
	 * that thread.
	 */
	private final Handler handler = new Handler();

	private void sendContinueMessage(){
		byte[] message = buildBluetoothPackage(keyCode);
		writeMessage(message);
	}

	/**
	 * Sleeps 100 ms on the calling thread before writing, which spaces this write apart from any
	 * write just before it.
	 */
	public void sendSingleMessage(long code){
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		byte[] message = buildBluetoothPackage(code);
		writeMessage(message);
	}

	// 检查数据是否有效
	public boolean checkReturnValue(byte[] bs) {

		if (null == bs) {
			return false;
		}
		int i = bs.length;
		// 9位数据
		if (9 == i) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns true only when both characteristics are set and init succeeded; otherwise it also
	 * asks the service to disconnect, so a false result drops the link.
	 */
	public boolean isInit() {
		if (sendCharacteristic != null && readCharacteristic != null && isInitSuccess) {
			return true;
		} else {
			mBluetoothLeService.disconnect();
			return false;
		}
	}

	/**
	 * Walks every characteristic of every discovered service, keeps the two that match by UUID and
	 * turns on notifications for the read one, so its data comes back as data-available
	 * broadcasts.
	 */
	private void displayGattServices(List<BluetoothGattService> gattServices) {
		if (gattServices == null)
			return;
		String uuid = null;

		for (BluetoothGattService gattService : gattServices) {
			uuid = gattService.getUuid().toString();

			List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();

			for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
				uuid = gattCharacteristic.getUuid().toString();
				if ("0000ffe4-0000-1000-8000-00805f9b34fb".equals(uuid)) {
					readCharacteristic = gattCharacteristic;
					mBluetoothLeService.getmBluetoothGatt().setCharacteristicNotification(readCharacteristic, true);
					continue;
				}

				if ("0000ffe9-0000-1000-8000-00805f9b34fb".equals(uuid)) {
					sendCharacteristic = gattCharacteristic;
					continue;
				}
			}
		}

		// Init succeeds only if both characteristics were found; if either is missing,
		// writeMessage stays a no-op.
		if (null != readCharacteristic && null != sendCharacteristic) {
			isInitSuccess = true;
			CustomToast.showToast(getBaseContext(), R.string.connected_success, 1000);
		}
	}

	/**
	 * Work is posted to the UI thread, so the method can be called from any thread.
	 */
	private void updateConnectionState(final boolean connected) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (connected) {
					// 显示已保存的设备名称
					SharedPreferences pres = getSharedPreferences("enso_config", MODE_PRIVATE);
					final Map<String, ?> ac = pres.getAll();
					String content = new String();
					for (Map.Entry<String, ?> entry : ac.entrySet()) {
						content += entry.getKey()+entry.getValue();
					}
					Log.d(TAG, content);
					// Shows the name saved for the connected address, or an empty string if this
					// device was never named.
					mDeviceName = pres.getString(mDeviceAddress, "");
					mTitle.setText(mDeviceName);
				} else {
					mTitle.setText("");
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		Log.d(TAG, "onResume");

		// Reconnects only if Bluetooth is on and no link exists yet; the address is the last one
		// saved in preferences.
		if (!mBluetoothAdapter.isEnabled()) {
			CustomToast.showToast(getBaseContext(), R.string.please_activate_bt, 1000);
		} else if (!mConnected) {
			SharedPreferences pres = getSharedPreferences("enso_config", MODE_PRIVATE);
			mDeviceAddress = pres.getString("last_connected_address", "");
			mDeviceName = pres.getString(mDeviceAddress, "");

			Log.d(TAG, "mDeviceAddress" + mDeviceAddress);

			Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
			boolean isBound = bindService(gattServiceIntent, mServiceConnection,  BIND_AUTO_CREATE);
			if(isBound){
				Log.d(TAG, "---------------");
			}else{
				Log.d(TAG, "===============");
			}

			// On the first resume the service is not bound yet, so this connect is skipped and
			// onServiceConnected makes the connection once binding finishes.
			if (null != mBluetoothLeService && StringUtils.isNotEmpty(mDeviceAddress)) {
				boolean result = mBluetoothLeService.connect(mDeviceAddress);
				Log.d(TAG, "Connect request result=" + result);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d(TAG, "onStop");
		//如果不是跳转到options和about页面，就断开蓝牙
		if (!Constants.isTopActivity(getApplicationContext(), "com.tallerel.sfmc2bedsence.activity.MainActivity")
				&& !Constants.isTopActivity(getApplicationContext(), "com.tallerel.sfmc2bedsence.activity.OptionsActivity")
				&& !Constants.isTopActivity(getApplicationContext(), "com.tallerel.sfmc2bedsence.activity.AboutActivity")) {
			 disconnectBluetooth();
		}
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
		// Removes any pending repeat so the loop stops writing after the activity is gone.
		handler.removeCallbacks(runnable);
		// unregisterReceiver throws if the receiver is not registered; the catch turns that into a
		// log line.
		try {
			unregisterReceiver(mGattUpdateReceiver);
			app.setBroadcast(false);
		} catch (Exception e) {
			Log.e(TAG, "注销广播");
		}
	}

	/**
	 * 广播过滤器
	 *
	 * @return
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		// Lists every action the receiver handles; screen-off and the external disconnect action
		// both end the connection.
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.tallerel.sfm2.service.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.tallerel.sfm2.service.ACTION_GATT_UNCONNECTED");
		intentFilter.addAction("com.tallerel.sfm2.service.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.tallerel.sfm2.service.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.tallerel.sfm2.service.ACTION_DATA_AVAILABLE");
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		intentFilter.addAction("com.tallerel.comfortfurniture.ACTION_DISCONNECT");
		return intentFilter;
	}

	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			// If the service fails to initialize, the activity finishes, but the code below still
			// runs.
			if (!mBluetoothLeService.initialize()) {
				Log.e(TAG, "Unable to initialize Bluetooth");
				finish();
			}
			Log.d(TAG, "service 绑定成功");
			// Automatically connects to the device upon successful start-up
			// initialization.
			if(StringUtils.isNotEmpty(mDeviceAddress)){
				// Connects as soon as the binding completes, which covers the case where onResume
				// ran before the service was available.
				mBluetoothLeService.connect(mDeviceAddress);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			Log.d(TAG, "onServiceDisconnected");
			if(null != mBluetoothLeService){
				mBluetoothLeService = null;
			}
		}
	};

	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			Log.d(TAG, "action = " + action);
			if ("com.tallerel.sfm2.service.ACTION_GATT_CONNECTED".equals(action)) {
				mConnected = true;
				updateConnectionState(mConnected);
			} else if ("com.tallerel.sfm2.service.ACTION_GATT_DISCONNECTED".equals(action)) {
				mConnected = false;
				updateConnectionState(mConnected);
				isInitSuccess = false;
				sendCharacteristic = null;
				readCharacteristic = null;
				CustomToast.showToast(getBaseContext(), R.string.disconnect, 1000);
			} else if ("com.tallerel.sfm2.service.ACTION_GATT_UNCONNECTED".equals(action)) {
				CustomToast.showToast(getBaseContext(), R.string.please_reboot_bt, 1000);
			} else if ("com.tallerel.sfm2.service.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
				// The service may have been unbound by now; the catch turns the resulting
				// exception into a log line instead of a crash.
				try {
					if (null == mBluetoothLeService) {
						Log.e(TAG, "null == mBluetoothLeService");
					}
					displayGattServices(mBluetoothLeService.getSupportedGattServices());
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}
			} else if ("com.tallerel.sfm2.service.ACTION_DATA_AVAILABLE".equals(action)) {
				byte[] data = intent.getByteArrayExtra("com.tallerel.sfm2.service.EXTRA_DATA");
				// data[7] can be read because checkReturnValue guarantees 9 bytes; the result of
				// getBooleanArray is not kept here.
				if(checkReturnValue(data)){
					Constants.getBooleanArray(data[7]);
				}
			} else if (Intent.ACTION_SCREEN_OFF.equals(action) ||
					"com.tallerel.comfortfurniture.ACTION_DISCONNECT".equals(action)) {
				Log.d(TAG, "屏幕熄灭或者跳转到主页，关闭蓝牙连接");
				disconnectBluetooth();
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1:
			// RESULT_CANCELED means the user refused to turn Bluetooth on; only RESULT_OK tries to
			// connect, and only when the service is bound and an address is known.
			if (resultCode == Activity.RESULT_CANCELED) {
				CustomToast.showToast(getBaseContext(), R.string.please_activate_bt, 1000);
			} else {
				if (resultCode == Activity.RESULT_OK) {
					Log.d(TAG, "打开蓝牙");
					if (null != mBluetoothLeService
							&& StringUtils.isNotEmpty(mDeviceAddress)) {
						boolean result = mBluetoothLeService.connect(mDeviceAddress);
						Log.d(TAG, "Connect request result=" + result);
					}
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 组装蓝牙包，这里需要根据数据协议来包装
	 */
	public byte[] buildBluetoothPackage(long keyCode) {
		final byte[] bs = new byte[8];
		bs[0] = (byte) 229;
		bs[1] = (byte) 254;
		bs[2] = (byte) 22;
		bs[3] = (byte) (keyCode >>> 24);
		bs[4] = (byte) (keyCode >>> 16);
		bs[5] = (byte) (keyCode >>> 8);
		bs[6] = (byte) keyCode;
		bs[7] = (byte) calcChecksum(bs);

		return bs;
	}

	/**
	 * Sums all bytes except the last as signed Java bytes and returns the bitwise NOT of the sum;
	 * only its low 8 bits survive the cast to byte. For keyCode 0 the sum is -27 + -2 + 22 = -7,
	 * so ~(-7) = 6 goes into byte 7.
	 */
	public int calcChecksum(byte[] bytes) {

		int count = 0;

		int i = 0, j = bytes.length - 1;
		for (; i < j; ++i) {
			count += bytes[i];
		}

		return ~count;
	}

	private void writeMessage(byte[] message) {
		// Writes only when both characteristics and the service are present; otherwise the message
		// is dropped without notice.
		if (null != sendCharacteristic && null != readCharacteristic && null != mBluetoothLeService) {
			StringBuilder stringBuilder = new StringBuilder();
			for(byte data : message){
				// Logs each byte as a signed decimal number followed by "|".
				stringBuilder.append(data);
				stringBuilder.append("|");
			}
			Log.w(TAG, stringBuilder.toString());

			sendCharacteristic.setValue(message);
			mBluetoothLeService.wirteCharacteristic(sendCharacteristic);
		}
	}

	/**
	 * Starts the repeat loop with no delay; each call posts another chain, so callers should
	 * stopTimer first or two loops will run at once.
	 */
	public void setContinueKeyCode(long keyCode) {
		this.keyCode = keyCode;
		handler.postDelayed(runnable, 0);
	}

	/**
	 * Releasing a button stops the repeat and, if connected, sends code 0 once.
	 */
	public void buttonUp() {
		stopTimer();
		if(ismConnected()){
			sendSingleMessage(0);
		}
	}
	
	public void stopTimer(){
		handler.removeCallbacks(runnable);
	}

	public void vibrate(){
		mVibrator.vibrate(500);
	}

	// 自动连接蓝牙
	public void autoConnectedBluetooth() {
		// Whenever there is no link, this toast shows before the reconnect attempt.
		if (!mBluetoothAdapter.isEnabled()) {
			CustomToast.showToast(getBaseContext(), R.string.please_activate_bt, 1000);
		} else if (!mConnected) {
			CustomToast.showToast(getBaseContext(), R.string.noDevice, 1000);
			SharedPreferences pres = getSharedPreferences("enso_config", MODE_PRIVATE);
			mDeviceAddress = pres.getString("last_connected_address", "");

			Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
			boolean isBound = bindService(gattServiceIntent, mServiceConnection,  BIND_AUTO_CREATE);
			if(isBound){
				Log.d(TAG, "---------------");
			}else{
				Log.d(TAG, "===============");
			}
			// Registers the receiver only when the App flag used in onCreate says it is not yet.
			if (!app.isBroadcast()) {
				registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
				app.setBroadcast(true);
			}

			// As in onResume, a service bound by this call is not ready yet; the connect then
			// happens in onServiceConnected.
			if (null != mBluetoothLeService
					&& StringUtils.isNotEmpty(mDeviceAddress)) {
				boolean result = mBluetoothLeService.connect(mDeviceAddress);
				Log.d(TAG, "Connect request result=" + result);
			}
		}
	}

	//断开蓝牙连接
	public void disconnectBluetooth() {
		try {
			// Disconnects only if a link is up, and then updates the title; the service is unbound
			// even when no link exists.
			if (mConnected && null != mBluetoothLeService) {
				mBluetoothLeService.disconnect();
				mConnected = false;
				updateConnectionState(mConnected);
			}
			if (null != mBluetoothLeService) {
				Log.d(TAG, "解除" + mBluetoothLeService.toString());
				unbindService(mServiceConnection);
				if(null != mBluetoothLeService){
					// Clearing the reference makes later calls skip the service, because
					// onServiceDisconnected does not run for an unbind the activity makes itself.
					mBluetoothLeService = null;
				}
			}
		} catch (Exception e) {
			// Any failure during disconnect or unbind is only logged, so this method never throws.
			Log.e(TAG, e.getMessage());
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Item ids 2, 3 and 4 match those added in onCreateOptionsMenu.
		switch (item.getItemId()) {

		case 2:
			Intent aboutIntent = new Intent(this, AboutActivity.class);
			startActivity(aboutIntent);
			break;

		case 3:
			Intent optionIntent = new Intent(this, OptionsActivity.class);
			startActivity(optionIntent);
			break;

		case 4:
			Intent searchIntent = new Intent(this, BluetoothSearchActivity.class);
			startActivity(searchIntent);
			break;

		case android.R.id.home:
			Intent selectIntent = new Intent(this, SelectViewActivity.class);
			startActivity(selectIntent);
			// Going back to the selection screen finishes this activity, so selecting a new layout
			// recreates it through onCreate.
			finish();
			overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			break;

		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		SubMenu sub = menu.addSubMenu("Setting");
		sub.setIcon(R.drawable.btn_setting);
		sub.add(0, 2, 0, "About");
		sub.add(0, 3, 0, "Options");
		sub.add(0, 4, 0, "Select device");
		sub.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	public boolean ismConnected() {
		return mConnected;
	}

	public BluetoothLeService getmBluetoothLeService() {
		return mBluetoothLeService;
	}
}

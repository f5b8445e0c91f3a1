/*
 * Shows four switches that mirror flags held in the App object and saves each change. The switches
 * are loaded from App in onCreate and again on every resume. One shared listener writes each
 * toggle both to App and to the "enso_config" preferences, with its own key per switch. When the
 * screen stops and neither of two named activities is reported on top, it broadcasts a disconnect
 * action.
 */
package com.tallerel.sfmc2bedsence.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.tallerel.sfmc2bedsence.R;
import com.tallerel.sfmc2bedsence.util.App;
import com.tallerel.sfmc2bedsence.util.Constants;

public class OptionsActivity extends SherlockActivity {
	private static final String TAG = OptionsActivity.class.getSimpleName();

	private Switch switchFeedbackOn;
	private Switch switchActuator1On;
	private Switch switchActuator2On;
	private Switch switchInstallaitonOn;
	private App globalVariables;

	private ImageView topImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_options);
		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.bg_bar));
		getSupportActionBar().setCustomView(R.layout.custom_view);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		topImage = (ImageView) findViewById(R.id.topImage);
		topImage.setImageDrawable(getResources().getDrawable(
				R.drawable.img_setting));
		getSupportActionBar().setIcon(R.drawable.btn_return);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		globalVariables = (App) getApplication();

		switchFeedbackOn = (Switch) findViewById(R.id.switchFeedbackOn);
		switchActuator1On = (Switch) findViewById(R.id.switchActuator1On);
		switchActuator2On = (Switch) findViewById(R.id.switchActuator2On);
		switchInstallaitonOn = (Switch) findViewById(R.id.switchInstallaitonOn);

		// The initial states are set before any listener is attached, so loading them writes
		// nothing back.
		switchFeedbackOn.setChecked(globalVariables.isFeedBack());
		switchActuator1On.setChecked(globalVariables.isActuator1On());
		switchActuator2On.setChecked(globalVariables.isActuator2On());
		switchInstallaitonOn.setChecked(globalVariables.isInstallationOn());

		// A single listener serves all four switches and tells them apart by view id.
		CheckedChangeListener checkedChangeListener = new CheckedChangeListener();

		switchFeedbackOn.setOnCheckedChangeListener(checkedChangeListener);
		switchActuator1On.setOnCheckedChangeListener(checkedChangeListener);
		switchActuator2On.setOnCheckedChangeListener(checkedChangeListener);
		switchInstallaitonOn.setOnCheckedChangeListener(checkedChangeListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, " onDestroy ");

	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d(TAG, " onStop ");
		// The disconnect broadcast is sent only when Constants.isTopActivity returns false for
		// both names passed.
		if (!Constants.isTopActivity(getApplicationContext(),
				"com.tallerel.sfmc2bedsence.activity.MainActivity")
				&& !Constants.isTopActivity(getApplicationContext(),
						"com.tallerel.sfmc2bedsence.activity.OptionsActivity")) {
			Intent intent = new Intent("com.tallerel.comfortfurniture.ACTION_DISCONNECT");
			sendBroadcast(intent);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The listener is attached by now, so a switch whose state changes here fires
		// onCheckedChanged and writes the same value back to App and preferences.
		switchFeedbackOn.setChecked(globalVariables.isFeedBack());
		switchActuator1On.setChecked(globalVariables.isActuator1On());
		switchActuator2On.setChecked(globalVariables.isActuator2On());
		switchInstallaitonOn.setChecked(globalVariables.isInstallationOn());

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			this.onBackPressed();
			result = true;
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// Each toggle opens its own editor and commits synchronously, so the value is saved
			// before the method returns.
			SharedPreferences pres = getSharedPreferences("enso_config", MODE_PRIVATE);
			SharedPreferences.Editor editor = pres.edit();
			switch (buttonView.getId()) {
			case R.id.switchFeedbackOn:
				globalVariables.setFeedBack(isChecked);
				editor.putBoolean("isFeedBack", isChecked);
				break;
			case R.id.switchActuator1On:
				globalVariables.setActuator1On(isChecked);
				editor.putBoolean("isActuator1On", isChecked);
				break;
			case R.id.switchActuator2On:
				globalVariables.setActuator2On(isChecked);
				editor.putBoolean("isActuator2On", isChecked);
				break;
			case R.id.switchInstallaitonOn:
				globalVariables.setInstallationOn(isChecked);
				editor.putBoolean("isInstallationOn", isChecked);
				break;
			// An unknown id changes nothing in App and commits an empty edit.
			default:
				break;
			}
			editor.commit();
		}
	}

}

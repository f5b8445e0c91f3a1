/*
 * Shows the app's name and version. When the screen stops and neither MainActivity nor this screen
 * is on top, the user has left the app from here, so it broadcasts the disconnect action.
 */
package com.tallerel.sfmc2bedsence.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.tallerel.sfmc2bedsence.R;
import com.tallerel.sfmc2bedsence.util.Constants;

public class AboutActivity extends SherlockActivity {
	private static final String TAG = AboutActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		// The home icon is a return arrow and home is enabled, so tapping it reaches
		// onOptionsItemSelected as android.R.id.home.
		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.bg_bar));
		getSupportActionBar().setIcon(R.drawable.btn_return);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		try {
			// The text comes from the installed package's versionName through the version format
			// string; if the lookup fails it is only logged and the text keeps its layout value.
			String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			((TextView) findViewById(R.id.version)).setText(getString(R.string.version, versionName));
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.toString());
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Nothing is sent when MainActivity or this screen is reported on top; any other top
		// activity, or no running task at all, sends the disconnect.
		if (!Constants.isTopActivity(getApplicationContext(),
				"com.tallerel.sfmc2bedsence.activity.MainActivity")
				&& !Constants.isTopActivity(getApplicationContext(),
						"com.tallerel.sfmc2bedsence.activity.AboutActivity")) {
			Intent intent = new Intent("com.tallerel.comfortfurniture.ACTION_DISCONNECT");
			sendBroadcast(intent);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Home acts like the back key and returns to the screen that opened this one; other
			// items go to the superclass.
			this.onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}

/*
 * Three image buttons let the user pick one of three view names. The choice is stored in App and
 * in "enso_config" under "viewSelection". MainActivity is then started and this screen closes with
 * a fade.
 */
package com.tallerel.sfmc2bedsence.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.tallerel.sfmc2bedsence.R;
import com.tallerel.sfmc2bedsence.util.App;

public class SelectViewActivity extends Activity {
	public final static String TAG = SelectViewActivity.class.getSimpleName();

	private ImageButton btnBedding2;
	private ImageButton btnBedding3;
	private ImageButton btnBedding4;

	protected App app = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_view);
		app = (App) getApplication();
		btnBedding2 = (ImageButton) findViewById(R.id.btnBedding2);
		btnBedding3 = (ImageButton) findViewById(R.id.btnBedding3);
		btnBedding4 = (ImageButton) findViewById(R.id.btnBedding4);

		ButtonListener listenr = new ButtonListener();

		btnBedding2.setOnClickListener(listenr);
		btnBedding3.setOnClickListener(listenr);
		btnBedding4.setOnClickListener(listenr);
	}

	class ButtonListener implements android.view.View.OnClickListener {

		@Override
		public void onClick(View v) {
			SharedPreferences pres = getSharedPreferences("enso_config", MODE_PRIVATE);
			SharedPreferences.Editor editor = pres.edit();
			// Stays null for any id not matched below, and null is then what gets stored.
			String viewSelection = null;
			switch (v.getId()) {
			case R.id.btnBedding2:
				viewSelection = "bedding2";
				break;
			case R.id.btnBedding3:
				viewSelection = "bedding3";
				break;
			case R.id.btnBedding4:
				viewSelection = "bedding4";
				break;
			default:
				break;
			}
			// startActivity and finish only queue work, so the code below still runs. App is
			// updated before MainActivity's onCreate can run on the main thread.
			startActivity(new Intent(SelectViewActivity.this,
					MainActivity.class));
			finish();
			overridePendingTransition(android.R.anim.fade_in,
					android.R.anim.fade_out);
			app.setViewSelection(viewSelection);
			editor.putString("viewSelection", viewSelection);
			editor.commit();
		}

	}

}

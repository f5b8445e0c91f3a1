/*
 * Sets up the about screen and checks the version text and the app name in the view before it. It
 * then stops the screen and expects the disconnect action to be the last broadcast sent.
 */
package com.tallerel.sfmc2bedsence.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.TextView;

import com.tallerel.sfmc2bedsence.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

	@Test
	public void showsTheAppsNameAndVersionAndDropsTheLinkWhenTheAppIsLeft() {
		ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class).setup();
		TextView version = (TextView) about.get().findViewById(R.id.version);
		assertEquals("Version 1.0", version.getText().toString());
		// The name is read from the first child of the version text's parent.
		TextView name = (TextView) ((ViewGroup) version.getParent()).getChildAt(0);
		assertEquals(about.get().getString(R.string.app_name), name.getText().toString());

		about.pause().stop();
		List<android.content.Intent> sent = shadowOf(about.get().getApplication()).getBroadcastIntents();
		// onStop sends the broadcast last, so only the final intent is checked.
		assertEquals("com.tallerel.comfortfurniture.ACTION_DISCONNECT", sent.get(sent.size() - 1).getAction());
	}
}

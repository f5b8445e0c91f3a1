package com.tallerel.sfmc2bedsence.util;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

/**
 * Shows one toast at a time: a new call cancels the old one, and each is cancelled after the given
 * duration.
 */
public class CustomToast {

	private static Toast mToast;

	public static void showToast(Context context, int resId, int duration) {
		if (mToast != null) {
			mToast.cancel();
		}
		final Toast toast = Toast.makeText(context, resId, Toast.LENGTH_LONG);
		mToast = toast;
		toast.show();
		new Handler(context.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				toast.cancel();
			}
		}, duration);
	}
}

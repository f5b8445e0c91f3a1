package com.tallerel.sfmc2bedsence.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * Helpers shared by the screens: which activity is on top, and the bits of a status byte.
 */
public class Constants {

	/**
	 * True when the top activity of the first running task has the given class name; false when
	 * no task is running.
	 */
	public static boolean isTopActivity(Context context, String className) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (tasks == null || tasks.isEmpty()) {
			return false;
		}
		return className.equals(tasks.get(0).topActivity.getClassName());
	}

	/**
	 * The 8 bits of b, entry i holding bit i.
	 */
	public static boolean[] getBooleanArray(byte b) {
		boolean[] array = new boolean[8];
		for (int i = 0; i < 8; i++) {
			array[i] = ((b >> i) & 1) == 1;
		}
		return array;
	}
}

/*
 * Checks two Constants helpers: getBooleanArray unpacks a status byte into eight flags, and
 * isTopActivity answers false when the system lists no running task.
 */
package com.tallerel.sfmc2bedsence.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConstantsTest {

	@Test
	public void statusBitsComeLowestFirst() {
		// 0x85 is 1000 0101 in binary, so bits 0, 2 and 7 are set and indices 0, 2 and 7 are true.
		assertArrayEquals(new boolean[] { true, false, true, false, false, false, false, true },
				Constants.getBooleanArray((byte) 0x85));
	}

	@Test
	public void noRunningTaskMeansNoActivityOnTop() {
		// No task list is set on the shadow ActivityManager here, so there is nothing to match.
		assertFalse(Constants.isTopActivity(RuntimeEnvironment.getApplication(),
				"com.tallerel.sfmc2bedsence.activity.MainActivity"));
	}
}

/*
 * Stand-in for the GIF renderer's native side (libpl_droidsonroids_gif.so), which is built for
 * Android's libc only and cannot load on the Robolectric host. The real android-gif-drawable library
 * stays in use; this Robolectric shadow replaces only its native calls, so every GIF opens as a
 * plain one-frame image and draws nothing.
 */
package com.tallerel.sfmc2bedsence.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "pl.droidsonroids.gif.GifInfoHandle", isInAndroidSdk = false)
public class ShadowGifInfoHandle {

	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected static long openNativeFileDescriptor(int fd, long offset) {
		return 1;
	}

	@Implementation
	protected static int getWidth(long gifFileInPtr) {
		return 1;
	}

	@Implementation
	protected static int getHeight(long gifFileInPtr) {
		return 1;
	}

	@Implementation
	protected static int getNumberOfFrames(long gifFileInPtr) {
		return 1;
	}
}

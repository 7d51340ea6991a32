package com.selsalor.galterel.control.ui.overview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.selsalor.galterel.control.ScreenFlowTestBase;

import java.time.Duration;

/**
 * What the screen tests share: the stand-in's device ids and a user's ways through the screens.
 */
abstract class ScreenTestBase extends ScreenFlowTestBase {

	static final String CEILING = "302ed89f43f00e40000012a1";
	static final String COLOUR_LAMP = "302ed89f43f00e40000012a2";
	static final String JALOUSIE = "302ed89f43f00e40000012a3";
	static final String SOCKET = "302ed89f43f00e40000012b3";
	static final String COFFEE_MACHINE = "a1b2c3d4e5f60718293a4b5c6d7e8f9000";

	/** Opens the screen that the given one started last, checking which it is. */
	<T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return open(type, intent).get();
	}

	static void touch(View view, int action, float x, float y) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}

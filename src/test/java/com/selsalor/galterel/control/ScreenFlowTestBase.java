package com.selsalor.galterel.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * Moves between the app's screens as Android does: a screen is built from the intent its caller
 * started, the caller pauses meanwhile, and a finished screen's result goes back to its caller.
 */
public abstract class ScreenFlowTestBase extends ServerTestBase {

	private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();
	private final Set<ActivityController<?>> paused = new HashSet<ActivityController<?>>();

	/** The phone has Google Play services, as most have, so the overview warns of nothing. */
	@Before
	public void installPlayServices() {
		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		shadowOf(context().getPackageManager()).installPackage(playServices);
	}

	/** Creates and resumes the screen; it is closed after the test, which takes it off the bus. */
	protected <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
		ActivityController<T> screen = Robolectric.buildActivity(type, intent);
		screens.add(screen);
		return screen.setup();
	}

	@After
	public void closeScreens() {
		for (ActivityController<?> screen : screens) {
			if (!screen.get().isDestroyed()) {
				if (!paused.contains(screen)) {
					screen.pause();
				}
				screen.stop().destroy();
			}
		}
	}

	/** Opens the screen that the caller started last; the caller pauses. */
	protected <T extends Activity> ActivityController<T> next(ActivityController<?> caller, Class<T> type) {
		shadowOf(Looper.getMainLooper()).idle();
		IntentForResult started = shadowOf(caller.get()).getNextStartedActivityForResult();
		assertNotNull(type.getSimpleName() + " not started", started);
		assertEquals(type.getName(), started.intent.getComponent().getClassName());
		caller.pause();
		paused.add(caller);
		return open(type, started.intent);
	}

	/** The finished screen goes away, its result reaches the caller, and the caller resumes. */
	protected void returnTo(ActivityController<?> caller, ActivityController<?> finished) {
		Activity activity = finished.get();
		assertTrue(activity.getClass().getSimpleName() + " still open", activity.isFinishing());
		finished.pause();
		shadowOf(caller.get()).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
		caller.resume();
		paused.remove(caller);
		finished.stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A configuration change that the screen handles itself, as when its window is moved; returns
	 * the screen that shows afterwards.
	 */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T reconfigure(T activity) {
		for (ActivityController<?> screen : screens) {
			if (screen.get() == activity) {
				screen.configurationChange(new Configuration(activity.getResources().getConfiguration()));
				shadowOf(Looper.getMainLooper()).idle();
				assertTrue(activity.isDestroyed());
				return (T) screen.get();
			}
		}
		throw new AssertionError("not open: " + activity);
	}

	/** Taps the view that shows the text. */
	protected static void tap(Activity activity, int textRes) {
		View view = find(activity.getWindow().getDecorView(), activity.getString(textRes));
		assertNotNull("no " + activity.getString(textRes), view);
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View find(View view, String text) {
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	protected static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	/** The room names in the rows of the room list. */
	protected static List<String> rooms(Activity overview) {
		ListView list = (ListView) overview.findViewById(android.R.id.list);
		ListAdapter adapter = list.getAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = list.getHeaderViewsCount(); i < adapter.getCount() - list.getFooterViewsCount(); i++) {
			names.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.roomNameTextView)).getText().toString());
		}
		return names;
	}
}

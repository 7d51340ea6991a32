/*
 * Drives the room list and a room's activity screen against the HomeServer and reads results back
 * from the server's device and group state and from its request log. Each test first loads the
 * rooms through the base class. It then opens ActivityOverview with a roomId extra, or
 * RoomOverview, and waits for the change event that fills the screen. List rows are built straight
 * from the adapter, and sensor readings are pushed through the shadow SensorManager. Requests are
 * counted by prefix with count, and settle or await gives sent requests time to arrive before any
 * count is read.
 */
package com.selsalor.galterel.control.ui.overview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selsalor.galterel.control.R;
import com.selsalor.galterel.control.data.config.app.FavoriteActivitiesStore;
import com.selsalor.galterel.control.data.config.app.RoomsStore;
import com.selsalor.galterel.control.data.config.app.UserDefinedActionsCache;
import com.selsalor.galterel.control.data.dss.direct_1_17_0.DssService;
import com.selsalor.galterel.control.dto.DsRoom;
import com.selsalor.galterel.control.dto.DsScene;
import com.selsalor.galterel.control.events.ActivitiesChangedEvent;
import com.selsalor.galterel.control.events.GotUserDefinedActionsEvent;
import com.selsalor.galterel.control.events.NoConnectivityEvent;
import com.selsalor.galterel.control.events.RoomsChangedEvent;
import com.selsalor.galterel.control.events.SceneActivatedEvent;
import com.selsalor.galterel.control.ui.NoConnectivityActivity;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * The room list, a room's activities, their control and the favourites bar, against the stand-in.
 */
public class ActivityScreensTest extends ScreenTestBase {

	/**
	 * Device key of the kitchen light, which the room-off test uses to show that room 1's commands
	 * leave it on.
	 */
	private static final String KITCHEN_LIGHT = "302ed89f43f00e40000012a4";

	/**
	 * Shared by accelerate and the tilt test, which adds it to the SensorManager before the room
	 * list is opened.
	 */
	private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

	/**
	 * Loads the rooms first so that room id 1 resolves, then returns once that room's activities
	 * have been loaded.
	 */
	private ActivityOverview livingRoom() {
		loadRooms();
		ActivityOverview overview = open(ActivityOverview.class, new Intent().putExtra("com.galterel.roomId", 1)).get();
		await(ActivitiesChangedEvent.class);
		return overview;
	}

	/** The group headers and the named activities, an activity marked with * when it is its group's last called one. */
	private static String rows(ListView list, String... names) {
		StringBuilder rows = new StringBuilder();
		// Only group headers and the named activities are kept, so activities not asked for drop
		// out; for example headers Light and Shade with Reading and Privacy active give "Light,
		// Reading*, Movie, Shade, Privacy*".
		for (int i = 0; i < list.getCount(); i++) {
			// With a null convertView, getView builds a fresh row for each position, so rows that
			// are off screen are read as well.
			View row = list.getAdapter().getView(i, null, list);
			View group = row.findViewById(R.id.groupTextView);
			// Header rows carry groupTextView; all other rows are read from activityTextView.
			String text = ((TextView) (group != null ? group : row.findViewById(R.id.activityTextView))).getText().toString();
			if (group != null || Arrays.asList(names).contains(text)) {
				rows.append(rows.length() > 0 ? ", " : "").append(text);
				rows.append(group == null && row.findViewById(R.id.activeImageView).getVisibility() == View.VISIBLE ? "*" : "");
			}
		}
		return rows.toString();
	}

	private static int position(ListView list, String name) {
		for (int i = 0; i < list.getCount(); i++) {
			// Header entries are not DsScene, so only activity items are matched by name.
			if (list.getItemAtPosition(i) instanceof DsScene && ((DsScene) list.getItemAtPosition(i)).get_name().equals(name)) {
				return i;
			}
		}
		throw new AssertionError("no " + name);
	}

	private ShadowSensorManager sensors() {
		return shadowOf((SensorManager) context().getSystemService(Context.SENSOR_SERVICE));
	}

	private void accelerate(float x, float y, float z) {
		sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { x, y, z }).build());
	}

	/** The accelerometer of a phone held upright (0) and turned by the degrees, as OrientationEventListener reads it. */
	private void orient(int degrees) {
		// The angle counts from the x axis. At 0 degrees the angle is 90, giving x = 0 and y =
		// 9.81, which is upright. At 280 it is -190, giving x ≈ 9.66 and y ≈ 1.70, and at 290 x ≈
		// 9.22 and y ≈ 3.36.
		double angle = Math.toRadians(90 - degrees);
		accelerate((float) (-SensorManager.GRAVITY_EARTH * Math.cos(angle)), (float) (SensorManager.GRAVITY_EARTH * Math.sin(angle)), 0);
	}

	@Test
	public void activitiesOfARoomAreShownAndOneIsCalledAndMarked() {
		ActivityOverview overview = livingRoom();
		ListView list = (ListView) overview.findViewById(R.id.activityList);
		assertEquals("Living Room", ((TextView) overview.findViewById(R.id.currentRoomTextView)).getText().toString());
		// Light and Shade are headers here, and the stars mark Reading and Privacy as their
		// groups' last called activities.
		assertEquals("Light, Reading*, Movie, Shade, Privacy*", rows(list, "Reading", "Movie", "Privacy"));

		events.clear();
		int movie = position(list, "Movie");
		// Calling Movie is expected to leave scene 17 on server.group(1, 1) and the ceiling
		// device's value at 191, with the star moving from Reading to Movie.
		list.performItemClick(null, movie, movie);
		await(SceneActivatedEvent.class);
		assertEquals(17, server.group(1, 1).optInt("lastCalledScene"));
		assertEquals(191, server.device(CEILING).optInt("value"));
		assertEquals("Light, Reading, Movie*, Shade, Privacy*", rows(list, "Reading", "Movie", "Privacy"));
	}

	@Test
	public void activitiesStayOpenWhenTheNetworkComesBack() {
		loadRooms();
		ActivityController<ActivityOverview> overview = open(ActivityOverview.class, new Intent().putExtra("com.galterel.roomId", 1));
		await(ActivitiesChangedEvent.class);
		ListView list = (ListView) overview.get().findViewById(R.id.activityList);

		// The network drops: a call fails and the alert comes up
		ConnectivityManager network = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network and the server stopped, the next call fails, which posts
		// NoConnectivityEvent and starts the alert.
		shadowOf(network).setActiveNetworkInfo(null);
		server.stop();
		int movie = position(list, "Movie");
		list.performItemClick(null, movie, movie);
		await(NoConnectivityEvent.class);
		ActivityController<NoConnectivityActivity> alert = next(overview, NoConnectivityActivity.class);

		// It is back: the alert closes with OK and the activities stay
		shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The connectivity broadcast alone makes the alert finish with RESULT_OK, and the list
		// keeps the same rows afterwards.
		idleFor(0);
		assertEquals(Activity.RESULT_OK, shadowOf(alert.get()).getResultCode());
		returnTo(overview, alert);
		assertFalse(overview.get().isFinishing());
		assertEquals("Light, Reading*, Movie, Shade, Privacy*", rows(list, "Reading", "Movie", "Privacy"));
	}

	@Test
	public void activityIsDimmedWhilePlusIsHeldAndCalledAgainByAShake() throws Exception {
		ActivityOverview overview = livingRoom();
		ListView list = (ListView) overview.findViewById(R.id.activityList);
		// The row's advanced button opens AdvancedActivityButton for Movie.
		list.getAdapter().getView(position(list, "Movie"), null, list).findViewById(R.id.advancedButton).performClick();
		AdvancedActivityButton movie = reconfigure(next(overview, AdvancedActivityButton.class));
		assertEquals("Movie", ((TextView) movie.findViewById(R.id.currentTextView)).getText().toString());
		// Dimming starts from a known value of 100.
		server.device(CEILING).put("value", 100);

		// Held for 1.1 s: a step at once, then one every 500 ms until released
		View plus = movie.findViewById(R.id.plusButton);
		touch(plus, MotionEvent.ACTION_DOWN, 0, 0);
		// Holding for 1100 ms gives steps at 0, 500 and 1000 ms, three in all, which take the
		// value from 100 to the expected 175; the wait after the release shows that no further
		// step follows.
		idleFor(1100);
		touch(plus, MotionEvent.ACTION_UP, 0, 0);
		idleFor(2000);
		await(() -> server.device(CEILING).optInt("value") == 175);

		// A phone at rest does nothing, a shake calls the activity again
		accelerate(0, 0, SensorManager.GRAVITY_EARTH);
		// Gravity on z alone is a phone lying at rest; settle gives any call sent by mistake time
		// to arrive before the count is checked.
		settle();
		assertEquals(0, count("/json/zone/callScene id=1&groupID=1&sceneNumber=17&"));
		// A jolt of 25 on x and 10 on y on top of gravity counts as a shake; it calls scene 17
		// again, which sets the value back to 191.
		accelerate(25, 10, SensorManager.GRAVITY_EARTH);
		await(() -> server.group(1, 1).optInt("lastCalledScene") == 17);
		assertEquals(191, server.device(CEILING).optInt("value"));
		// The requests go out in order, so the steps are all in by now
		assertEquals(3, count("/json/zone/callScene id=1&groupID=1&sceneNumber=12&"));
		assertEquals(1, count("/json/zone/callScene id=1&groupID=1&sceneNumber=17&"));

		// A hold that the system cancels steps once and stops
		touch(plus, MotionEvent.ACTION_DOWN, 0, 0);
		// DOWN followed at once by CANCEL sends only the immediate step, and idling for 2000 ms
		// shows that no repeat follows, so the count goes from 3 to 4.
		touch(plus, MotionEvent.ACTION_CANCEL, 0, 0);
		idleFor(2000);
		settle();
		assertEquals(4, count("/json/zone/callScene id=1&groupID=1&sceneNumber=12&"));
	}

	@Test
	public void favouriteIsCalledFromTheBar() {
		loadRooms();
		DssService.updateUserDefinedActions(context());
		await(GotUserDefinedActionsEvent.class);
		DssService.updateActivties(context());
		await(ActivitiesChangedEvent.class);
		// Favourites are read from prefs before any is set; then Privacy of room 1 and the
		// user-defined action Leaving are marked, and every other action is unmarked.
		FavoriteActivitiesStore.loadFavoritesFromPrefs();
		FavoriteActivitiesStore.setFavorite(RoomsStore.get_room_by_id(1).get_scene(17, 2), true);
		for (DsScene action : UserDefinedActionsCache.get_userDefinedActions()) {
			FavoriteActivitiesStore.setFavorite(action, action.get_name().equals("Leaving"));
		}

		// The bar is opened in room 2, yet it lists room 1's favourite with its room name in
		// front, followed by the action.
		ActivityOverview kitchen = open(ActivityOverview.class, new Intent().putExtra("com.galterel.roomId", 2)).get();
		ViewGroup bar = (ViewGroup) kitchen.findViewById(R.id.favoritesLayout);
		assertEquals(2, bar.getChildCount());
		assertEquals("Living Room: Privacy", ((TextView) bar.getChildAt(0)).getText().toString());
		assertEquals("Leaving", ((TextView) bar.getChildAt(1)).getText().toString());
		bar.getChildAt(1).performClick();
		// The action raises event 1026 on the server, and the Privacy favourite moves the jalousie
		// to position 49151.
		await(() -> server.raisedEvents().equals(Arrays.asList(1026L)));
		bar.getChildAt(0).performClick();
		await(() -> server.device(JALOUSIE).optInt("position") == 49151);
	}

	private ActivityController<RoomOverview> roomList() {
		loadRooms();
		// Opens the room list after the rooms have loaded and waits for the RoomsChangedEvent that
		// its start posts.
		ActivityController<RoomOverview> rooms = open(RoomOverview.class, new Intent());
		await(RoomsChangedEvent.class);
		return rooms;
	}

	@Test
	public void roomIsSwitchedOffFromItsLongPressMenu() throws Exception {
		ListView list = (ListView) reconfigure(roomList().get()).findViewById(android.R.id.list);
		ListAdapter adapter = list.getAdapter();
		int living = 0;
		// The adapter holds entries that are not rooms, so the scan moves on until it reaches the
		// DsRoom with id 1.
		while (!(adapter.getItem(living) instanceof DsRoom) || ((DsRoom) adapter.getItem(living)).get_id() != 1) {
			living++;
		}

		// Lights only
		list.getOnItemLongClickListener().onItemLongClick(list, adapter.getView(living, null, list), living, living);
		assertEquals("Living Room", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// Item 0 of the long-press menu switches off the room's lights, checked on the ceiling
		// light and the colour lamp.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		await(() -> !server.device(CEILING).optBoolean("on") && !server.device(COLOUR_LAMP).optBoolean("on"));

		// Everything, with the light, the plug and the kitchen's light on
		server.device(CEILING).put("on", true).put("value", 255);
		server.device(SOCKET).put("on", true).put("value", 255);
		server.device(KITCHEN_LIGHT).put("on", true).put("value", 255);
		list.getOnItemLongClickListener().onItemLongClick(list, adapter.getView(living, null, list), living, living);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		await(() -> server.device(JALOUSIE).optInt("position") == 0 && !server.device(CEILING).optBoolean("on") && !server.device(SOCKET).optBoolean("on"));
		assertTrue(server.device(KITCHEN_LIGHT).optBoolean("on"));
		// The requests go out in order: the lights alone were called by the first choice
		assertEquals(0, count("/json/zone/callScene id=1&groupID=2&sceneNumber=0&"));
	}

	@Test
	public void tiltOnTheRoomListCallsTheApartmentActivityOncePerTilt() throws Exception {
		// The sensor is added before the room list opens, so the screen has an accelerometer when
		// it starts listening.
		sensors().addSensor(accelerometer);
		ActivityController<RoomOverview> rooms = roomList();
		// The apartment-wide callScene with id 0 and groupID 0 that each tilt sends; count matches
		// it by this prefix.
		String apartment = "/json/zone/callScene id=0&groupID=0&sceneNumber=72&";

		// Already tilted when listening starts: nothing until it has been upright
		orient(280);
		orient(0);
		// The first 280 is ignored until 0 arms the tilt; the next 280 calls once, and 290, still
		// tilted, adds no second call.
		orient(280);
		orient(290);
		await(() -> server.group(2, 1).optInt("lastCalledScene") == 72);
		// The single apartment call reaches both server.group(2, 1) and server.group(1, 2).
		assertEquals(72, server.group(1, 2).optInt("lastCalledScene"));

		// Paused: nothing; resumed: the next tilt calls again
		rooms.pause();
		orient(0);
		orient(280);
		rooms.resume();
		orient(0);
		orient(280);
		// The test waits for two calls and then settles, so a late extra call can still arrive;
		// the exact count of 2 also catches a duplicate.
		await(() -> count(apartment) >= 2);
		settle();
		assertEquals(2, count(apartment));
	}
}

/*
 * Drives the configuration screen from the room list's menu button through its rooms, activities
 * and favourites entries. Each change is checked on screen, in the server's stored state, and in
 * the result code each screen hands back up the chain. configuration opens the room list, waits
 * for its loads through the recorded events and opens the configuration screen. entry and choose
 * tap rows by their text, and returnTo delivers results back. The shared overview field keeps the
 * one room-list controller that results return to and the favourites bar is read from. events is
 * cleared at set points so that counts and awaits see only the current step's events.
 */
package com.selsalor.galterel.control.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selsalor.galterel.control.R;
import com.selsalor.galterel.control.ScreenFlowTestBase;
import com.selsalor.galterel.control.events.ActivitiesChangedEvent;
import com.selsalor.galterel.control.events.GotUserDefinedActionsEvent;
import com.selsalor.galterel.control.events.RoomRenamedEvent;
import com.selsalor.galterel.control.events.RoomsChangedEvent;
import com.selsalor.galterel.control.events.SceneRenamedEvent;
import com.selsalor.galterel.control.events.SceneSavedEvent;
import com.selsalor.galterel.control.ui.overview.RoomOverview;
import com.larswerkman.holocolorpicker.ColorPicker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The rooms, activities and favourites entries of the configuration screen, reached from the room
 * list's menu button, against the stand-in.
 */
public class ConfigurationScreensTest extends ScreenFlowTestBase {

	// dSUIDs: the stand-in keeps a saved activity's values under them
	private static final String CEILING = "302ed89f43f00e40000012a10000000000";
	private static final String COLOUR_LAMP = "302ed89f43f00e40000012a20000000000";
	private static final String JALOUSIE = "302ed89f43f00e40000012a30000000000";

	/**
	 * Set by configuration; returnTo, favoritesBar and the second favourites round all use this
	 * same instance.
	 */
	private ActivityController<RoomOverview> overview;

	/** The room list, loaded, and the configuration screen opened from its menu button. */
	private ActivityController<ConfigurationScreen> configuration() {
		loadRooms();
		overview = open(RoomOverview.class, new Intent());
		// It loads the rooms on its login and on resuming, and each load drops the rooms' activities
		loaded(2);
		// The menu button starts the configuration screen, and next checks that this was the
		// activity started.
		overview.get().findViewById(R.id.menuButton).performClick();
		return next(overview, ConfigurationScreen.class);
	}

	/** Taps the configuration screen's entry and opens the screen that it starts. */
	private <T extends Activity> ActivityController<T> entry(ActivityController<ConfigurationScreen> configuration, int title, Class<T> type) {
		// The title is resolved to its string because rows are matched by the text they show.
		choose(configuration.get(), configuration.get().getString(title));
		return next(configuration, type);
	}

	/** Waits until the room list has loaded the rooms so often, each time with their activities and the actions. */
	private void loaded(int loads) {
		// For loaded(2) this waits for at least two room events, with as many activities events
		// and as many actions events, so each room load has finished its follow-up loads.
		await(() -> count(RoomsChangedEvent.class) >= loads && count(ActivitiesChangedEvent.class) == count(RoomsChangedEvent.class)
				&& count(GotUserDefinedActionsEvent.class) == count(RoomsChangedEvent.class));
		// Clearing lets the next wait count from zero.
		events.clear();
	}

	private int count(Class<?> type) {
		// isInstance also counts subclasses of the type.
		return (int) events.stream().filter(type::isInstance).count();
	}

	/** Taps the row of the screen's list that shows the text. */
	private static void choose(Activity screen, String text) {
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		// indexOf gives -1 when no row shows the text, and the assertion message then lists every
		// row.
		int position = texts(list).indexOf(text);
		assertTrue(text + " in " + texts(list), position >= 0);
		// The position is also passed as the row id.
		list.performItemClick(null, position, position);
		// Runs posted work so that any dialog or started screen exists before the caller goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<String> texts(ListView list) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			// Rows are compared by their items' toString, not by the drawn views.
			texts.add(list.getItemAtPosition(i).toString());
		}
		return texts;
	}

	/** Types the name into the open name dialog and presses OK. */
	private static void rename(String name) {
		// The dialog's own view is taken to be the name field itself.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) shadowOf(dialog).getView()).setText(name);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void roomRenamedShowsOnTheRoomList() {
		ActivityController<ConfigurationScreen> configuration = configuration();
		ActivityController<RoomSettingsList> rooms = entry(configuration, R.string.rooms_title, RoomSettingsList.class);
		// Tapping a room opens its name dialog directly.
		choose(rooms.get(), "Kitchen");
		rename("Galley");
		assertTrue(await(RoomRenamedEvent.class).isSuccess());
		// Kitchen is zone 2 on the server.
		assertEquals("Galley", server.zone(2).optString("name"));
		// The list is sorted again by name, so Galley now comes between Bedroom and Living Room.
		assertEquals("[Bedroom, Galley, Living Room]", texts((ListView) rooms.get().findViewById(android.R.id.list)).toString());

		tap(rooms.get(), R.string.back);
		returnTo(configuration, rooms);
		tap(configuration.get(), R.string.back);
		// The configuration screen reports that rooms changed, and this tells the room list to
		// show the new name.
		assertEquals(ConfigurationScreen.ROOMS_CHANGED, shadowOf(configuration.get()).getResultCode());
		returnTo(overview, configuration);
		assertEquals("[Bedroom, Galley, Living Room]", rooms(overview.get()).toString());
	}

	@Test
	public void activityRenamed() {
		ActivityController<ConfigurationScreen> configuration = configuration();
		ActivityController<ActivitySettingsList> activities = entry(configuration, R.string.activities_title, ActivitySettingsList.class);
		choose(activities.get(), "Living Room");
		choose(activities.get(), "Light: Movie");
		// Item 0 of the activity's options dialog is rename; setUp uses item 1 for the set-up
		// screen.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		rename("Cinema");
		assertTrue(await(SceneRenamedEvent.class).isSuccess());
		// The new name is stored under scene 17 of group 1 in zone 1.
		assertEquals("Cinema", server.group(1, 1).optJSONObject("scenes").optString("17"));
		List<String> list = texts((ListView) activities.get().findViewById(android.R.id.list));
		assertTrue(list.toString(), list.contains("Light: Cinema"));

		// Back to the rooms, then to the configuration screen
		tap(activities.get(), R.string.back);
		// The first back leaves the room's activity list for the room list; the second leaves the
		// screen.
		tap(activities.get(), R.string.back);
		returnTo(configuration, activities);
		assertEquals(ConfigurationScreen.ACTIVITIES_CHANGED, shadowOf(configuration.get()).getResultCode());
	}

	/** Opens the set-up of the activity and waits until its device rows are loaded. */
	private ActivityController<ActivitySettingsConfig> setUp(ActivityController<ActivitySettingsList> activities, String activity) {
		choose(activities.get(), activity);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ActivityController<ActivitySettingsConfig> config = next(activities, ActivitySettingsConfig.class);
		// Rows are redrawn on each poll until every row's progress view is hidden, meaning its
		// current value has loaded.
		await(() -> rows(config).values().stream().allMatch(row -> row.findViewById(R.id.progress).getVisibility() == View.GONE));
		return config;
	}

	/** The device rows of the set-up screen, drawn afresh, by device name. */
	private static Map<String, View> rows(ActivityController<ActivitySettingsConfig> config) {
		ListView devices = (ListView) config.get().findViewById(android.R.id.list);
		// Keyed by name, so a repeated device name keeps only the last row.
		Map<String, View> rows = new HashMap<String, View>();
		for (int i = 0; i < devices.getCount(); i++) {
			View row = devices.getAdapter().getView(i, null, devices);
			rows.put(text(row, R.id.device_name), row);
		}
		return rows;
	}

	/** Drags the seek bar of the row to the percent and lets go. */
	private static void drag(View row, int id, int percent) {
		SeekBar bar = (SeekBar) row.findViewById(id);
		SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
		listener.onStartTrackingTouch(bar);
		bar.setProgress(percent);
		// The listener is called directly in the order a user's drag produces, with fromUser true,
		// because setProgress alone reports a change not made by the user.
		listener.onProgressChanged(bar, percent, true);
		listener.onStopTrackingTouch(bar);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void activitySetUpWithDimmerColourAndShadeAndSaved() {
		ActivityController<ConfigurationScreen> configuration = configuration();
		ActivityController<ActivitySettingsList> activities = entry(configuration, R.string.activities_title, ActivitySettingsList.class);
		choose(activities.get(), "Living Room");

		// Reading: the dimmer to 40 %, the colour lamp to green
		ActivityController<ActivitySettingsConfig> config = setUp(activities, "Light: Reading");
		drag(rows(config).get("Ceiling"), R.id.seekbar, 40);
		// The dimmer's value is 102 for 40 % (40 % of 255 rounds to 102), and the row shows the
		// same figure as a percent.
		await(() -> server.device(CEILING).optInt("value") == 102);
		assertEquals("40%", text(rows(config).get("Ceiling"), R.id.device_value));
		rows(config).get("Colour lamp").performClick();
		// Running the main looper shows the colour picker dialog fragment that the row's click
		// added.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog picker = (AlertDialog) ((DialogFragment) config.get().getSupportFragmentManager().findFragmentByTag("ColorPickerDialog")).getDialog();
		((ColorPicker) picker.findViewById(R.id.picker)).setColor(Color.GREEN);
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A hue of 120 is green in HSV.
		await(() -> Math.round(server.device(COLOUR_LAMP).optDouble("hue")) == 120);
		tap(config.get(), R.string.save);
		assertTrue(await(SceneSavedEvent.class).isSuccess());
		returnTo(activities, config);
		// Reads the values the save stored for group 1.
		JSONObject reading = server.group(1, 1).optJSONObject("saved").optJSONObject("5");
		assertEquals(102, reading.optJSONObject(CEILING).optInt("value"));
		assertEquals(120, reading.optJSONObject(COLOUR_LAMP).optDouble("hue"), 1);
		// Pure green has full saturation.
		assertEquals(100, reading.optJSONObject(COLOUR_LAMP).optDouble("saturation"), 1);

		// Privacy: the shade to 30 % with its slats at 80 %
		events.clear();
		config = setUp(activities, "Shade: Privacy");
		drag(rows(config).get("Jalousie"), R.id.position_seekbar, 30);
		drag(rows(config).get("Jalousie"), R.id.angle_seekbar, 80);
		// 30 % gives position 19661 (30 % of 65535, rounded), and 80 % gives angle 204 (80 % of
		// 255).
		await(() -> server.device(JALOUSIE).optInt("position") == 19661 && server.device(JALOUSIE).optInt("angle") == 204);
		assertEquals("30%", text(rows(config).get("Jalousie"), R.id.position_value));
		assertEquals("80%", text(rows(config).get("Jalousie"), R.id.angle_value));
		tap(config.get(), R.string.save);
		assertTrue(await(SceneSavedEvent.class).isSuccess());
		returnTo(activities, config);
		JSONObject privacy = server.group(1, 2).optJSONObject("saved").optJSONObject("17").optJSONObject(JALOUSIE);
		assertEquals(19661, privacy.optInt("position"));
		assertEquals(204, privacy.optInt("angle"));
		assertEquals(ConfigurationScreen.ACTIVITIES_CHANGED, shadowOf(activities.get()).getResultCode());
	}

	/** The labels of the room list's favourites bar. */
	private List<String> favoritesBar() {
		// Each child of the bar is taken to be a TextView holding one favourite's label.
		ViewGroup bar = (ViewGroup) overview.get().findViewById(R.id.favoritesLayout);
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < bar.getChildCount(); i++) {
			labels.add(((TextView) bar.getChildAt(i)).getText().toString());
		}
		return labels;
	}

	/** Opens the favourites from the room list, taps the rows and goes back to the room list. */
	private void toggleFavorites(ActivityController<ConfigurationScreen> configuration, boolean checked, String... labels) {
		ActivityController<FavoriteSettings> favorites = entry(configuration, R.string.favorites_title, FavoriteSettings.class);
		ListView list = (ListView) favorites.get().findViewById(android.R.id.list);
		for (String label : labels) {
			// Each row's checked state is checked before it is tapped, so the same helper marks
			// rows (checked false) or unmarks them (checked true).
			assertEquals(label, checked, list.isItemChecked(texts(list).indexOf(label)));
			choose(favorites.get(), label);
		}
		tap(favorites.get(), R.string.back);
		returnTo(configuration, favorites);
		tap(configuration.get(), R.string.back);
		assertEquals(ConfigurationScreen.FAVORITES_CHANGED, shadowOf(configuration.get()).getResultCode());
		// Cleared before returning, so loaded(1) counts only the reload the favourites change
		// causes.
		events.clear();
		returnTo(overview, configuration);
		loaded(1);
	}

	@Test
	public void favoritesChosenShowOnTheBarAndGoWhenUnmarked() {
		ActivityController<ConfigurationScreen> configuration = configuration();
		// The bar starts with no favourites.
		assertEquals("[]", favoritesBar().toString());
		toggleFavorites(configuration, false, "Living Room: Privacy", "Leaving");
		assertEquals("[Living Room: Privacy, Leaving]", favoritesBar().toString());

		overview.get().findViewById(R.id.menuButton).performClick();
		// The second round starts from the menu button again, because the first round's
		// configuration screen has finished.
		toggleFavorites(next(overview, ConfigurationScreen.class), true, "Living Room: Privacy", "Leaving");
		assertEquals("[]", favoritesBar().toString());
	}
}

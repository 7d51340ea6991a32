/*
 * Exercises DeviceSettingsDetails and the screens it opens. It reaches them either through the
 * configuration screen and device list or directly with room and device extras. Each row or footer
 * button is tapped, and its effect is checked on screen, in toasts, in RoomsStore and on the local
 * server or the cloud server. Tests that need data only the cloud holds first call cloudRooms,
 * which logs in through a CloudServer backed by the local server and loads the rooms. stopCloud
 * stops it after each test. The list and dialog helpers run the main looper after each tap, so
 * dialogs and started screens exist when the next step reads them.
 */
package com.selsalor.galterel.control.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selsalor.galterel.control.R;
import com.selsalor.galterel.control.ScreenFlowTestBase;
import com.selsalor.galterel.control.data.config.app.RoomsStore;
import com.selsalor.galterel.control.data.config.connection.ConnectionData;
import com.selsalor.galterel.control.data.connection.Connection;
import com.selsalor.galterel.control.data.dss.direct_1_17_0.DssService;
import com.selsalor.galterel.control.domain.LoginResult;
import com.selsalor.galterel.control.events.RoomsChangedEvent;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.CloudServer;

/**
 * DeviceSettingsDetails and the screens it opens, driven as a user would against the stand-ins.
 */
public class DeviceSettingsTest extends ScreenFlowTestBase {

	private static final String CEILING = "302ed89f43f00e40000012a1";

	/**
	 * Null unless cloudRooms ran in this test, which is why stopCloud checks it.
	 */
	private CloudServer cloud;

	@After
	public void stopCloud() {
		if (cloud != null) {
			cloud.stop();
		}
	}

	/** Logs in through the cloud stand-in and loads the rooms through its relay link. */
	private void cloudRooms() throws Exception {
		// The cloud server is built from its JSON stub and the local server, and started before
		// its URL is read.
		cloud = new CloudServer("stubs/server/cloud.json", server);
		cloud.start(0);
		ConnectionData data = new ConnectionData();
		data.setType(1);
		data.setCloudUrl(cloud.url());
		// The login has to succeed before the room update below can go through the cloud.
		assertEquals(LoginResult.LOGIN_RESULT_OK, login(data, "anna@example.com", "cloud-secret"));
		DssService.updateRooms(context());
		// The rooms are only usable after the update's event reports success.
		assertTrue(await(RoomsChangedEvent.class).isSuccess());
	}

	/** Opens the device's details as DeviceSettingsList does. */
	private ActivityController<DeviceSettingsDetails> details(int roomId, String name) {
		// Carries the same two extras the device list passes, so the screen opens as if a row
		// there had been tapped.
		return open(DeviceSettingsDetails.class, new Intent().putExtra(DeviceSettingsDetails.EXTRA_ROOM_ID, roomId)
				.putExtra(DeviceSettingsDetails.EXTRA_DEVICE_ID, device(name).get_id()));
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Taps the row that shows the view. */
	private static void tapRow(Activity activity, int id) {
		((View) activity.findViewById(id).getParent()).performClick();
		// Tapping the parent of the value view, the row holding it, then running the looper opens
		// the row's dialog or screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ListView list(Activity activity) {
		return (ListView) activity.findViewById(android.R.id.list);
	}

	/** The list's rows, comma separated; the checked one marked with *. */
	private static String rows(Activity activity) {
		ListView list = list(activity);
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			// For example "Bedroom, Kitchen, Living Room*" when Living Room is the checked row.
			rows.append(i > 0 ? ", " : "").append(list.getItemAtPosition(i)).append(list.isItemChecked(i) ? "*" : "");
		}
		return rows.toString();
	}

	/** Taps the list row that shows the text. */
	private static void choose(Activity activity, String row) {
		ListView list = list(activity);
		for (int i = 0; i < list.getCount(); i++) {
			// Items are compared with equals against the String, so only rows whose items equal it
			// can match.
			if (row.equals(list.getItemAtPosition(i))) {
				list.performItemClick(null, i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no row " + row + " in " + rows(activity));
	}

	/** Types the text into the open input dialog and confirms it; returns what the dialog showed. */
	private static String answer(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The input field is taken as the first child of the dialog's view.
		EditText input = (EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
		// Reading before setText gives what the dialog offered, such as the current name.
		String shown = input.getText().toString();
		input.setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shown;
	}

	@Test
	public void deviceFromTheConfigurationScreenIsRenamedAndTheListAndCallerFollow() {
		loadRooms();
		ActivityController<ConfigurationScreen> config = open(ConfigurationScreen.class, null);
		choose(config.get(), "Devices");
		ActivityController<DeviceSettingsList> list = next(config, DeviceSettingsList.class);
		choose(list.get(), "Living Room");
		// The list first shows the rooms; choosing one switches it to that room's devices.
		assertEquals("3. Living Room", text(list.get(), R.id.titleTextView));
		choose(list.get(), "Ceiling");
		final ActivityController<DeviceSettingsDetails> details = next(list, DeviceSettingsDetails.class);
		assertEquals(1, details.get().getIntent().getIntExtra("com.galterel.roomId", -1));
		assertEquals(device("Ceiling").get_id(), details.get().getIntent().getStringExtra("com.galterel.deviceNumber"));
		assertEquals("4. Ceiling", text(details.get(), R.id.titleTextView));
		assertEquals("Living Room", text(details.get(), R.id.roomName));

		tapRow(details.get(), R.id.deviceName);
		// The dialog offered the old name. The spaces typed around the new one are gone in the
		// title and on the server, so the name is trimmed before it is sent.
		assertEquals("Ceiling", answer(" Big light "));
		await(() -> text(details.get(), R.id.titleTextView).equals("4. Big light"));
		assertEquals("Big light", server.device(CEILING).optString("name"));
		assertEquals(details.get().getString(R.string.rename_success), ShadowToast.getTextOfLatestToast());

		tap(details.get(), R.string.back);
		returnTo(list, details);
		// The device list shows the new name when it is returned to.
		assertEquals("Big light, Colour lamp, Jalousie, Socket", rows(list.get()));
		tap(list.get(), R.string.back);
		// Back inside the list goes from a room's devices to the rooms; a second back leaves the
		// screen.
		assertEquals("2. Devices", text(list.get(), R.id.titleTextView));
		tap(list.get(), R.string.back);
		returnTo(config, list);
		// The configuration screen reports that rooms changed, as it does for a room rename.
		assertEquals(ConfigurationScreen.ROOMS_CHANGED, shadowOf(config.get()).getResultCode());
	}

	@Test
	public void valuePowerAndMeterReadingAreShownAndTheDeviceBlinks() {
		loadRooms();
		final ActivityController<DeviceSettingsDetails> ceiling = details(1, "Ceiling");
		// Value, consumption and meter reading load separately, so the test waits for all three.
		await(() -> !text(ceiling.get(), R.id.deviceValue).isEmpty() && !text(ceiling.get(), R.id.consumption).isEmpty()
				&& !text(ceiling.get(), R.id.meterReading).isEmpty());
		assertEquals("100%", text(ceiling.get(), R.id.deviceValue));
		assertEquals("60 W", text(ceiling.get(), R.id.consumption));
		assertEquals("5.40 kWh", text(ceiling.get(), R.id.meterReading));

		tap(ceiling.get(), R.string.blink_device);
		final String blinking = ceiling.get().getString(R.string.settings_device_details_blink_success);
		await(() -> blinking.equals(ShadowToast.getTextOfLatestToast()));
		// The blink request reached the device once.
		assertEquals(1, server.device(CEILING).optInt("blinks"));
		// The first screen is taken through its whole lifecycle before the second details screen
		// is opened.
		ceiling.pause().stop().destroy();

		// a shade's position
		final ActivityController<DeviceSettingsDetails> jalousie = details(1, "Jalousie");
		await(() -> !text(jalousie.get(), R.id.deviceValue).isEmpty());
		// For the shade the value shows the position.
		assertEquals("50%", text(jalousie.get(), R.id.deviceValue));
	}

	@Test
	public void deviceIsMovedToAnotherRoom() {
		loadRooms();
		ActivityController<DeviceSettingsDetails> details = details(1, "Ceiling");
		tapRow(details.get(), R.id.roomName);
		final ActivityController<DeviceSettingsAssignRoom> rooms = next(details, DeviceSettingsAssignRoom.class);
		// The device's current room is the checked row.
		assertEquals("Bedroom, Kitchen, Living Room*", rows(rooms.get()));
		choose(rooms.get(), "Kitchen");
		// The room screen finishes itself once a room is chosen.
		await(() -> rooms.get().isFinishing());
		returnTo(details, rooms);
		assertEquals("Kitchen", text(details.get(), R.id.roomName));
		assertEquals(2, server.device(CEILING).optInt("zone"));
		// The store moved the device too: it is found under Kitchen and no longer under Living
		// Room.
		assertEquals("Ceiling", RoomsStore.get_room_by_id(2).get_device_by_id(device("Ceiling").get_id()).get_name());
		assertNull(RoomsStore.get_room_by_id(1).get_device_by_id(device("Ceiling").get_id()));
	}

	@Test
	public void outputModeIsChanged() {
		loadRooms();
		ActivityController<DeviceSettingsDetails> details = details(1, "Ceiling");
		assertEquals("Dimmed", text(details.get(), R.id.outputMode));
		tapRow(details.get(), R.id.outputMode);
		final ActivityController<DeviceSettingsChangeOutputMode> modes = next(details, DeviceSettingsChangeOutputMode.class);
		// The current mode is the checked row.
		assertEquals("Disabled, Switched, Dimmed*", rows(modes.get()));
		choose(modes.get(), "Switched");
		await(() -> modes.get().isFinishing());
		returnTo(details, modes);
		assertEquals("Switched", text(details.get(), R.id.outputMode));
		assertEquals(16, server.device(CEILING).optInt("outputMode"));
	}

	@Test
	public void maxPowerIsSetAndCleared() throws Exception {
		cloudRooms();
		final ActivityController<DeviceSettingsDetails> details = details(1, "Ceiling");
		await(() -> text(details.get(), R.id.maxPower).equals("60 W"));

		tapRow(details.get(), R.id.maxPower);
		// The dialog offers the current 60, and the cloud stores the new value under the device's
		// MAX_POWER tag.
		assertEquals("60", answer("40"));
		await(() -> text(details.get(), R.id.maxPower).equals("40 W"));
		assertEquals("40", cloud.tags(CEILING).getJSONObject("MAX_POWER").getString("Value"));

		tapRow(details.get(), R.id.maxPower);
		// An empty answer removes the tag entirely, and the screen falls back to the placeholder.
		assertEquals("40", answer(""));
		await(() -> text(details.get(), R.id.maxPower).equals("- W"));
		assertFalse(cloud.tags(CEILING).has("MAX_POWER"));
	}

	@Test
	public void socketTypeIsSet() throws Exception {
		cloudRooms();
		final ActivityController<DeviceSettingsDetails> details = details(1, "Ceiling");
		await(() -> text(details.get(), R.id.socketType).equals("E27"));
		tapRow(details.get(), R.id.socketType);
		final ActivityController<DeviceSettingsChangeSocketType> types = next(details, DeviceSettingsChangeSocketType.class);
		// Checks that E27 is checked and sits between its neighbours without fixing the whole
		// list.
		assertTrue(rows(types.get()), rows(types.get()).contains(", E27*, G4,"));
		choose(types.get(), "GU10");
		await(() -> types.get().isFinishing());
		returnTo(details, types);
		await(() -> text(details.get(), R.id.socketType).equals("GU10"));
		assertEquals("GU10", cloud.tags(CEILING).getJSONObject("SOCKET_TYPE").getString("ValueShortName"));
	}

	@Test
	public void infoServiceAndSettingsPagesOpenTheirLinks() throws Exception {
		cloudRooms();
		final ActivityController<DeviceSettingsDetails> ceiling = details(1, "Ceiling");
		// The footer buttons are enabled only once the device's links have loaded.
		await(() -> ceiling.get().findViewById(R.id.four_button_footer_button_1).isEnabled()
				&& ceiling.get().findViewById(R.id.four_button_footer_button_2).isEnabled());
		tap(ceiling.get(), R.string.footer_device_info);
		Intent info = shadowOf(ceiling.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, info.getAction());
		// The link is the cloud URL, the page, then the device id.
		assertEquals(cloud.url() + "info/" + CEILING, info.getDataString());
		tap(ceiling.get(), R.string.footer_service_info);
		assertEquals(cloud.url() + "service/" + CEILING, shadowOf(ceiling.get()).getNextStartedActivity().getDataString());
		ceiling.pause().stop().destroy();

		// a vdc device's configuration page, signed in with the vdc token
		final ActivityController<DeviceSettingsDetails> coffee = details(2, "Coffee machine");
		// A vdc device has a three-button footer, whose third button opens its settings page.
		await(() -> coffee.get().findViewById(R.id.three_button_footer_button_3).isEnabled());
		tap(coffee.get(), R.string.footer_device_settings);
		Intent settings = shadowOf(coffee.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, settings.getAction());
		String token = Connection.getActiveConnectionData().getVdcToken();
		// The token the app holds is one the cloud issued for vdc pages, and it is passed in the
		// query.
		assertTrue(cloud.isVdcToken(token));
		assertEquals(cloud.url() + "config/4050300000011?dsuid=a1b2c3d4e5f60718293a4b5c6d7e8f9000&gtin=4050300000011&lang=en_US&token=" + token
				+ "&feed=&context=overview&AppName=HomeControl&deviceType=phone", settings.getDataString());
	}

	@Test
	public void scannedIlluminantIsCheckedAndItsDimmingCurveTransferred() throws Exception {
		cloudRooms();
		final ActivityController<DeviceSettingsDetails> details = details(1, "Ceiling");
		await(() -> details.get().findViewById(R.id.four_button_footer_button_4).isEnabled());
		tap(details.get(), R.string.footer_dimming_curve);
		// The dimming curve button starts a barcode scan for a result.
		IntentForResult scan = shadowOf(details.get()).getNextStartedActivityForResult();
		assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
		// the scanner covers the screen and hands its result back
		details.pause();
		shadowOf(details.get()).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "4008321000001"));
		details.resume();

		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		final TextView message = (TextView) dialog.findViewById(R.id.ean_message);
		// The dialog first checks the scanned code and shows its OK message once the check has
		// returned.
		await(() -> message.getText().toString().equals(details.get().getString(R.string.settings_deivce_details_illuminant_ok_message)));
		assertEquals(details.get().getString(R.string.settings_deivce_details_illuminant_ok_title), shadowOf(dialog).getTitle().toString());
		// The neutral button, shown after a successful check, starts the transfer.
		assertTrue(dialog.getButton(AlertDialog.BUTTON_NEUTRAL).isShown());
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		await(() -> message.getText().toString().equals(details.get().getString(R.string.settings_device_details_transfer_dimming_curve_success_message)));
		assertEquals(details.get().getString(R.string.settings_device_details_transfer_dimming_curve_success_title), shadowOf(dialog).getTitle().toString());
		// The cloud received the device's curve.
		assertEquals("12/3", cloud.transferredCurve(CEILING));
	}

	@Test
	public void vdcDeviceStatesAreListedOnTheirScreen() {
		loadRooms();
		final ActivityController<DeviceSettingsDetails> coffee = details(2, "Coffee machine");
		await(() -> text(coffee.get(), R.id.vdcStateValue).equals("Idle"));
		// For a vdc device the value row is labelled with the state's name.
		assertEquals("Operation", text(coffee.get(), R.id.deviceValueLabel));
		tapRow(coffee.get(), R.id.vdcStateValue);
		Activity states = next(coffee, DeviceSettingsVdcDeviceStates.class).get();
		ListView list = list(states);
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			// Rows are drawn afresh; each shows the state's name in text1 and its value in text2.
			View row = list.getAdapter().getView(i, null, list);
			rows.append(i > 0 ? ", " : "").append(((TextView) row.findViewById(android.R.id.text1)).getText())
					.append(": ").append(((TextView) row.findViewById(android.R.id.text2)).getText());
		}
		assertEquals("Operation: Idle, Water tank: Full", rows.toString());
	}
}

/*
 * Drives a room's device overview through Robolectric and works the control screen that each of
 * its rows opens. devices loads the rooms and opens the overview for a room id. page builds one
 * pager page. open finds a row by device name, clicks a view in it and opens the activity that
 * click started. Each control test then presses buttons or sends touches and waits until the
 * server's record for that device shows the effect.
 */
package com.selsalor.galterel.control.ui.overview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.selsalor.galterel.control.R;
import com.selsalor.galterel.control.dto.DsVdcAction;
import com.selsalor.galterel.control.events.RoomsChangedEvent;
import com.viewpagerindicator.IconPagerAdapter;

import org.junit.Test;

/**
 * A room's device pages and the control each of their rows opens, against the stand-in.
 */
public class DeviceScreensTest extends ScreenTestBase {

	/**
	 * The rooms are loaded before the screen is created because the overview takes its pages from
	 * the room id in the extra; id 99 in the first test shows what a room missing from the store
	 * gives.
	 */
	private DeviceOverview devices(int roomId) {
		loadRooms();
		return open(DeviceOverview.class, new Intent().putExtra("com.galterel.roomId", roomId)).get();
	}

	/** The page as the pager shows it. */
	private static ListView page(DeviceOverview devices, int index) {
		// instantiateItem with a throwaway FrameLayout builds the page from the adapter without
		// the pager having laid out or scrolled to it. The cast assumes every page is a ListView.
		return (ListView) ((ViewPager) devices.findViewById(R.id.viewPager)).getAdapter().instantiateItem(new FrameLayout(devices), index);
	}

	/** Taps the device's name (or icon) on the page and returns the control it opens. */
	private <T extends Activity> T open(DeviceOverview devices, int page, String device, int view, Class<T> control) {
		ListView list = page(devices, page);
		for (int i = 0; i < list.getCount(); i++) {
			// A null convertView makes the adapter draw each row afresh, so its text can be read
			// whether or not the row is on screen.
			View row = list.getAdapter().getView(i, null, list);
			// The first row whose name matches wins, so of two equally named devices on one page
			// only the first can be reached.
			if (device.contentEquals(((TextView) row.findViewById(R.id.deviceTextView)).getText())) {
				// view is the id clicked inside the row: deviceTextView for the name, configButton
				// for the icon that the colour lamp test uses.
				row.findViewById(view).performClick();
				return next(devices, control);
			}
		}
		// Failing here names the device and page instead of returning null into the caller.
		throw new AssertionError("no " + device + " on page " + page);
	}

	/**
	 * Checks the pages' order and contents, then that the page left on is handed back to the
	 * activity overview and used for the next visit.
	 */
	@Test
	public void devicePagesOfARoomInGroupOrderAndThePageHandedBack() {
		loadRooms();
		ActivityOverview overview = open(ActivityOverview.class, new Intent().putExtra("com.galterel.roomId", 1)).get();
		tap(overview, R.string.devices_title);
		// peek leaves the intent queued for next to take, and the same intent is needed later to
		// deliver the device screen's result back to the overview.
		Intent started = shadowOf(overview).peekNextStartedActivity();
		DeviceOverview devices = next(overview, DeviceOverview.class);

		ViewPager pager = (ViewPager) devices.findViewById(R.id.viewPager);
		StringBuilder pages = new StringBuilder();
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			// Each page is written as the resource entry name of its pager icon, a colon, then its
			// rows' device names.
			pages.append(i > 0 ? " | " : "").append(devices.getResources().getResourceEntryName(((IconPagerAdapter) pager.getAdapter()).getIconResId(i))).append(":");
			ListView list = page(devices, i);
			for (int row = 0; row < list.getCount(); row++) {
				pages.append(" ").append(((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.deviceTextView)).getText());
			}
		}
		// Room 1 has four pages, and Socket appears on both the third and the fourth. That is why
		// the socket test opens it on page 2 and on page 3.
		assertEquals("lightbulb: Ceiling Colour lamp | shade: Jalousie | as_configurebutton: Socket | circle_white_normal: Socket", pages.toString());

		// Back from the third page: the next visit opens it again
		pager.setCurrentItem(2);
		tap(devices, R.string.back);
		// Hands the device screen's result code and intent to the overview as the answer to the
		// intent it started, as the framework would on returning.
		shadowOf(overview).receiveResult(started, shadowOf(devices).getResultCode(), shadowOf(devices).getResultIntent());
		tap(overview, R.string.devices_title);
		// The default of -1 makes a missing extra fail rather than pass as 0.
		assertEquals(2, shadowOf(overview).getNextStartedActivity().getIntExtra("com.galterel.groupNumber", -1));

		// A room the store does not know: no pages and no name
		DeviceOverview unknown = devices(99);
		assertEquals(0, ((ViewPager) unknown.findViewById(R.id.viewPager)).getAdapter().getCount());
		assertEquals("", ((TextView) unknown.findViewById(R.id.currentRoomTextView)).getText().toString());
		// The update this screen started ends here, not against the next test's stand-in
		await(RoomsChangedEvent.class);
	}

	@Test
	public void generalDeviceShowsItsReadingsAndIsSwitchedAndDimmed() throws Exception {
		AdvancedButtonGeneralDevice ceiling = reconfigure(open(devices(1), 0, "Ceiling", R.id.deviceTextView, AdvancedButtonGeneralDevice.class));
		TextView power = (TextView) ceiling.findViewById(R.id.device_consumption);
		TextView meter = (TextView) ceiling.findViewById(R.id.device_metering);
		// Before a refresh there is no reading, and the consumption shows the placeholder.
		assertEquals("- W", power.getText().toString());
		tap(ceiling, R.string.refresh);
		// Both readings load separately; the test waits until both progress views are hidden
		// before reading either value.
		await(() -> ceiling.findViewById(R.id.device_consumption_progress).getVisibility() == View.GONE
			&& ceiling.findViewById(R.id.device_metering_progress).getVisibility() == View.GONE);
		assertEquals("60 W", power.getText().toString());
		assertEquals("5.40 kWh", meter.getText().toString());

		ceiling.findViewById(R.id.offButton).performClick();
		await(() -> !server.device(CEILING).optBoolean("on"));
		ceiling.findViewById(R.id.onButton).performClick();
		// On sets the value to 255, the starting point for the steps below.
		await(() -> server.device(CEILING).optInt("value") == 255);
		View minus = ceiling.findViewById(R.id.minusButton);
		touch(minus, MotionEvent.ACTION_DOWN, 0, 0);
		touch(minus, MotionEvent.ACTION_UP, 0, 0);
		// One down and up tap on minus lowers the value from 255 to 230, a step of 25.
		await(() -> server.device(CEILING).optInt("value") == 230);

		// A hold that the system cancels steps once and stops
		touch(minus, MotionEvent.ACTION_DOWN, 0, 0);
		touch(minus, MotionEvent.ACTION_CANCEL, 0, 0);
		// Advancing the main looper by two seconds gives a still-running repeat the chance to step
		// again.
		idleFor(2000);
		// 205 is one more step of 25 below 230, so the cancelled hold stepped only once.
		await(() -> server.device(CEILING).optInt("value") == 205);
		settle();
		// Exactly two requests: the tap and the cancelled hold. A repeating hold would have sent
		// more.
		assertEquals(2, count("/json/device/callScene sceneNumber=11&"));
	}

	@Test
	public void shadeIsMovedAndStopped() {
		AdvancedButtonShade jalousie = reconfigure(open(devices(1), 1, "Jalousie", R.id.deviceTextView, AdvancedButtonShade.class));
		jalousie.findViewById(R.id.fullUpButton).performClick();
		// Full up drives the shade's position to 65535.
		await(() -> server.device(JALOUSIE).optInt("position") == 65535);
		tap(jalousie, R.string.stop);
		// Stop sends exactly one request with this path.
		await(() -> count("/json/device/callScene sceneNumber=15&") == 1);
	}

	@Test
	public void colourIsSetOnTheLamp() {
		// The colour control is opened from the row's icon, not its name.
		AdvancedButtonColorPicker lamp = reconfigure(open(devices(1), 0, "Colour lamp", R.id.configButton, AdvancedButtonColorPicker.class));
		// Lets queued main-looper work run before the picker's width is read.
		idleFor(100);
		View picker = lamp.findViewById(R.id.picker);
		// Dragged on the ring to its left, where the wheel is cyan
		float centre = picker.getWidth() / 2f;
		// x is 20 dp converted to pixels, near the left edge of the ring; y is half the picker's
		// width.
		float left = 20 * lamp.getResources().getDisplayMetrics().density;
		touch(picker, MotionEvent.ACTION_DOWN, left, centre);
		touch(picker, MotionEvent.ACTION_MOVE, left, centre);
		touch(picker, MotionEvent.ACTION_UP, left, centre);
		// A hue of 180 is cyan in HSV; one degree of rounding is allowed.
		await(() -> Math.abs(server.device(COLOUR_LAMP).optDouble("hue") - 180) < 1);
	}

	@Test
	public void vdcActionIsExecuted() {
		DeviceOverview kitchen = devices(2);
		// The coffee machine is looked for on the last page, whose index is the page count minus
		// one.
		int last = ((ViewPager) kitchen.findViewById(R.id.viewPager)).getAdapter().getCount() - 1;
		VdcDeviceActionOverview coffee = open(kitchen, last, "Coffee machine", R.id.deviceTextView, VdcDeviceActionOverview.class);
		ListView actions = (ListView) coffee.findViewById(R.id.vdcActionList);
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < actions.getCount(); i++) {
			titles.append(((DsVdcAction) actions.getItemAtPosition(i)).getTitle()).append(";");
		}
		assertEquals("Brew coffee;Espresso;Rinse;", titles.toString());
		// Position 2 is the third action, Rinse, so the device's operation state becomes rinsing.
		actions.performItemClick(null, 2, 2);
		await(() -> server.device(COFFEE_MACHINE).optJSONObject("states").optString("operation").equals("rinsing"));
	}

	@Test
	public void switchIsTurnedOnOnTheActionPageAndToggledOnItsGroupPage() {
		DeviceOverview living = devices(1);
		VdcDeviceActionOverview actions = open(living, 3, "Socket", R.id.deviceTextView, VdcDeviceActionOverview.class);
		// On the action page the socket's on and off controls are visible.
		assertEquals(View.VISIBLE, actions.findViewById(R.id.onOffLayout).getVisibility());
		tap(actions, R.string.on);
		await(() -> server.device(SOCKET).optBoolean("on"));

		// The same socket's row on the third page opens a toggle screen instead of the action
		// list.
		DeviceToggleActionOverview toggle = open(living, 2, "Socket", R.id.deviceTextView, DeviceToggleActionOverview.class);
		ToggleButton button = (ToggleButton) toggle.findViewById(R.id.deviceToggleButton);
		// The toggle starts checked because the socket was switched on from the action page.
		await(() -> button.isChecked());
		button.performClick();
		await(() -> !server.device(SOCKET).optBoolean("on"));
		await(() -> !button.isChecked());
	}
}

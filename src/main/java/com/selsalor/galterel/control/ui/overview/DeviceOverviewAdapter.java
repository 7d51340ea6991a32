/*
 * Supplies the rows for one device-group page. Each row shows a device name and an icon button,
 * and a tap opens a detail screen chosen from the device's abilities and the page's group number.
 * The constructor filters the room's devices from RoomsStore once, so the row list stays fixed for
 * the adapter's lifetime. getView binds each row and its two click listeners, which both route
 * through advancedButtonClick or deviceClick. Every screen is started on the given activity with
 * DeviceOverview.REQEUST_CODE_ADVANCE_BUTTON, so its result reaches that activity's
 * onActivityResult.
 */
package com.selsalor.galterel.control.ui.overview;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsalor.galterel.control.R;
import com.selsalor.galterel.control.data.config.app.RoomsStore;
import com.selsalor.galterel.control.domain.OutputMode;
import com.selsalor.galterel.control.dto.DsDevice;
import com.selsalor.galterel.control.dto.DsRoom;
import com.selsalor.galterel.control.ui.helper.BitmapWorkerTask;
import com.google.common.collect.Lists;

import java.util.List;

final class DeviceOverviewAdapter extends BaseAdapter {

	private Activity activity;
	private final List<DsDevice> devices = Lists.newArrayList();
	private DsRoom room;
	private int roomId;
	/**
	 * Drives the filtering, the icon and the click routing. 9999 matches the extra group that
	 * DeviceOverview adds for devices passing isVdcDeviceWithFilledActionList or
	 * isJockerWithSupportedOutputModeDevice.
	 */
	private final int groupNumber;

	DeviceOverviewAdapter(Activity activity, int roomId, int groupNumber) {

		this.activity = activity;
		this.roomId = roomId;
		this.groupNumber = groupNumber;
		room = RoomsStore.get_room_by_id(roomId);
		for (DsDevice device : room.get_devices()) {
			// Keeps devices of this group whose output mode is not DISABLED. On the 9999 page, a
			// device also gets in by passing either check below, whatever its group or output
			// mode.
			if (device.get_groupNumber() == groupNumber && device.get_outputMode() != OutputMode.DISABLED) {
				devices.add(device);
			}
			if (groupNumber == 9999) {
				if (device.isVdcDeviceWithFilledActionList()) {
					devices.add(device);
				} else if (device.isJockerWithSupportedOutputModeDevice()) {
					devices.add(device);
				}
			}
		}
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		if (view == null) {
			// A recycled row is reused as given; a new row is inflated only when none is passed
			// in.
			view = LayoutInflater.from(activity).inflate(R.layout.overview_devices_item, parent, false);
		}
		final DsDevice device = devices.get(position);

		// Groups 1, 2 and 3 get fixed drawables and unknown groups get the generic configure
		// image, while the 9999 page loads each device's own image.
		if (groupNumber == 1) {
			((ImageView) view.findViewById(R.id.configButton)).setImageResource(R.drawable.lightbulb);
		} else if (groupNumber == 2) {
			((ImageView) view.findViewById(R.id.configButton)).setImageResource(R.drawable.shade);
		} else if (groupNumber == 3) {
			((ImageView) view.findViewById(R.id.configButton)).setImageResource(R.drawable.temp_active);
		} else if (groupNumber == 9999) {
			ImageView configButton = (ImageView) view.findViewById(R.id.configButton);
			// Loaded asynchronously from the device's image link, using the device's fallback icon
			// otherwise and sized to device_icon_size in both dimensions.
			BitmapWorkerTask.loadBitmap(device.get_imageHrLink(), configButton, device.getFallbackDeviceIcon(),
				activity.getResources().getInteger(R.integer.device_icon_size),
				activity.getResources().getInteger(R.integer.device_icon_size));
		} else {
			((ImageView) view.findViewById(R.id.configButton)).setImageResource(R.drawable.as_configurebutton);
		}
		ImageView configButton = (ImageView) view.findViewById(R.id.configButton);
		// Listeners are set again on every bind, replacing those left on a recycled row from
		// another position.
		configButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The icon always goes to advancedButtonClick, which may still fall back to
				// deviceClick.
				advancedButtonClick(devices.get(position), devices.get(position).get_name(), groupNumber);
			}
		});

		TextView deviceTV = (TextView) view.findViewById(R.id.deviceTextView);
		deviceTV.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Example: for a colorizable light on page 1, the name opens the toggle screen
				// through deviceClick, while the icon opens the colour picker. For a light that is
				// not colorizable, both reach AdvancedButtonGeneralDevice.
				if (groupNumber == 9999) {
					advancedButtonClick(devices.get(position), devices.get(position).get_name(), groupNumber);
				} else if (groupNumber == 2) {
					advancedButtonClick(devices.get(position), devices.get(position).get_name(), groupNumber);
				} else if (groupNumber == 1 && !device.is_colorizable()) {
					advancedButtonClick(devices.get(position), devices.get(position).get_name(), groupNumber);
				} else {
					deviceClick(device);
				}
			}
		});
		deviceTV.setText(devices.get(position).get_name());
		deviceTV.setTextColor(activity.getResources().getColorStateList(R.color.color_selector));

		return view;
	}

	@Override
	public int getCount() {
		return devices.size();
	}

	@Override
	public Object getItem(int position) {
		return devices.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the item id.
		return position;
	}

	private void advancedButtonClick(DsDevice device, String name, int groupNumber) {
		Intent myIntent;
		// Colorizable is checked first, so a colorizable device opens the colour picker from any
		// page. The literal extra keys have the same values as AdvancedButtonShade's EXTRA_
		// constants.
		if (device.is_colorizable()) {
			myIntent = new Intent(activity, AdvancedButtonColorPicker.class);

			myIntent.putExtra("com.galterel.roomId", roomId);
			myIntent.putExtra("com.galterel.currentName", name);
			myIntent.putExtra("com.galterel.typeName", activity.getString(R.string.devices_title));
			myIntent.putExtra("com.galterel.isDevice", true);
			myIntent.putExtra("com.galterel.deviceId", device.get_id());
		} else if (groupNumber == 2) {
			myIntent = new Intent(activity, AdvancedButtonShade.class);

			myIntent.putExtra(AdvancedButtonShade.EXTRA_ROOM_ID, roomId);
			myIntent.putExtra(AdvancedButtonShade.EXTRA_CURRENT_NAME, name);
			myIntent.putExtra(AdvancedButtonShade.EXTRA_TYPE_NAME, activity.getString(R.string.devices_title));
			// Device mode, so the shade screen sends its scenes to this device alone rather than
			// to the room.
			myIntent.putExtra(AdvancedButtonShade.EXTRA_IS_DEVICE, true);
			myIntent.putExtra(AdvancedButtonShade.EXTRA_DEVICE_ID, device.get_id());
		} else if (groupNumber == 9999) {
			myIntent = new Intent(activity, VdcDeviceActionOverview.class);

			myIntent.putExtra("com.galterel.roomId", roomId);
			myIntent.putExtra("com.galterel.currentName", name);
			myIntent.putExtra("com.galterel.typeName", activity.getString(R.string.devices_title));
			myIntent.putExtra("com.galterel.deviceId", device.get_id());
		} else if (groupNumber == 1) {
			myIntent = new Intent(activity, AdvancedButtonGeneralDevice.class);

			myIntent.putExtra("com.galterel.roomId", roomId);
			myIntent.putExtra("com.galterel.currentName", name);
			myIntent.putExtra("com.galterel.typeName", activity.getString(R.string.devices_title));
			myIntent.putExtra("com.galterel.deviceId", device.get_id());
		} else {
			// Groups other than 1, 2 and 9999, for example 3, fall back to the toggle screen and
			// return before the shared start call below.
			deviceClick(device);
			return;
		}
		// All detail screens share one request code, so DeviceOverview handles their results
		// alike.
		activity.startActivityForResult(myIntent, DeviceOverview.REQEUST_CODE_ADVANCE_BUTTON);
		activity.overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
	}

	private void deviceClick(DsDevice device) {
		// The toggle screen gets room, name, type label and device id, but no isDevice flag.
		Intent myIntent = new Intent(activity, DeviceToggleActionOverview.class);
		myIntent.putExtra("com.galterel.roomId", roomId);
		myIntent.putExtra("com.galterel.currentName", device.get_name());
		myIntent.putExtra("com.galterel.typeName", activity.getString(R.string.devices_title));
		myIntent.putExtra("com.galterel.deviceId", device.get_id());
		activity.startActivityForResult(myIntent, DeviceOverview.REQEUST_CODE_ADVANCE_BUTTON);
		activity.overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
	}
}

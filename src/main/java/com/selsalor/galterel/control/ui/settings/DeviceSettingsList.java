/*
 * The devices entry of ConfigurationScreen: first the rooms of RoomsStore, then the devices of the
 * room tapped; back from the devices shows the rooms again. A device opens DeviceSettingsDetails,
 * and its RESULT_OK (something changed) redraws the devices from RoomsStore, which that screen
 * keeps up to date, and makes this screen answer ConfigurationScreen.ROOMS_CHANGED, so that the
 * caller reloads its rooms. The titles count up to the "4. <name>" of DeviceSettingsDetails.
 */
package com.selsalor.galterel.control.ui.settings;

import android.content.Intent;

import com.selsalor.galterel.control.GAHelper;
import com.selsalor.galterel.control.R;
import com.selsalor.galterel.control.data.config.app.RoomsStore;
import com.selsalor.galterel.control.dto.DsDevice;
import com.selsalor.galterel.control.dto.DsRoom;
import com.google.common.collect.Lists;

import java.util.List;

public class DeviceSettingsList extends SettingsListActivity {

	private static final int REQUEST_CODE_DEVICE_DETAILS = 5210;

	/**
	 * The devices of room, in the order of the list.
	 */
	private final List<DsDevice> devices = Lists.newArrayList();

	@Override
	protected void onResume() {
		super.onResume();
		GAHelper.sendScreenViewEvent("Settings Devices");
	}

	@Override
	protected String getRoomsTitle() {
		return "2. " + getString(R.string.devices_title);
	}

	@Override
	protected void roomClicked(DsRoom room) {
		showDevices(room);
	}

	@Override
	protected void entryClicked(int position) {
		openDevice(devices.get(position));
	}

	private void showDevices(DsRoom newRoom) {
		devices.clear();
		devices.addAll(newRoom.get_devices());
		List<String> names = Lists.newArrayList();
		for (DsDevice device : devices) {
			names.add(device.get_name());
		}
		showEntries(newRoom, names);
	}

	private void openDevice(DsDevice device) {
		Intent intent = new Intent(this, DeviceSettingsDetails.class);
		intent.putExtra(DeviceSettingsDetails.EXTRA_ROOM_ID, room.get_id());
		intent.putExtra(DeviceSettingsDetails.EXTRA_DEVICE_ID, device.get_id());
		startActivityForResult(intent, REQUEST_CODE_DEVICE_DETAILS);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_DEVICE_DETAILS && resultCode == RESULT_OK) {
			setResult(ConfigurationScreen.ROOMS_CHANGED);
			// The device may have been renamed or moved to another room; the room is looked up
			// again, since a reload of the rooms replaces it.
			DsRoom current = room == null ? null : RoomsStore.get_room_by_id(room.get_id());
			if (current == null) {
				showRooms();
			} else {
				showDevices(current);
			}
		}
	}
}

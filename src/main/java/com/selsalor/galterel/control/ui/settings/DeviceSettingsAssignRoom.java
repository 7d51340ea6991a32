/*
 * Moves one device of DeviceSettingsDetails to another room. The rooms of RoomsStore are listed
 * with the device's current room checked; choosing another one asks the server to move the device,
 * and a successful DeviceReasignedEvent finishes with RESULT_OK and the new room id, with which
 * DeviceSettingsDetails moves the device in RoomsStore. A failure shows a toast and stays.
 */
package com.selsalor.galterel.control.ui.settings;

import android.content.Intent;

import com.selsalor.galterel.control.R;
import com.selsalor.galterel.control.data.config.app.RoomsStore;
import com.selsalor.galterel.control.data.dss.direct_1_17_0.DssService;
import com.selsalor.galterel.control.dto.DsDevice;
import com.selsalor.galterel.control.dto.DsRoom;
import com.selsalor.galterel.control.events.DeviceReasignedEvent;
import com.google.common.collect.Lists;
import com.google.common.eventbus.Subscribe;

import java.util.List;

public class DeviceSettingsAssignRoom extends DeviceSettingsPicker {

	/**
	 * The rooms in the order of the list rows.
	 */
	private final List<DsRoom> rooms = Lists.newArrayList();

	public DeviceSettingsAssignRoom() {
		super("Settings Devices Assign Room", R.string.label_room, R.string.settings_device_assign_room_fail);
	}

	@Subscribe
	public void onEvent(DeviceReasignedEvent event) {
		Intent result = new Intent();
		result.putExtra(DeviceSettingsDetails.EXTRA_ROOM_ID, event.getNewRoomId());
		answered(event, result);
	}

	@Override
	protected List<String> loadChoices(DsDevice device) {
		rooms.addAll(RoomsStore.get_roomsSorted());
		List<String> names = Lists.newArrayList();
		for (DsRoom room : rooms) {
			names.add(room.get_name());
		}
		return names;
	}

	@Override
	protected int getCurrentPosition() {
		for (int i = 0; i < rooms.size(); i++) {
			if (rooms.get(i).get_id() == roomId) {
				return i;
			}
		}
		return -1;
	}

	@Override
	protected void choose(int position) {
		startRequest();
		DssService.assignDeviceToZone(getApplicationContext(), getDevice(), rooms.get(position).get_id());
	}
}

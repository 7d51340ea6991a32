/*
 * The devices entry of ConfigurationScreen: first the rooms of RoomsStore, then the devices of the
 * room tapped; back from the devices shows the rooms again. A device opens DeviceSettingsDetails,
 * and its RESULT_OK (something changed) redraws the devices from RoomsStore, which that screen
 * keeps up to date, and makes this screen answer ConfigurationScreen.ROOMS_CHANGED, so that the
 * caller reloads its rooms. The titles count up to the "4. <name>" of DeviceSettingsDetails.
 */
package com.selsalor.galterel.control.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selsalor.galterel.control.GAHelper;
import com.selsalor.galterel.control.R;
import com.selsalor.galterel.control.data.config.app.RoomsStore;
import com.selsalor.galterel.control.dto.DsDevice;
import com.selsalor.galterel.control.dto.DsRoom;
import com.selsalor.galterel.control.ui.ConnectivityMonitoringFragmentActivity;
import com.google.common.collect.Lists;

import java.util.List;

public class DeviceSettingsList extends ConnectivityMonitoringFragmentActivity {

	private static final int REQUEST_CODE_DEVICE_DETAILS = 5210;

	/**
	 * What the list shows, in the order of names: the rooms, or the devices of room.
	 */
	private final List<DsRoom> rooms = Lists.newArrayList();
	private final List<DsDevice> devices = Lists.newArrayList();
	private final List<String> names = Lists.newArrayList();
	private ArrayAdapter<String> adapter;

	private TextView titleView;

	/**
	 * The room whose devices are shown; null while the rooms are shown.
	 */
	private DsRoom room;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_list);

		titleView = (TextView) findViewById(R.id.titleTextView);
		ListView list = (ListView) findViewById(android.R.id.list);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (room == null) {
					showDevices(rooms.get(position));
				} else {
					openDevice(devices.get(position));
				}
			}
		});
		showRooms();
	}

	@Override
	protected void onResume() {
		super.onResume();
		GAHelper.sendScreenViewEvent("Settings Devices");
	}

	private void showRooms() {
		room = null;
		rooms.clear();
		rooms.addAll(RoomsStore.get_roomsSorted());
		names.clear();
		for (DsRoom r : rooms) {
			names.add(r.get_name());
		}
		adapter.notifyDataSetChanged();
		titleView.setText("2. " + getString(R.string.devices_title));
	}

	private void showDevices(DsRoom newRoom) {
		room = newRoom;
		devices.clear();
		devices.addAll(room.get_devices());
		names.clear();
		for (DsDevice device : devices) {
			names.add(device.get_name());
		}
		adapter.notifyDataSetChanged();
		titleView.setText("3. " + room.get_name());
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

	@Override
	public void onBackPressed() {
		// Back from the devices goes to the rooms first.
		if (room != null) {
			showRooms();
		} else {
			super.onBackPressed();
		}
	}

	public void goBackClick(View v) {
		onBackPressed();
	}
}

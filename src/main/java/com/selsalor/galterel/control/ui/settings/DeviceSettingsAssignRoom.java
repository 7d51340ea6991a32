/*
 * Moves one device of DeviceSettingsDetails to another room. The rooms of RoomsStore are listed
 * with the device's current room checked; choosing another one asks the server to move the device,
 * and a successful DeviceReasignedEvent finishes with RESULT_OK and the new room id, with which
 * DeviceSettingsDetails moves the device in RoomsStore. A failure shows a toast and stays.
 */
package com.selsalor.galterel.control.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selsalor.galterel.control.App;
import com.selsalor.galterel.control.GAHelper;
import com.selsalor.galterel.control.R;
import com.selsalor.galterel.control.data.config.app.RoomsStore;
import com.selsalor.galterel.control.data.dss.direct_1_17_0.DssService;
import com.selsalor.galterel.control.dto.DsDevice;
import com.selsalor.galterel.control.dto.DsRoom;
import com.selsalor.galterel.control.events.DeviceReasignedEvent;
import com.selsalor.galterel.control.ui.ConnectivityMonitoringFragmentActivity;
import com.google.common.collect.Lists;
import com.google.common.eventbus.Subscribe;

import java.util.List;

public class DeviceSettingsAssignRoom extends ConnectivityMonitoringFragmentActivity {

	private static final String EXTRA_DEVICE_ID = "com.galterel.deviceId";
	private static final String EXTRA_ROOM_NUMBER = "com.galterel.roomNumber";

	private static final String TAG = DeviceSettingsAssignRoom.class.getSimpleName();

	private String deviceId;
	private int roomId;

	/**
	 * The rooms in the order of the list rows.
	 */
	private final List<DsRoom> rooms = Lists.newArrayList();
	private ListView roomList;

	/**
	 * Set while a move is under way, so that only its answer is taken; the list is disabled
	 * meanwhile.
	 */
	private boolean moving;

	@Subscribe
	public void onEvent(DeviceReasignedEvent event) {
		if (!moving) return;
		moving = false;
		if (event.isSuccess()) {
			Intent result = new Intent();
			result.putExtra(DeviceSettingsDetails.EXTRA_ROOM_ID, event.getNewRoomId());
			setResult(RESULT_OK, result);
			finish();
		} else {
			Toast.makeText(getApplicationContext(), getString(R.string.settings_device_assign_room_fail), Toast.LENGTH_SHORT).show();
			roomList.setEnabled(true);
			markCurrentRoom();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_list);

		deviceId = getIntent().getExtras().getString(EXTRA_DEVICE_ID);
		roomId = getIntent().getExtras().getInt(EXTRA_ROOM_NUMBER);
		if (getDevice() == null) {
			Log.w(TAG, "Unknown device " + deviceId + " in room " + roomId);
			finish();
			return;
		}

		((TextView) findViewById(R.id.titleTextView)).setText(R.string.label_room);

		rooms.addAll(RoomsStore.get_roomsSorted());
		List<String> names = Lists.newArrayList();
		for (DsRoom room : rooms) {
			names.add(room.get_name());
		}
		roomList = (ListView) findViewById(android.R.id.list);
		roomList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		roomList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, names));
		roomList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				int newRoomId = rooms.get(position).get_id();
				if (newRoomId == roomId) {
					// The device is there already.
					finish();
					return;
				}
				moving = true;
				roomList.setEnabled(false);
				DssService.assignDeviceToZone(getApplicationContext(), getDevice(), newRoomId);
			}
		});
		markCurrentRoom();
	}

	@Override
	protected void onResume() {
		super.onResume();
		App.eventBus.register(this);
		GAHelper.sendScreenViewEvent("Settings Devices Assign Room");
	}

	@Override
	protected void onPause() {
		super.onPause();
		App.eventBus.unregister(this);
	}

	/**
	 * Null when the room or the device is no longer known.
	 */
	private DsDevice getDevice() {
		DsRoom room = RoomsStore.get_room_by_id(roomId);
		return room == null ? null : room.get_device_by_id(deviceId);
	}

	private void markCurrentRoom() {
		for (int i = 0; i < rooms.size(); i++) {
			if (rooms.get(i).get_id() == roomId) {
				roomList.setItemChecked(i, true);
			}
		}
	}

	public void goBackClick(View v) {
		onBackPressed();
	}
}

/*
 * Sets the socket type tag of one device of DeviceSettingsDetails in the cloud. The socket types
 * are listed by their cloud names with the current one, if known, checked; choosing another one
 * writes the tag, and a successful SetTagSocketTypeEvent finishes with RESULT_OK, on which
 * DeviceSettingsDetails fetches the tags again. A failure shows a toast and stays.
 */
package com.selsalor.galterel.control.ui.settings;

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
import com.selsalor.galterel.control.data.tagging.cloud_1_0.TaggingService;
import com.selsalor.galterel.control.data.tagging.cloud_1_0.json.TaggingMappings;
import com.selsalor.galterel.control.domain.SocketType;
import com.selsalor.galterel.control.dto.DsDevice;
import com.selsalor.galterel.control.dto.DsRoom;
import com.selsalor.galterel.control.events.SetTagSocketTypeEvent;
import com.selsalor.galterel.control.ui.ConnectivityMonitoringFragmentActivity;
import com.google.common.collect.Lists;
import com.google.common.eventbus.Subscribe;

import java.util.List;

public class DeviceSettingsChangeSocketType extends ConnectivityMonitoringFragmentActivity {

	private static final String EXTRA_DEVICE_ID = "com.galterel.deviceId";
	private static final String EXTRA_ROOM_NUMBER = "com.galterel.roomNumber";
	private static final String EXTRA_SOCKET_TYPE = "com.galterel.socketType";

	private static final String TAG = DeviceSettingsChangeSocketType.class.getSimpleName();

	private String deviceId;
	private int roomId;

	/**
	 * Null when the device has no socket type tag, or one of an unknown type.
	 */
	private SocketType socketType;

	private final SocketType[] socketTypes = SocketType.values();
	private ListView socketTypeList;

	/**
	 * Set while the tag is being written, so that only its answer is taken; the list is disabled
	 * meanwhile.
	 */
	private boolean saving;

	@Subscribe
	public void onEvent(SetTagSocketTypeEvent event) {
		if (!saving) return;
		saving = false;
		if (event.isSuccess()) {
			setResult(RESULT_OK);
			finish();
		} else {
			Toast.makeText(getApplicationContext(), getString(R.string.settings_device_change_socket_type_fail), Toast.LENGTH_SHORT).show();
			socketTypeList.setEnabled(true);
			markCurrentSocketType();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_list);

		deviceId = getIntent().getExtras().getString(EXTRA_DEVICE_ID);
		roomId = getIntent().getExtras().getInt(EXTRA_ROOM_NUMBER);
		socketType = (SocketType) getIntent().getSerializableExtra(EXTRA_SOCKET_TYPE);
		if (getDevice() == null) {
			Log.w(TAG, "Unknown device " + deviceId + " in room " + roomId);
			finish();
			return;
		}

		((TextView) findViewById(R.id.titleTextView)).setText(R.string.label_socket_type);

		List<String> names = Lists.newArrayList();
		for (SocketType type : socketTypes) {
			names.add(TaggingMappings.SOCKET_TYPES.get(type));
		}
		socketTypeList = (ListView) findViewById(android.R.id.list);
		socketTypeList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		socketTypeList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, names));
		socketTypeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (socketTypes[position] == socketType) {
					// Nothing to change.
					finish();
					return;
				}
				saving = true;
				socketTypeList.setEnabled(false);
				TaggingService.setTagSocketType(socketTypes[position], getDevice());
			}
		});
		markCurrentSocketType();
	}

	@Override
	protected void onResume() {
		super.onResume();
		App.eventBus.register(this);
		GAHelper.sendScreenViewEvent("Settings Devices Socket Type");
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

	private void markCurrentSocketType() {
		if (socketType == null) {
			socketTypeList.clearChoices();
		} else {
			socketTypeList.setItemChecked(socketType.ordinal(), true);
		}
	}

	public void goBackClick(View v) {
		onBackPressed();
	}
}

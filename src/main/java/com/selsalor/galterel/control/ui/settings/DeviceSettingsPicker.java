/*
 * The pickers of DeviceSettingsDetails (room, output mode, socket type): one device, named by the
 * extras, and a single-choice list over settings_list.xml with the current choice checked.
 * Choosing the current one again finishes; choosing another one starts the subclass's request and
 * disables the list until its answer event: success finishes with RESULT_OK, a failure shows a
 * toast and stays with the current choice checked again.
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
import com.selsalor.galterel.control.dto.DsDevice;
import com.selsalor.galterel.control.dto.DsRoom;
import com.selsalor.galterel.control.events.BaseEvent;
import com.selsalor.galterel.control.ui.ConnectivityMonitoringFragmentActivity;

import java.util.List;

public abstract class DeviceSettingsPicker extends ConnectivityMonitoringFragmentActivity {

	private static final String EXTRA_DEVICE_ID = "com.galterel.deviceId";
	private static final String EXTRA_ROOM_NUMBER = "com.galterel.roomNumber";

	private final String screenName;
	private final int titleRes;
	private final int failRes;

	private String deviceId;
	protected int roomId;

	private ListView list;

	/**
	 * Set while a request is under way, so that only its answer is taken; the list is disabled
	 * meanwhile.
	 */
	private boolean waiting;

	/**
	 * @param screenName
	 *            the screen name sent to GAHelper.
	 * @param titleRes
	 *            the title above the list.
	 * @param failRes
	 *            the toast of a failed request.
	 */
	protected DeviceSettingsPicker(String screenName, int titleRes, int failRes) {
		this.screenName = screenName;
		this.titleRes = titleRes;
		this.failRes = failRes;
	}

	/**
	 * Fills the choices for device and returns their names in the order of the list rows.
	 */
	protected abstract List<String> loadChoices(DsDevice device);

	/**
	 * The row of the current choice; -1 when none is known.
	 */
	protected abstract int getCurrentPosition();

	/**
	 * Handles another choice than the current one, mostly by startRequest() and the request.
	 */
	protected abstract void choose(int position);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_list);

		deviceId = getIntent().getExtras().getString(EXTRA_DEVICE_ID);
		roomId = getIntent().getExtras().getInt(EXTRA_ROOM_NUMBER);
		DsDevice device = getDevice();
		if (device == null) {
			// The log tag is the simple name of the picker, as a TAG constant of its own would be.
			Log.w(getClass().getSimpleName(), "Unknown device " + deviceId + " in room " + roomId);
			finish();
			return;
		}

		((TextView) findViewById(R.id.titleTextView)).setText(titleRes);

		List<String> names = loadChoices(device);
		list = (ListView) findViewById(android.R.id.list);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position == getCurrentPosition()) {
					// Nothing to change.
					finish();
					return;
				}
				choose(position);
			}
		});
		markCurrent();
	}

	@Override
	protected void onResume() {
		super.onResume();
		App.eventBus.register(this);
		GAHelper.sendScreenViewEvent(screenName);
	}

	@Override
	protected void onPause() {
		super.onPause();
		App.eventBus.unregister(this);
	}

	/**
	 * Null when the room or the device is no longer known.
	 */
	protected DsDevice getDevice() {
		DsRoom room = RoomsStore.get_room_by_id(roomId);
		return room == null ? null : room.get_device_by_id(deviceId);
	}

	protected void markCurrent() {
		int current = getCurrentPosition();
		if (current >= 0) {
			list.setItemChecked(current, true);
		} else {
			list.clearChoices();
		}
	}

	/**
	 * Disables the list until the answer of the request that the caller sends next.
	 */
	protected void startRequest() {
		waiting = true;
		list.setEnabled(false);
	}

	/**
	 * Takes the answer event of the request under way (others are ignored): success finishes with
	 * RESULT_OK and result (may be null), a failure shows the toast and enables the list again.
	 */
	protected void answered(BaseEvent event, Intent result) {
		if (!waiting) return;
		waiting = false;
		if (event.isSuccess()) {
			setResult(RESULT_OK, result);
			finish();
		} else {
			Toast.makeText(getApplicationContext(), getString(failRes), Toast.LENGTH_SHORT).show();
			list.setEnabled(true);
			markCurrent();
		}
	}

	public void goBackClick(View v) {
		onBackPressed();
	}
}

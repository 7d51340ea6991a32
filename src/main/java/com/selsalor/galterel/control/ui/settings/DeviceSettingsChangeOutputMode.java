/*
 * Changes the output mode of one device of DeviceSettingsDetails. The device's available modes are
 * listed with the current one checked; choosing another one first shows the warning the device
 * asks for, if any, as a dialog to confirm, then sets the mode on the server. A successful
 * OutputModeChangedEvent finishes with RESULT_OK and the new mode; a failure shows a toast and
 * stays.
 */
package com.selsalor.galterel.control.ui.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import com.selsalor.galterel.control.data.dss.direct_1_17_0.json.DssMappings;
import com.selsalor.galterel.control.domain.OutputMode;
import com.selsalor.galterel.control.dto.DsDevice;
import com.selsalor.galterel.control.dto.DsRoom;
import com.selsalor.galterel.control.events.OutputModeChangedEvent;
import com.selsalor.galterel.control.ui.ConnectivityMonitoringFragmentActivity;
import com.google.common.collect.Lists;
import com.google.common.eventbus.Subscribe;

import java.util.List;

public class DeviceSettingsChangeOutputMode extends ConnectivityMonitoringFragmentActivity {

	private static final String EXTRA_DEVICE_ID = "com.galterel.deviceId";
	private static final String EXTRA_ROOM_NUMBER = "com.galterel.roomNumber";
	private static final String EXTRA_OUTPUT_MODE = "com.galterel.outputMode";

	private static final String TAG = DeviceSettingsChangeOutputMode.class.getSimpleName();

	private String deviceId;
	private int roomId;

	/**
	 * The modes in the order of the list rows, and their names.
	 */
	private final List<OutputMode> modes = Lists.newArrayList();
	private final List<String> names = Lists.newArrayList();
	private ListView modeList;

	/**
	 * Set while a change is under way, so that only its answer is taken; the list is disabled
	 * meanwhile.
	 */
	private boolean changing;

	@Subscribe
	public void onEvent(OutputModeChangedEvent event) {
		if (!changing) return;
		changing = false;
		if (event.isSuccess()) {
			Intent result = new Intent();
			result.putExtra(EXTRA_OUTPUT_MODE, event.getNewOutputMode());
			setResult(RESULT_OK, result);
			finish();
		} else {
			Toast.makeText(getApplicationContext(), getString(R.string.settings_device_change_output_mode_fail), Toast.LENGTH_SHORT).show();
			modeList.setEnabled(true);
			markCurrentMode();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_list);

		deviceId = getIntent().getExtras().getString(EXTRA_DEVICE_ID);
		roomId = getIntent().getExtras().getInt(EXTRA_ROOM_NUMBER);
		DsDevice device = getDevice();
		if (device == null) {
			Log.w(TAG, "Unknown device " + deviceId + " in room " + roomId);
			finish();
			return;
		}

		((TextView) findViewById(R.id.titleTextView)).setText(R.string.label_output_mode);

		// Null when the device's gtin offers no choice.
		if (device.getAvailableOutputModes() != null) {
			modes.addAll(device.getAvailableOutputModes());
		}
		for (OutputMode mode : modes) {
			// The two gtins whose dimmed mode is trailing edge are labelled as DeviceSettingsDetails
			// labels them.
			if (mode == OutputMode.DIMMABLE && ("7640156792768".equals(device.get_gtin()) || "7640156792775".equals(device.get_gtin()))) {
				names.add(getString(R.string.output_mode_dimmed_trailing_edge));
			} else {
				names.add(getString(DssMappings.OUTPUT_MODES_TO_NAME_RES.get(mode)));
			}
		}
		modeList = (ListView) findViewById(android.R.id.list);
		modeList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		modeList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, names));
		modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				chooseMode(position);
			}
		});
		markCurrentMode();
	}

	@Override
	protected void onResume() {
		super.onResume();
		App.eventBus.register(this);
		GAHelper.sendScreenViewEvent("Settings Devices Output Mode");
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

	private void markCurrentMode() {
		int current = modes.indexOf(getDevice().get_outputMode());
		if (current >= 0) {
			modeList.setItemChecked(current, true);
		} else {
			modeList.clearChoices();
		}
	}

	/**
	 * Sets the mode at once, or after the user confirmed the device's warning for it; a declined
	 * warning checks the current mode again.
	 */
	private void chooseMode(int position) {
		final OutputMode mode = modes.get(position);
		final DsDevice device = getDevice();
		if (mode == device.get_outputMode()) {
			// Nothing to change.
			finish();
			return;
		}

		String warning = device.shouldShowOutputModeChangeWarning(this, mode);
		if (warning == null) {
			setOutputMode(device, mode);
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(names.get(position));
		builder.setMessage(warning);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setOutputMode(device, mode);
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				markCurrentMode();
			}
		});
		builder.show();
	}

	private void setOutputMode(DsDevice device, OutputMode mode) {
		changing = true;
		modeList.setEnabled(false);
		DssService.setDeviceOutputMode(device, mode);
	}

	public void goBackClick(View v) {
		onBackPressed();
	}
}

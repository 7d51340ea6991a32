/*
 * Shows one device with a single toggle that switches it on or off by its cached state. It is the
 * control DeviceOverviewAdapter opens for groups without a dedicated screen and for the name of a
 * colour lamp. The toggle shows the device's state from RoomsStore; it is redrawn when a device
 * state or the rooms change, and onResume asks for fresh rooms, as the device controls do.
 */
package com.selsalor.galterel.control.ui.overview;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.selsalor.galterel.control.App;
import com.selsalor.galterel.control.GAHelper;
import com.selsalor.galterel.control.R;
import com.selsalor.galterel.control.data.config.app.RoomsStore;
import com.selsalor.galterel.control.data.dss.direct_1_17_0.DssService;
import com.selsalor.galterel.control.dto.DsDevice;
import com.selsalor.galterel.control.dto.DsRoom;
import com.selsalor.galterel.control.events.DeviceStateChangedEvent;
import com.selsalor.galterel.control.events.RoomsChangedEvent;
import com.selsalor.galterel.control.ui.ConnectivityMonitoringFragmentActivity;
import com.google.common.eventbus.Subscribe;

public class DeviceToggleActionOverview extends ConnectivityMonitoringFragmentActivity {

	private static final String EXTRA_ROOM_ID = "com.galterel.roomId";
	private static final String EXTRA_CURRENT_NAME = "com.galterel.currentName";
	private static final String EXTRA_TYPE_NAME = "com.galterel.typeName";
	private static final String EXTRA_DEVICE_ID = "com.galterel.deviceId";

	private int roomId;

	private String deviceId;

	private ToggleButton toggleButton;

	@Subscribe
	public void onEvent(DeviceStateChangedEvent event) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				markToggle();
			}
		});
	}

	/**
	 * A room update replaces the device objects and their states.
	 */
	@Subscribe
	public void onEvent(RoomsChangedEvent event) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				markToggle();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		App.eventBus.register(this);
		markToggle();
		DssService.updateRooms(getApplicationContext());

		GAHelper.sendScreenViewEvent("Overview Device Toggle");
	}

	@Override
	protected void onPause() {
		super.onPause();
		App.eventBus.unregister(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.overview_device_toggle);

		roomId = getIntent().getExtras().getInt(EXTRA_ROOM_ID);
		deviceId = getIntent().getExtras().getString(EXTRA_DEVICE_ID);

		TextView tv = (TextView) findViewById(R.id.currentTextView);
		tv.setText(getIntent().getExtras().getString(EXTRA_CURRENT_NAME));
		tv = (TextView) findViewById(R.id.TitleTextView);
		tv.setText(getIntent().getExtras().getString(EXTRA_TYPE_NAME));

		toggleButton = (ToggleButton) findViewById(R.id.deviceToggleButton);
		markToggle();
	}

	/**
	 * Null when the room or the device is no longer known.
	 */
	private DsDevice getDevice() {
		DsRoom room = RoomsStore.get_room_by_id(roomId);
		return room == null ? null : room.get_device_by_id(deviceId);
	}

	/**
	 * Turns the device off when it is on and on otherwise. The toggle goes back to the known state
	 * until the DeviceStateChangedEvent of the call redraws it.
	 */
	public void toggleClick(View view) {
		DsDevice device = getDevice();
		if (device != null) {
			if (device.is_on()) {
				DssService.turnOffDevice(getApplicationContext(), roomId, device);
			} else {
				DssService.turnOnDevice(getApplicationContext(), roomId, device);
			}
		}
		markToggle();
	}

	private void markToggle() {
		DsDevice device = getDevice();
		toggleButton.setEnabled(device != null);
		toggleButton.setChecked(device != null && device.is_on());
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
	}

	public void goBackClick(View view) {
		onBackPressed();
	}
}

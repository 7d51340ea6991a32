/*
 * Shows one device with a single toggle that switches it on or off by its cached state. It is the
 * control DeviceOverviewAdapter opens for groups without a dedicated screen and for the name of a
 * colour lamp. The toggle shows the device's state from RoomsStore; it is redrawn when a device
 * state or the rooms change, and onResume asks for fresh rooms, as the device controls do.
 */
package com.selsalor.galterel.control.ui.overview;

import android.os.Bundle;
import android.view.View;
import android.widget.ToggleButton;

import com.selsalor.galterel.control.App;
import com.selsalor.galterel.control.GAHelper;
import com.selsalor.galterel.control.R;
import com.selsalor.galterel.control.data.dss.direct_1_17_0.DssService;
import com.selsalor.galterel.control.dto.DsDevice;
import com.selsalor.galterel.control.events.DeviceStateChangedEvent;
import com.selsalor.galterel.control.events.RoomsChangedEvent;
import com.google.common.eventbus.Subscribe;

public class DeviceToggleActionOverview extends DeviceActionOverview {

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
		setContentViewWithHeader(R.layout.overview_device_toggle);

		toggleButton = (ToggleButton) findViewById(R.id.deviceToggleButton);
		markToggle();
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
}

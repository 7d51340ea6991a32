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

import com.selsalor.galterel.control.R;
import com.selsalor.galterel.control.data.dss.direct_1_17_0.DssService;
import com.selsalor.galterel.control.data.dss.direct_1_17_0.json.DssMappings;
import com.selsalor.galterel.control.data.dss.direct_1_17_0.json.JSONConstants;
import com.selsalor.galterel.control.domain.OutputMode;
import com.selsalor.galterel.control.dto.DsDevice;
import com.selsalor.galterel.control.events.OutputModeChangedEvent;
import com.google.common.collect.Lists;
import com.google.common.eventbus.Subscribe;

import java.util.List;

public class DeviceSettingsChangeOutputMode extends DeviceSettingsPicker {

	private static final String EXTRA_OUTPUT_MODE = "com.galterel.outputMode";

	/**
	 * The modes in the order of the list rows, and their names.
	 */
	private final List<OutputMode> modes = Lists.newArrayList();
	private final List<String> names = Lists.newArrayList();

	public DeviceSettingsChangeOutputMode() {
		super("Settings Devices Output Mode", R.string.label_output_mode, R.string.settings_device_change_output_mode_fail);
	}

	@Subscribe
	public void onEvent(OutputModeChangedEvent event) {
		Intent result = new Intent();
		result.putExtra(EXTRA_OUTPUT_MODE, event.getNewOutputMode());
		answered(event, result);
	}

	@Override
	protected List<String> loadChoices(DsDevice device) {
		// Null when the device's gtin offers no choice.
		if (device.getAvailableOutputModes() != null) {
			modes.addAll(device.getAvailableOutputModes());
		}
		for (OutputMode mode : modes) {
			// The two gtins whose dimmed mode is trailing edge are labelled as DeviceSettingsDetails
			// labels them.
			if (mode == OutputMode.DIMMABLE && (JSONConstants.Gtins.GE_TKM300.equals(device.get_gtin()) || JSONConstants.Gtins.GE_KM300.equals(device.get_gtin()))) {
				names.add(getString(R.string.output_mode_dimmed_trailing_edge));
			} else {
				names.add(getString(DssMappings.OUTPUT_MODES_TO_NAME_RES.get(mode)));
			}
		}
		return names;
	}

	@Override
	protected int getCurrentPosition() {
		return modes.indexOf(getDevice().get_outputMode());
	}

	/**
	 * Sets the mode at once, or after the user confirmed the device's warning for it; a declined
	 * warning checks the current mode again.
	 */
	@Override
	protected void choose(int position) {
		final OutputMode mode = modes.get(position);
		final DsDevice device = getDevice();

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
				markCurrent();
			}
		});
		builder.show();
	}

	private void setOutputMode(DsDevice device, OutputMode mode) {
		startRequest();
		DssService.setDeviceOutputMode(device, mode);
	}
}

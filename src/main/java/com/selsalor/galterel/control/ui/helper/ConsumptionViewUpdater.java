package com.selsalor.galterel.control.ui.helper;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.selsalor.galterel.control.R;
import com.selsalor.galterel.control.data.dss.direct_1_17_0.DssService;
import com.selsalor.galterel.control.dto.DsDevice;

/**
 * Reads the current power of one device in the background and shows it in watts; with no value
 * the watts pattern holds the dash.
 */
public class ConsumptionViewUpdater extends DeviceValueViewUpdater {

	public ConsumptionViewUpdater(Activity activity, DsDevice device, TextView value, View progress) {
		super(activity, device, value, progress);
	}

	@Override
	protected int readValue() {
		return DssService.getDeviceConsumptionValueSync(device);
	}

	@Override
	protected String format(int result) {
		return activity.getString(R.string.watts_pattern, String.valueOf(result));
	}

	@Override
	protected String formatMissing() {
		return activity.getString(R.string.watts_pattern, super.formatMissing());
	}
}

package com.selsalor.galterel.control.ui.helper;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.selsalor.galterel.control.R;
import com.selsalor.galterel.control.data.dss.direct_1_17_0.DssService;
import com.selsalor.galterel.control.dto.DsDevice;

/**
 * Reads the output value of a device (0..255) in the background and shows it in percent, then
 * hides the progress view.
 */
public class DimmingViewUpdater extends DeviceValueViewUpdater {

	public DimmingViewUpdater(Activity activity, DsDevice device, TextView value, View progress) {
		super(activity, device, value, progress);
	}

	@Override
	protected int readValue() {
		return DssService.getDeviceOuputValueSync(device);
	}

	@Override
	protected String format(int result) {
		// 0..255 as percent, e.g. 128 shows 50 %.
		return activity.getString(R.string.percent_pattern, Math.round((float) result / 2.55f));
	}
}

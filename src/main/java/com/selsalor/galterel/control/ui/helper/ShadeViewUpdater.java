package com.selsalor.galterel.control.ui.helper;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.selsalor.galterel.control.R;
import com.selsalor.galterel.control.data.dss.direct_1_17_0.DssService;
import com.selsalor.galterel.control.dto.DsDevice;

/**
 * Reads the position of a shade (0..65535) in the background and shows it in percent, then hides
 * the progress view.
 */
public class ShadeViewUpdater extends DeviceValueViewUpdater {

	public ShadeViewUpdater(Activity activity, DsDevice device, TextView value, View progress) {
		super(activity, device, value, progress);
	}

	@Override
	protected int readValue() {
		int position = DssService.getDeviceOuputValueSync(device);
		return position < 0 ? -1 : ActivitySettingsConfigViewInitializerShade.decodeDssPositionValue(position);
	}

	@Override
	protected String format(int result) {
		return activity.getString(R.string.percent_pattern, result);
	}
}

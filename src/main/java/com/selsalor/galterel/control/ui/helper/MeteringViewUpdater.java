package com.selsalor.galterel.control.ui.helper;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.selsalor.galterel.control.R;
import com.selsalor.galterel.control.data.dss.direct_1_17_0.DssService;
import com.selsalor.galterel.control.dto.DsDevice;

import java.util.Locale;

/**
 * Reads the energy a device has used in the background and shows it in kWh, then hides the
 * progress view, which the caller shows before starting the task. The server counts the energy
 * (sensor index 4) in Wh, so 5400 is shown as 5.40 kWh; with no value the kWh pattern holds the
 * dash.
 */
public class MeteringViewUpdater extends DeviceValueViewUpdater {

	public MeteringViewUpdater(Activity activity, DsDevice device, TextView value, View progress) {
		super(activity, device, value, progress);
	}

	@Override
	protected void onPreExecute() {
		// The caller shows the progress view (or leaves it as it is), not this task.
	}

	@Override
	protected int readValue() {
		return DssService.getDeviceMeteringValueSync(device);
	}

	@Override
	protected String format(int result) {
		return activity.getString(R.string.kilowatthours_pattern,
				String.format(Locale.getDefault(), "%.2f", result / 1000f));
	}

	@Override
	protected String formatMissing() {
		return activity.getString(R.string.kilowatthours_pattern, super.formatMissing());
	}
}

package com.selsalor.galterel.control.ui.helper;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.selsalor.galterel.control.App;
import com.selsalor.galterel.control.R;
import com.selsalor.galterel.control.data.dss.direct_1_17_0.DssService;
import com.selsalor.galterel.control.dto.DsDevice;

import java.util.Locale;

/**
 * Reads the energy a device has used in the background and shows it in kWh, then hides the
 * progress view, which the caller shows before starting the task. The server counts the energy
 * (sensor index 4) in Wh, so 5400 is shown as 5.40 kWh.
 */
public class MeteringViewUpdater extends AsyncTask<Void, Void, Integer> {

	private final Activity activity;
	private final DsDevice device;
	private final TextView value;
	private final View progress;

	public MeteringViewUpdater(Activity activity, DsDevice device, TextView value, View progress) {
		this.activity = activity;
		this.device = device;
		this.value = value;
		this.progress = progress;
	}

	@Override
	protected Integer doInBackground(Void... params) {
		// Shared lock serializes these synchronous requests with other users of App.REQUEST_LOCK.
		synchronized (App.REQUEST_LOCK) {
			if (isCancelled()) {
				return -1;
			}
			return DssService.getDeviceMeteringValueSync(device);
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
		// -1 means the server gave no value.
		String kilowattHours = result < 0 ? activity.getString(R.string.dash)
				: String.format(Locale.getDefault(), "%.2f", result / 1000f);
		value.setText(activity.getString(R.string.kilowatthours_pattern, kilowattHours));
		if (progress != null) {
			progress.setVisibility(View.GONE);
		}
	}
}

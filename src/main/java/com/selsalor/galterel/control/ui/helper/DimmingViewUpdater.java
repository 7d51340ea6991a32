package com.selsalor.galterel.control.ui.helper;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.selsalor.galterel.control.App;
import com.selsalor.galterel.control.R;
import com.selsalor.galterel.control.data.dss.direct_1_17_0.DssService;
import com.selsalor.galterel.control.dto.DsDevice;

/**
 * Reads the output value of a device (0..255) in the background and shows it in percent, then
 * hides the progress view.
 */
public class DimmingViewUpdater extends AsyncTask<Void, Void, Integer> {

	private final Activity activity;
	private final DsDevice device;
	private final TextView value;
	private final View progress;

	public DimmingViewUpdater(Activity activity, DsDevice device, TextView value, View progress) {
		this.activity = activity;
		this.device = device;
		this.value = value;
		this.progress = progress;
	}

	@Override
	protected void onPreExecute() {
		if (progress != null) {
			progress.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected Integer doInBackground(Void... params) {
		// Shared lock serializes these synchronous requests with other users of App.REQUEST_LOCK.
		synchronized (App.REQUEST_LOCK) {
			if (isCancelled()) {
				return -1;
			}
			return DssService.getDeviceOuputValueSync(device);
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
		// -1 means the server gave no value; otherwise 0..255 as percent, e.g. 128 shows 50 %.
		if (result < 0) {
			value.setText(R.string.dash);
		} else {
			value.setText(activity.getString(R.string.percent_pattern, Math.round((float) result / 2.55f)));
		}
		if (progress != null) {
			progress.setVisibility(View.GONE);
		}
	}
}

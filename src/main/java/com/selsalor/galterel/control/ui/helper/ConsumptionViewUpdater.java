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
 * Reads the current power of one device in the background and shows it in watts. Its progress
 * view is shown while the value loads and hidden when it arrives; a cancelled task leaves both
 * views to the task that replaced it.
 */
public class ConsumptionViewUpdater extends AsyncTask<Void, Void, Integer> {

	private final Activity activity;
	private final DsDevice device;
	private final TextView value;
	private final View progress;

	public ConsumptionViewUpdater(Activity activity, DsDevice device, TextView value, View progress) {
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
			return DssService.getDeviceConsumptionValueSync(device);
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
		// -1 means the server gave no value.
		String watts = result < 0 ? activity.getString(R.string.dash) : String.valueOf(result);
		value.setText(activity.getString(R.string.watts_pattern, watts));
		if (progress != null) {
			progress.setVisibility(View.GONE);
		}
	}
}

package com.selsalor.galterel.control.ui.helper;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.selsalor.galterel.control.App;
import com.selsalor.galterel.control.R;
import com.selsalor.galterel.control.data.dss.direct_1_17_0.DssService;
import com.selsalor.galterel.control.dto.DsDevice;
import com.google.common.collect.Ordering;

import java.util.Map;

/**
 * Reads the operational states of a vdc device (title to value) in the background. The row shows
 * the first state by title, and the whole map becomes the tag of the row, whose click
 * (DeviceSettingsDetails.deviceValueClick) lists all states; the next button shows when there are
 * states to list.
 */
public class DeviceStateViewUpdater extends AsyncTask<Void, Void, Map<String, String>> {

	private final DsDevice device;
	private final View layout;
	private final TextView label;
	private final TextView value;
	private final View progress;
	private final View nextButton;

	public DeviceStateViewUpdater(Activity activity, DsDevice device, View layout, TextView label, TextView value, View progress, View nextButton) {
		this.device = device;
		this.layout = layout;
		this.label = label;
		this.value = value;
		this.progress = progress;
		this.nextButton = nextButton;
	}

	@Override
	protected void onPreExecute() {
		progress.setVisibility(View.VISIBLE);
		nextButton.setVisibility(View.GONE);
	}

	@Override
	protected Map<String, String> doInBackground(Void... params) {
		// Shared lock serializes these synchronous requests with other users of App.REQUEST_LOCK.
		synchronized (App.REQUEST_LOCK) {
			// A HashMap, empty when the device has no states or the request failed.
			return DssService.getDeviceStateSync(device);
		}
	}

	@Override
	protected void onPostExecute(Map<String, String> states) {
		if (states.isEmpty()) {
			layout.setTag(null);
			value.setText(R.string.dash);
		} else {
			layout.setTag(states);
			String title = Ordering.natural().min(states.keySet());
			label.setText(title);
			value.setText(states.get(title));
			nextButton.setVisibility(View.VISIBLE);
		}
		progress.setVisibility(View.GONE);
	}
}

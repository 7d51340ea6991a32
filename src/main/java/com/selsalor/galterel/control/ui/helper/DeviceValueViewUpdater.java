package com.selsalor.galterel.control.ui.helper;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.selsalor.galterel.control.App;
import com.selsalor.galterel.control.R;
import com.selsalor.galterel.control.dto.DsDevice;

/**
 * Reads one number of a device in the background and shows it as text, or the dash when the
 * server gave none. Its progress view is shown while the value loads and hidden when it arrives;
 * a cancelled task leaves both views to the task that replaced it. Subclasses say what is read
 * and how it is written.
 */
public abstract class DeviceValueViewUpdater extends AsyncTask<Void, Void, Integer> {

	protected final Activity activity;
	protected final DsDevice device;
	private final TextView value;
	private final View progress;

	protected DeviceValueViewUpdater(Activity activity, DsDevice device, TextView value, View progress) {
		this.activity = activity;
		this.device = device;
		this.value = value;
		this.progress = progress;
	}

	/** Reads the value with a synchronous request; -1 when the server gave none. */
	protected abstract int readValue();

	/** The text for a value the server gave (0 or more). */
	protected abstract String format(int result);

	/** The text when the server gave no value: the dash. */
	protected String formatMissing() {
		return activity.getString(R.string.dash);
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
			return readValue();
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
		// -1 means the server gave no value.
		value.setText(result < 0 ? formatMissing() : format(result));
		if (progress != null) {
			progress.setVisibility(View.GONE);
		}
	}
}

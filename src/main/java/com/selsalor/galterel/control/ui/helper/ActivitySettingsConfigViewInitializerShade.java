package com.selsalor.galterel.control.ui.helper;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selsalor.galterel.control.App;
import com.selsalor.galterel.control.R;
import com.selsalor.galterel.control.data.dss.direct_1_17_0.DssService;
import com.selsalor.galterel.control.data.dss.direct_1_17_0.json.JSONConstants;
import com.selsalor.galterel.control.dto.DsDevice;
import com.selsalor.galterel.control.ui.settings.ActivitySettingsConfigAdapter;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Background loader for a shade device: the result list holds the position percent and, for types
 * with an angle, the angle percent as a second entry.
 */
public class ActivitySettingsConfigViewInitializerShade extends
AsyncTask<Void, Void, List<Integer>> implements ConfigViewInitializer {

	private ActivitySettingsConfigAdapter adapter;
	private DsDevice device;
	private int pos;
	private boolean finished = false, hasShadeAngle;

	public ActivitySettingsConfigViewInitializerShade(ActivitySettingsConfigAdapter adapter, DsDevice device, int pos) {
		this.adapter = adapter;
		this.device = device;
		this.pos = pos;
		this.hasShadeAngle = hasShadeAngle(device);
	}

	private boolean hasShadeAngle(DsDevice device) {
		// Only these two device types report a shade angle.
		return device.get_type() == JSONConstants.DeviceTypes.JALOUSIE_GR_KL220 ||
				device.get_type() == JSONConstants.DeviceTypes.JALOUSIE_GR_HKL230;
	}

	@Override
	protected List<Integer> doInBackground(Void... params) {
		List<Integer> result = Lists.newArrayList();
		synchronized (App.REQUEST_LOCK) {

			// query shade position
			int deviceOuputValue = DssService.getDeviceOuputValueSync(device);
			// Raw position 0..65535 becomes percent, e.g. 32768 / 655.35 = 50.
			deviceOuputValue = decodeDssPositionValue(deviceOuputValue);
			result.add(deviceOuputValue);

			// query shade angle
			if (hasShadeAngle) {
				int shadeAngle = DssService.getShadeAngleSync(device);
				shadeAngle = decodeDssAngleValue(shadeAngle);
				result.add(shadeAngle);
			}

			return result;
		}
	}

	@Override
	protected void onPostExecute(List<Integer> result) {
		adapter.registerResult(result, pos, device.get_groupNumber());
		adapter.notifyDataSetChanged();
	}

	@Override
	public void cancel() {
		this.cancel(true);
	}

	public static void updateView(
			boolean finished, View convertView, DsDevice device,
			final Context context, int shadeType, int posValue, Integer angValue) {
		final TextView tvDeviceName = ((TextView) convertView.findViewById(R.id.device_name));
		ProgressBar pbProgress = ((ProgressBar) convertView.findViewById(R.id.progress));
		final TextView tvShadePosition = ((TextView) convertView.findViewById(R.id.position_value));
		final SeekBar sbShadePosition = ((SeekBar) convertView.findViewById(R.id.position_seekbar));
		final TextView tvShadeAngle = ((TextView) convertView.findViewById(R.id.angle_value));
		final SeekBar sbShadeAngle = ((SeekBar) convertView.findViewById(R.id.angle_seekbar));

		if (!finished) {
			tvDeviceName.setVisibility(View.VISIBLE);
			tvDeviceName.setText(device.get_name());
			tvShadePosition.setVisibility(View.GONE);
			sbShadePosition.setVisibility(View.GONE);
			tvShadeAngle.setVisibility(View.GONE);
			sbShadeAngle.setVisibility(View.GONE);
			pbProgress.setVisibility(View.VISIBLE);
		} else {
			// Set here too: a recycled row shows the name of the device it was drawn for before.
			tvDeviceName.setText(device.get_name());
			// shadeType 1 shows position only, 2 position and angle; other values show neither and
			// only hide the spinner.
			if (shadeType == 1) {
				// view config for position only; a recycled row may still show an angle
				sbShadePosition.setVisibility(View.VISIBLE);
				tvShadePosition.setVisibility(View.VISIBLE);
				sbShadeAngle.setVisibility(View.GONE);
				tvShadeAngle.setVisibility(View.GONE);

				sbShadePosition.setProgress(posValue);
				tvShadePosition.setText(context.getString(R.string.percent_pattern, posValue));
			} else if (shadeType == 2) {
				// view config for position and angle
				sbShadePosition.setVisibility(View.VISIBLE);
				tvShadePosition.setVisibility(View.VISIBLE);
				sbShadeAngle.setVisibility(View.VISIBLE);
				tvShadeAngle.setVisibility(View.VISIBLE);

				sbShadePosition.setProgress(posValue);
				tvShadePosition.setText(context.getString(R.string.percent_pattern, posValue));

				// angValue is unboxed here, so it must be non-null when shadeType is 2.
				sbShadeAngle.setProgress(angValue);
				tvShadeAngle.setText(context.getString(R.string.percent_pattern, angValue));
			}

			pbProgress.setVisibility(View.GONE);
		}
	}

	/** converts the dSS blind value to a value used by the app */
	static int decodeDssPositionValue(int dssValue) {
		return Math.round((float)dssValue / 655.35f); // simplified: / 65535 * 100
	}

	/** converts the dSS blind value to a value used by the app */
	static int decodeDssAngleValue(int dssValue) {
		// Raw angle 0..255 becomes percent, e.g. 255 / 2.55 = 100.
		return Math.round((float) dssValue / 2.55f); // simplified: / 255 * 100
	}

	/** converts a position percent of the app to the dSS blind value, the reverse of the decode */
	public static int encodeDssPositionValue(int percent) {
		// e.g. 100 * 655.35 = 65535; decoding the result gives the percent back.
		return Math.round((float) percent * 655.35f);
	}

	/** converts an angle percent of the app to the dSS blind value, the reverse of the decode */
	public static int encodeDssAngleValue(int percent) {
		return Math.round((float) percent * 2.55f);
	}
}

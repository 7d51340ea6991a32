/*
 * Loads the current output value of one device in the background, hands it to the settings list
 * adapter, and draws a list row for that device from such a value. doInBackground queries the
 * device while holding App.REQUEST_LOCK and returns a one-element list: a color int for
 * colorizable devices, otherwise the raw output value. onPostExecute runs on the UI thread, stores
 * the list in the adapter under the row position and the device's group, and refreshes the list.
 * updateView rebinds a possibly recycled row and wires its toggle and color-picker controls to
 * send changes to the device.
 */
package com.selsalor.galterel.control.ui.helper;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.selsalor.galterel.control.App;
import com.selsalor.galterel.control.R;
import com.selsalor.galterel.control.data.dss.direct_1_17_0.DssService;
import com.selsalor.galterel.control.domain.OutputMode;
import com.selsalor.galterel.control.dto.DsDevice;
import com.selsalor.galterel.control.ui.settings.ActivitySettingsConfigAdapter;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class ActivitySettingsConfigViewInitializer extends
		AsyncTask<Void, Void, List<Integer>> implements ConfigViewInitializer {


	private static final String TAG = ActivitySettingsConfigViewInitializer.class.getName();
	private ActivitySettingsConfigAdapter adapter;
	private DsDevice device;
	private int position;

	public ActivitySettingsConfigViewInitializer(ActivitySettingsConfigAdapter adapter, DsDevice device, int position) {
		this.adapter = adapter;
		this.device = device;
		this.position = position;
	}

	@Override
	protected List<Integer> doInBackground(Void... params) {
		List<Integer> result = Lists.newArrayList();
		// The shared lock keeps this query from overlapping other requests that synchronize on
		// App.REQUEST_LOCK.
		synchronized (App.REQUEST_LOCK) {

			if (this.device.is_colorizable()) {
				// The channel values are used as an HSV triple and packed into one ARGB int, so
				// both branches return a list of the same shape.
				float[] deviceOutputChannelValue = DssService.getDeviceOutputChannelValueSync(device);
				int color = Color.HSVToColor(deviceOutputChannelValue);
				result.add(color);
			} else {
				int deviceOuputValue = DssService.getDeviceOuputValueSync(device);
				result.add(deviceOuputValue);
			}
			return result;
		}
	}

	@Override
	protected void onPostExecute(List<Integer> result) {
		adapter.registerResult(result, position, device.get_groupNumber());
		adapter.notifyDataSetChanged();
	}

	@Override
	public void cancel() {
		this.cancel(true);
	}

	/**
	 * When finished is false, the row shows only the name and a spinner while the value loads.
	 * When it is true, the row shows the control for the device's output mode, and value is the
	 * int returned by doInBackground.
	 */
	public static void updateView(
			boolean finished, View convertView, final Context context,
			final FragmentManager fragmentManager, final DsDevice device, int value) {
		TextView deviceName = ((TextView) convertView.findViewById(R.id.device_name));
		ProgressBar progress = ((ProgressBar) convertView.findViewById(R.id.progress));
		final TextView deviceValue = ((TextView) convertView.findViewById(R.id.device_value));
		final SeekBar seekbar = ((SeekBar) convertView.findViewById(R.id.seekbar));
		final ToggleButton toggle = ((ToggleButton) convertView.findViewById(R.id.toggle));
		final View deviceColor = convertView.findViewById(R.id.device_color);

		if (!finished) {
			deviceName.setVisibility(View.VISIBLE);
			deviceName.setText(device.get_name());
			deviceValue.setVisibility(View.GONE);
			seekbar.setVisibility(View.GONE);
			toggle.setVisibility(View.GONE);
			deviceColor.setVisibility(View.GONE);
			progress.setVisibility(View.VISIBLE);
		} else {
			deviceName.setText(device.get_name());
			// Else setChecked below would call the listener of a recycled row, which sends this
			// row's value to that row's device.
			toggle.setOnCheckedChangeListener(null);
			OutputMode outputMode = device.get_outputMode();
			if (outputMode != OutputMode.DISABLED) {
				if (device.is_colorizable()) {
					deviceColor.setVisibility(View.VISIBLE);
					seekbar.setVisibility(View.GONE);
					deviceValue.setVisibility(View.GONE);
					toggle.setVisibility(View.GONE);

					float[] color = new float[3];
					// The stored color int is unpacked back to HSV to paint the circle.
					Color.colorToHSV(value, color);
					fillColorCircle(deviceColor, color);
				} else if (outputMode == OutputMode.DIMMABLE
					    || outputMode == OutputMode.DIMMABLE_0_10V
					    || outputMode == OutputMode.DIMMABLE_1_10V) {
					seekbar.setVisibility(View.VISIBLE);
					deviceValue.setVisibility(View.VISIBLE);
					toggle.setVisibility(View.GONE);
					deviceColor.setVisibility(View.GONE);

					// Output values 0 to 255 become a percent: 128 / 2.55 = 50.2, rounded to 50;
					// 255 gives 100.
					int val = Math.round((float) value / 2.55f);
					seekbar.setProgress(val);
					deviceValue.setText(context.getString(R.string.percent_pattern, val));
				} else {
					toggle.setVisibility(View.VISIBLE);
					seekbar.setVisibility(View.GONE);
					deviceValue.setVisibility(View.GONE);
					deviceColor.setVisibility(View.GONE);

					// Any other mode is shown as on/off: 128 or more is on, 127 or less is off.
					toggle.setChecked(value > 127);
				}
			}

			// Set after setChecked, so only later user toggles reach the device; on sends 255 and
			// off sends 0.
			toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					DssService.setDeviceOutputValue(device, isChecked ? 255 : 0);
				}
			});

			// Colorizable rows open a color picker on click. Other rows get their click listener
			// cleared, so a recycled row does not open a picker for another device.
			if (device.is_colorizable()) {
				// Holds the color last picked for this row so that reopening the picker starts
				// from it; the anonymous listeners can only capture final locals, so a mutable
				// holder is needed.
				final AtomicInteger initialColor = new AtomicInteger(value);
				convertView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ColorPickerDialog colorPickerDialog = new ColorPickerDialog(context,
								initialColor.get(), device);
						colorPickerDialog.show(fragmentManager, "ColorPickerDialog");
						// After a pick, the circle is repainted from the chosen color without
						// waiting for a reload.
						colorPickerDialog.setOnColorSelectedListener(new ColorPickerDialog.OnDialogConfirmedListener() {
							@Override
							public void selectedColor(int color) {
								initialColor.set(color);

								float[] hsv = new float[3];
								Color.colorToHSV(color, hsv);
								fillColorCircle(deviceColor, hsv);
							}
						});
					}
				});
			} else convertView.setOnClickListener(null);

			progress.setVisibility(View.GONE);
		}
	}

	/**
	 * fill a circular view with the color
	 * @param view the circular view
	 * @param hsv the hsv color, array of size 3
	 */
	static void fillColorCircle(View view, float[] hsv) {
		// A null array leaves the view's background unchanged.
		if (hsv != null) {
			ShapeDrawable circle = new ShapeDrawable(new OvalShape());
			circle.getPaint().setColor(Color.HSVToColor(hsv));
			view.setBackgroundDrawable(circle);
		}
	}
}

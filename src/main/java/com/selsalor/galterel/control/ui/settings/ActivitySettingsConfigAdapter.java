/*
 * The device rows of ActivitySettingsConfig. loadValues starts one loader for each row
 * (ActivitySettingsConfigViewInitializerShade for the shades of group 2,
 * ActivitySettingsConfigViewInitializer for the others), which hands the device's current value
 * back through registerResult; until then the row shows a spinner. Rows are drawn by the loaders'
 * updateView, and the controls set the device's value at once: the dimmer and the shade's
 * position and angle when the user lets go of the seek bar, the switch and the colour through the
 * listeners that updateView sets. The loaded values follow the user's changes, so that a redraw
 * (another row finishing, scrolling) shows what was set. cancelAll cancels the loaders still
 * running when the screen closes.
 */
package com.selsalor.galterel.control.ui.settings;

import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.selsalor.galterel.control.R;
import com.selsalor.galterel.control.data.config.app.OutputChannelHsvColorStore;
import com.selsalor.galterel.control.data.dss.direct_1_17_0.DssService;
import com.selsalor.galterel.control.data.dss.direct_1_17_0.json.JSONConstants;
import com.selsalor.galterel.control.dto.DsDevice;
import com.selsalor.galterel.control.ui.helper.ActivitySettingsConfigViewInitializer;
import com.selsalor.galterel.control.ui.helper.ActivitySettingsConfigViewInitializerShade;
import com.selsalor.galterel.control.ui.helper.ConfigViewInitializer;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

public class ActivitySettingsConfigAdapter extends BaseAdapter {

	private final FragmentActivity activity;
	private final List<DsDevice> devices;

	/**
	 * The loaded values by position, as the loaders hand them over: [position %] or
	 * [position %, angle %] for a shade, [ARGB colour] for a colour device, else [0..255]. No entry
	 * while the row is loading.
	 */
	private final Map<Integer, List<Integer>> results = Maps.newHashMap();

	private final List<ConfigViewInitializer> initializers = Lists.newArrayList();

	/**
	 * Sends the percent that the user chose on a seek bar to the device and returns the value that
	 * the row keeps for it.
	 */
	private interface ValueSetter {
		int set(int percent);
	}

	public ActivitySettingsConfigAdapter(FragmentActivity activity, List<DsDevice> devices) {
		this.activity = activity;
		this.devices = devices;
	}

	/**
	 * Starts the loaders of all rows; does nothing once they are started.
	 */
	public void loadValues() {
		if (!initializers.isEmpty()) {
			return;
		}
		for (int position = 0; position < devices.size(); position++) {
			DsDevice device = devices.get(position);
			if (device.get_groupNumber() == 2) {
				ActivitySettingsConfigViewInitializerShade initializer = new ActivitySettingsConfigViewInitializerShade(this, device, position);
				initializers.add(initializer);
				initializer.execute();
			} else {
				ActivitySettingsConfigViewInitializer initializer = new ActivitySettingsConfigViewInitializer(this, device, position);
				initializers.add(initializer);
				initializer.execute();
			}
		}
	}

	/**
	 * Cancels the loaders that have not finished yet; their rows are not drawn any more.
	 */
	public void cancelAll() {
		for (ConfigViewInitializer initializer : initializers) {
			initializer.cancel();
		}
	}

	public void registerResult(List<Integer> result, int position, int groupNumber) {
		results.put(position, Lists.newArrayList(result));
		DsDevice device = devices.get(position);
		// A colour row is drawn from the colour store, which ColorPickerDialog updates when it
		// sends a colour, so it starts from the colour just read.
		if (groupNumber != 2 && device.is_colorizable()) {
			float[] hsv = new float[3];
			Color.colorToHSV(result.get(0), hsv);
			OutputChannelHsvColorStore.updateCache(device.get_id(), hsv);
		}
	}

	@Override
	public int getCount() {
		return devices.size();
	}

	@Override
	public Object getItem(int position) {
		return devices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(R.layout.settings_activity_config_item, parent, false);
		}
		final DsDevice device = devices.get(position);
		final List<Integer> result = results.get(position);
		boolean finished = result != null;

		if (device.get_groupNumber() == 2) {
			int shadeType = hasShadeAngle(device) ? 2 : 1;
			ActivitySettingsConfigViewInitializerShade.updateView(finished, convertView, device, activity, shadeType,
					finished ? result.get(0) : 0, finished && result.size() > 1 ? result.get(1) : null);
			if (finished) {
				listen(convertView, R.id.position_seekbar, R.id.position_value, result, 0, new ValueSetter() {
					@Override
					public int set(int percent) {
						DssService.setDeviceOutputValue(device, ActivitySettingsConfigViewInitializerShade.encodeDssPositionValue(percent));
						return percent;
					}
				});
				if (result.size() > 1) {
					listen(convertView, R.id.angle_seekbar, R.id.angle_value, result, 1, new ValueSetter() {
						@Override
						public int set(int percent) {
							DssService.setShadeAngle(device, ActivitySettingsConfigViewInitializerShade.encodeDssAngleValue(percent));
							return percent;
						}
					});
				}
			}
		} else {
			int value = finished ? result.get(0) : 0;
			float[] hsv = OutputChannelHsvColorStore.getColor(device.get_id());
			if (finished && device.is_colorizable() && hsv != null) {
				value = Color.HSVToColor(hsv);
			}
			ActivitySettingsConfigViewInitializer.updateView(finished, convertView, activity,
					activity.getSupportFragmentManager(), device, value);
			if (finished) {
				listen(convertView, R.id.seekbar, R.id.device_value, result, 0, new ValueSetter() {
					@Override
					public int set(int percent) {
						int outputValue = Math.round(percent * 2.55f);
						DssService.setDeviceOutputValue(device, outputValue);
						return outputValue;
					}
				});
				// updateView's listener switches the device; this one only keeps the new state.
				final ToggleButton toggle = (ToggleButton) convertView.findViewById(R.id.toggle);
				toggle.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						result.set(0, toggle.isChecked() ? 255 : 0);
					}
				});
			}
		}
		return convertView;
	}

	/**
	 * Shows the percent while the seek bar is dragged and sets it when the user lets go, keeping
	 * what setter returns at index of the row's result.
	 */
	private void listen(View row, int seekBarId, int valueId, final List<Integer> result, final int index, final ValueSetter setter) {
		final TextView valueView = (TextView) row.findViewById(valueId);
		((SeekBar) row.findViewById(seekBarId)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					valueView.setText(activity.getString(R.string.percent_pattern, progress));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				result.set(index, setter.set(seekBar.getProgress()));
			}
		});
	}

	/**
	 * The shade types that ActivitySettingsConfigViewInitializerShade reads an angle for.
	 */
	private static boolean hasShadeAngle(DsDevice device) {
		return device.get_type() == JSONConstants.DeviceTypes.JALOUSIE_GR_KL220 || device.get_type() == JSONConstants.DeviceTypes.JALOUSIE_GR_HKL230;
	}
}

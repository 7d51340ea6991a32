package com.selsalor.galterel.control.ui.helper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;

import com.selsalor.galterel.control.R;
import com.selsalor.galterel.control.data.config.app.RoomsStore;
import com.selsalor.galterel.control.data.dss.direct_1_17_0.DssService;
import com.selsalor.galterel.control.dto.DsDevice;
import com.selsalor.galterel.control.dto.DsRoom;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SVBar;

/**
 * Lets the user pick a colour for a colour device, starting from initialColor (ARGB). OK sends the
 * colour to the device as hue, saturation and value, the way AdvancedButtonColorPicker does, and
 * then hands it to the listener; cancel sends nothing.
 */
public class ColorPickerDialog extends DialogFragment {

	private static final String TAG = ColorPickerDialog.class.getSimpleName();

	private static final String ARG_INITIAL_COLOR = "initialColor";
	private static final String ARG_DEVICE_ID = "deviceId";

	private DsDevice device;
	private OnDialogConfirmedListener listener;

	public interface OnDialogConfirmedListener {
		void selectedColor(int color);
	}

	/**
	 * Used by the system to re-create the dialog; the device is then looked up again by the id
	 * kept in the arguments.
	 */
	public ColorPickerDialog() {
	}

	/**
	 * The context is not kept: the dialog uses the activity it is shown in.
	 */
	public ColorPickerDialog(Context context, int initialColor, DsDevice device) {
		this.device = device;
		Bundle args = new Bundle();
		args.putInt(ARG_INITIAL_COLOR, initialColor);
		args.putString(ARG_DEVICE_ID, device.get_id());
		setArguments(args);
	}

	/**
	 * May be set after show: it is only read when OK is pressed.
	 */
	public void setOnColorSelectedListener(OnDialogConfirmedListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_color_picker, null);
		final ColorPicker picker = (ColorPicker) view.findViewById(R.id.picker);
		picker.addSVBar((SVBar) view.findViewById(R.id.svbar));
		int initialColor = getArguments().getInt(ARG_INITIAL_COLOR);
		picker.setOldCenterColor(initialColor);
		picker.setColor(initialColor);

		return new AlertDialog.Builder(getActivity())
				.setView(view)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						colorSelected(picker.getColor());
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.create();
	}

	private void colorSelected(int color) {
		DsDevice target = getDevice();
		if (target != null) {
			float[] hsv = new float[3];
			// hue 0..360, saturation and value 0..1, as setDeviceOutputChannelValue expects
			Color.colorToHSV(color, hsv);
			DssService.setDeviceOutputChannelValue(target, hsv[0], hsv[1], hsv[2]);
		} else {
			Log.w(TAG, "Device " + getArguments().getString(ARG_DEVICE_ID) + " not found, color not sent");
		}
		if (listener != null) {
			listener.selectedColor(color);
		}
	}

	private DsDevice getDevice() {
		if (device == null) {
			String deviceId = getArguments().getString(ARG_DEVICE_ID);
			for (DsRoom room : RoomsStore.get_roomsSorted()) {
				if (room.get_device_by_id(deviceId) != null) {
					device = room.get_device_by_id(deviceId);
				}
			}
		}
		return device;
	}
}

package com.selsalor.galterel.control.ui.helper;

import android.content.DialogInterface;
import android.util.Log;

import com.selsalor.galterel.control.App;
import com.selsalor.galterel.control.data.dss.direct_1_17_0.DssService;
import com.selsalor.galterel.control.dto.DsRoom;

/**
 * Handles the room's long-press menu built from switch_off_array: item 0 switches off the lights,
 * item 1 the shades, item 2 everything in the room through group 0, which stands for all of its
 * groups, each by calling scene 0 (off) on the group.
 */
public class SwitchOffOnClickListener implements DialogInterface.OnClickListener {

	private static final String TAG = SwitchOffOnClickListener.class.getSimpleName();
	private static final int ITEM_LIGHTS = 0;
	private static final int ITEM_SHADES = 1;
	private static final int ITEM_ALL = 2;
	private static final int GROUP_LIGHTS = 1;
	private static final int GROUP_SHADES = 2;
	private static final int GROUP_ALL = 0;
	private static final long SCENE_OFF = 0L;

	private final int roomId;
	private final String roomName;

	public SwitchOffOnClickListener(int roomId, DsRoom room, String roomName) {
		this.roomId = roomId;
		this.roomName = roomName;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case ITEM_LIGHTS:
			switchOff(GROUP_LIGHTS);
			break;
		case ITEM_SHADES:
			switchOff(GROUP_SHADES);
			break;
		case ITEM_ALL:
			switchOff(GROUP_ALL);
			break;
		default:
			break;
		}
		dialog.dismiss();
	}

	private void switchOff(int group) {
		Log.i(TAG, "Switching off group " + group + " in room " + roomName);
		DssService.callActivity(App.getInstance(), roomId, group, SCENE_OFF, false);
	}
}

/*
 * Lists the actions of one vdc device, sorted by title, and executes an action when it is tapped.
 * DeviceOverviewAdapter also sends the Joker switches of its 9999 page here; they have no actions,
 * so for them the list is hidden and on and off buttons are shown instead. The device is read from
 * RoomsStore by the room and device ids in the extras; the title comes from the extras too.
 */
package com.selsalor.galterel.control.ui.overview;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.selsalor.galterel.control.GAHelper;
import com.selsalor.galterel.control.R;
import com.selsalor.galterel.control.data.config.app.RoomsStore;
import com.selsalor.galterel.control.data.dss.direct_1_17_0.DssService;
import com.selsalor.galterel.control.dto.DsDevice;
import com.selsalor.galterel.control.dto.DsVdcAction;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

public class VdcDeviceActionOverview extends DeviceActionOverview {

	private static final String TAG = VdcDeviceActionOverview.class.getSimpleName();

	/**
	 * Backing list of the adapter, filled once in onCreate.
	 */
	private final List<DsVdcAction> vdcActions = Lists.newArrayList();

	@Override
	protected void onResume() {
		super.onResume();

		GAHelper.sendScreenViewEvent("Overview Vdc Device Actions");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentViewWithHeader(R.layout.overview_vdc_actions);

		DsDevice device = getDevice();
		if (device != null) {
			vdcActions.addAll(device.getVdcActions());
			Collections.sort(vdcActions);
		}

		ListView actionList = (ListView) findViewById(R.id.vdcActionList);
		actionList.setAdapter(new VdcDeviceActionAdapter(this, device, vdcActions));
		actionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				DsVdcAction action = vdcActions.get(position);
				DssService.executeVdcAction(action.getVdcDeviceDsuid(), action.getId());
				GAHelper.sendSceneCalledEvent(action.getTitle());
			}
		});

		// A Joker switch has no actions: it gets on and off buttons instead of the empty list.
		if (vdcActions.isEmpty() && device != null && device.isJockerWithSupportedOutputModeDevice()) {
			actionList.setVisibility(View.GONE);
			findViewById(R.id.onOffLayout).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * As DeviceActionOverview's, but an unknown room is logged.
	 */
	@Override
	protected DsDevice getDevice() {
		if (RoomsStore.get_room_by_id(roomId) == null) {
			Log.w(TAG, "Unknown room " + roomId);
		}
		return super.getDevice();
	}

	public void onButtonClick(View view) {
		// Looked up again, since a room update replaces the device objects.
		DsDevice device = getDevice();
		if (device != null) {
			DssService.turnOnDevice(getApplicationContext(), roomId, device);
			GAHelper.sendSceneCalledEvent("deviceOn");
		}
	}

	public void offButtonClick(View view) {
		DsDevice device = getDevice();
		if (device != null) {
			DssService.turnOffDevice(getApplicationContext(), roomId, device);
			GAHelper.sendSceneCalledEvent("deviceOff");
		}
	}
}

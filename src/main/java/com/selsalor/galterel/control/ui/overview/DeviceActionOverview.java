/*
 * The simple controls of one device that DeviceOverviewAdapter opens (DeviceToggleActionOverview,
 * VdcDeviceActionOverview): the room and device ids and the two header texts come from the extras,
 * and back slides the screen out upwards.
 */
package com.selsalor.galterel.control.ui.overview;

import android.view.View;
import android.widget.TextView;

import com.selsalor.galterel.control.R;
import com.selsalor.galterel.control.data.config.app.RoomsStore;
import com.selsalor.galterel.control.dto.DsDevice;
import com.selsalor.galterel.control.dto.DsRoom;
import com.selsalor.galterel.control.ui.ConnectivityMonitoringFragmentActivity;

public abstract class DeviceActionOverview extends ConnectivityMonitoringFragmentActivity {

	private static final String EXTRA_ROOM_ID = "com.galterel.roomId";
	private static final String EXTRA_CURRENT_NAME = "com.galterel.currentName";
	private static final String EXTRA_TYPE_NAME = "com.galterel.typeName";
	private static final String EXTRA_DEVICE_ID = "com.galterel.deviceId";

	protected int roomId;

	protected String deviceId;

	/**
	 * Sets the layout, reads the ids and fills the header (currentTextView and TitleTextView).
	 */
	protected void setContentViewWithHeader(int layoutResID) {
		setContentView(layoutResID);

		roomId = getIntent().getExtras().getInt(EXTRA_ROOM_ID);
		deviceId = getIntent().getExtras().getString(EXTRA_DEVICE_ID);

		TextView tv = (TextView) findViewById(R.id.currentTextView);
		tv.setText(getIntent().getExtras().getString(EXTRA_CURRENT_NAME));
		tv = (TextView) findViewById(R.id.TitleTextView);
		tv.setText(getIntent().getExtras().getString(EXTRA_TYPE_NAME));
	}

	/**
	 * Null when the room or the device is no longer known.
	 */
	protected DsDevice getDevice() {
		DsRoom room = RoomsStore.get_room_by_id(roomId);
		return room == null ? null : room.get_device_by_id(deviceId);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
	}

	public void goBackClick(View view) {
		onBackPressed();
	}
}

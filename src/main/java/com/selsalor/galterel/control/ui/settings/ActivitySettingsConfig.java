/*
 * Sets up one activity of a room: lists the room's devices of the activity's group with
 * ActivitySettingsConfigAdapter, whose controls set each device's value at once, and the save
 * button stores the devices' values as the activity with DssService.saveScene. The activity is
 * called first, so that the rows show its values and a device the user leaves alone keeps them
 * when saved; the rows load once the call is answered (SceneActivatedEvent). A successful save
 * (SceneSavedEvent) shows a toast and finishes with ConfigurationScreen.ACTIVITIES_CHANGED. The
 * row loaders still running are cancelled when the screen is destroyed.
 */
package com.selsalor.galterel.control.ui.settings;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selsalor.galterel.control.App;
import com.selsalor.galterel.control.GAHelper;
import com.selsalor.galterel.control.R;
import com.selsalor.galterel.control.data.config.app.RoomsStore;
import com.selsalor.galterel.control.data.dss.direct_1_17_0.DssService;
import com.selsalor.galterel.control.dto.DsDevice;
import com.selsalor.galterel.control.dto.DsRoom;
import com.selsalor.galterel.control.events.SceneActivatedEvent;
import com.selsalor.galterel.control.events.SceneSavedEvent;
import com.selsalor.galterel.control.ui.ConnectivityMonitoringFragmentActivity;
import com.google.common.collect.Lists;
import com.google.common.eventbus.Subscribe;

import java.util.List;

public class ActivitySettingsConfig extends ConnectivityMonitoringFragmentActivity {

	public static final String EXTRA_ROOM_ID = "com.galterel.roomId";
	/**
	 * Read with getLongExtra.
	 */
	public static final String EXTRA_SCENE_ID = "com.galterel.sceneId";
	/**
	 * The dS group of the activity.
	 */
	public static final String EXTRA_GROUP_NUMBER = "com.galterel.groupNumber";
	public static final String EXTRA_CURRENT_NAME = "com.galterel.currentName";

	private static final String TAG = ActivitySettingsConfig.class.getSimpleName();

	private static final String STATE_ACTIVITY_CALLED = "activityCalled";

	private int roomId;
	private long sceneId;
	private int groupNumber;

	/**
	 * Set once the activity has been called; kept when the screen is re-created, so that the
	 * values set by the user are not replaced by the activity's again.
	 */
	private boolean activityCalled;

	private ActivitySettingsConfigAdapter adapter;

	@Subscribe
	public void onEvent(SceneActivatedEvent event) {
		// Loaded even if the call failed: the rows then show the devices' current values.
		adapter.loadValues();
	}

	@Subscribe
	public void onEvent(SceneSavedEvent event) {
		if (event.isSuccess()) {
			Toast.makeText(getApplicationContext(), getString(R.string.activity_saved), Toast.LENGTH_SHORT).show();
			setResult(ConfigurationScreen.ACTIVITIES_CHANGED);
			finish();
		} else {
			Toast.makeText(getApplicationContext(), getString(R.string.activity_save_fail), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_activity_config);

		roomId = getIntent().getIntExtra(EXTRA_ROOM_ID, -1);
		sceneId = getIntent().getLongExtra(EXTRA_SCENE_ID, -1);
		groupNumber = getIntent().getIntExtra(EXTRA_GROUP_NUMBER, -1);
		activityCalled = savedInstanceState != null && savedInstanceState.getBoolean(STATE_ACTIVITY_CALLED);

		((TextView) findViewById(R.id.titleTextView)).setText("4. " + getIntent().getStringExtra(EXTRA_CURRENT_NAME));

		List<DsDevice> devices = Lists.newArrayList();
		DsRoom room = RoomsStore.get_room_by_id(roomId);
		if (room == null) {
			Log.w(TAG, "Unknown room " + roomId);
		} else {
			for (DsDevice device : room.get_devices()) {
				if (device.get_groupNumber() == groupNumber) {
					devices.add(device);
				}
			}
		}
		adapter = new ActivitySettingsConfigAdapter(this, devices);
		((ListView) findViewById(android.R.id.list)).setAdapter(adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		App.eventBus.register(this);
		if (!activityCalled) {
			activityCalled = true;
			DssService.callActivity(getApplicationContext(), roomId, groupNumber, sceneId, false);
		} else {
			// Re-created, or the call was answered while the screen was paused.
			adapter.loadValues();
		}
		GAHelper.sendScreenViewEvent("Settings Activity Config");
	}

	@Override
	protected void onPause() {
		super.onPause();
		App.eventBus.unregister(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(STATE_ACTIVITY_CALLED, activityCalled);
	}

	@Override
	protected void onDestroy() {
		adapter.cancelAll();
		super.onDestroy();
	}

	public void saveClick(View v) {
		DssService.saveScene(roomId, sceneId, groupNumber);
	}

	public void goBackClick(View v) {
		onBackPressed();
	}
}

/*
 * The activities entry of ConfigurationScreen: first the rooms of RoomsStore, then the activities
 * of the room tapped, group by group as ActivityOverview lists them; back from the activities shows
 * the rooms again. A tap on an activity offers to rename it (DssService.changeActivityName; a
 * successful SceneRenamedEvent renames it in RoomsStore) or to set up the values of its devices in
 * ActivitySettingsConfig. A rename, or an activity saved there, makes this screen answer
 * ConfigurationScreen.ACTIVITIES_CHANGED.
 */
package com.selsalor.galterel.control.ui.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selsalor.galterel.control.App;
import com.selsalor.galterel.control.GAHelper;
import com.selsalor.galterel.control.R;
import com.selsalor.galterel.control.data.config.app.RoomsStore;
import com.selsalor.galterel.control.data.dss.direct_1_17_0.DssService;
import com.selsalor.galterel.control.dto.DsRoom;
import com.selsalor.galterel.control.dto.DsScene;
import com.selsalor.galterel.control.events.SceneRenamedEvent;
import com.selsalor.galterel.control.ui.ConnectivityMonitoringFragmentActivity;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.google.common.eventbus.Subscribe;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class ActivitySettingsList extends ConnectivityMonitoringFragmentActivity {

	private static final String TAG = ActivitySettingsList.class.getSimpleName();

	private static final int REQUEST_CODE_ACTIVITY_CONFIG = 5510;

	/**
	 * What the list shows, in the order of names: the rooms, or the activities of room.
	 */
	private final List<DsRoom> rooms = Lists.newArrayList();
	private final List<DsScene> scenes = Lists.newArrayList();
	private final List<String> names = Lists.newArrayList();
	private ArrayAdapter<String> adapter;

	private TextView titleView;

	/**
	 * The room whose activities are shown; null while the rooms are shown.
	 */
	private DsRoom room;

	/**
	 * The activity being renamed, until SceneRenamedEvent arrives.
	 */
	private DsScene renamedScene;

	@Subscribe
	public void onEvent(SceneRenamedEvent event) {
		if (renamedScene == null) {
			return;
		}
		if (event.isSuccess()) {
			// The scene is looked up again, since a reload of the activities replaces it.
			DsRoom sceneRoom = RoomsStore.get_room_by_id(renamedScene.get_roomId());
			DsScene scene = sceneRoom == null ? null : sceneRoom.get_scene(renamedScene.get_sceneId(), renamedScene.get_groupNumber());
			if (scene != null) {
				scene.set_name(event.getNewName());
			}
			setResult(ConfigurationScreen.ACTIVITIES_CHANGED);
			if (room != null && sceneRoom != null && room.get_id() == sceneRoom.get_id()) {
				showActivities(sceneRoom);
			}
			Toast.makeText(getApplicationContext(), getString(R.string.rename_success), Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(getApplicationContext(), getString(R.string.rename_fail), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_list);

		titleView = (TextView) findViewById(R.id.titleTextView);
		ListView list = (ListView) findViewById(android.R.id.list);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (room == null) {
					showActivities(rooms.get(position));
				} else {
					openActivity(scenes.get(position));
				}
			}
		});
		showRooms();
	}

	@Override
	protected void onResume() {
		super.onResume();
		App.eventBus.register(this);
		GAHelper.sendScreenViewEvent("Settings Activities");
	}

	@Override
	protected void onPause() {
		super.onPause();
		App.eventBus.unregister(this);
	}

	private void showRooms() {
		room = null;
		rooms.clear();
		rooms.addAll(RoomsStore.get_roomsSorted());
		names.clear();
		for (DsRoom r : rooms) {
			names.add(r.get_name());
		}
		adapter.notifyDataSetChanged();
		titleView.setText("2. " + getString(R.string.activities_title));
	}

	private void showActivities(DsRoom newRoom) {
		room = newRoom;
		scenes.clear();
		scenes.addAll(getActivities(room));
		names.clear();
		for (DsScene scene : scenes) {
			names.add(getString(R.string.activity_group_pattern, getGroupName(scene.get_groupNumber()), scene.get_name()));
		}
		adapter.notifyDataSetChanged();
		titleView.setText("3. " + room.get_name());
	}

	/**
	 * Asks whether to rename the activity or to set it up.
	 */
	private void openActivity(final DsScene scene) {
		String[] choices = { getString(R.string.edit_name), getString(R.string.activity_set_up) };
		new AlertDialog.Builder(this)
				.setTitle(scene.get_name())
				.setItems(choices, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							renameActivity(scene);
						} else {
							setUpActivity(scene);
						}
					}
				})
				.show();
	}

	private void renameActivity(final DsScene scene) {
		RoomSettingsList.showNameDialog(this, scene.get_name(), new RoomSettingsList.NameListener() {
			@Override
			public void nameEntered(String name) {
				Log.i(TAG, "changing activity " + scene.get_name() + " to name: " + name);
				renamedScene = scene;
				DssService.changeActivityName(getApplicationContext(), scene.get_roomId(), scene.get_groupNumber(),
						scene.get_sceneId(), name);
			}
		});
	}

	private void setUpActivity(DsScene scene) {
		Intent intent = new Intent(this, ActivitySettingsConfig.class);
		intent.putExtra(ActivitySettingsConfig.EXTRA_ROOM_ID, scene.get_roomId());
		// Read with getLongExtra, so it must be put as a long.
		intent.putExtra(ActivitySettingsConfig.EXTRA_SCENE_ID, scene.get_sceneId());
		intent.putExtra(ActivitySettingsConfig.EXTRA_GROUP_NUMBER, scene.get_groupNumber());
		intent.putExtra(ActivitySettingsConfig.EXTRA_CURRENT_NAME, scene.get_name());
		startActivityForResult(intent, REQUEST_CODE_ACTIVITY_CONFIG);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_ACTIVITY_CONFIG && resultCode == ConfigurationScreen.ACTIVITIES_CHANGED) {
			setResult(ConfigurationScreen.ACTIVITIES_CHANGED);
		}
	}

	@Override
	public void onBackPressed() {
		// Back from the activities goes to the rooms first.
		if (room != null) {
			showRooms();
		} else {
			super.onBackPressed();
		}
	}

	public void goBackClick(View v) {
		onBackPressed();
	}

	/**
	 * The activities of the room as ActivityOverview shows them: the groups with connected devices
	 * (1 to 5) and the ventilation groups in ascending order, each with its activities, the
	 * ventilation groups with their active ones only.
	 */
	static List<DsScene> getActivities(DsRoom room) {
		Set<Integer> groups = Sets.newHashSet();
		if (room.get_groupsWithConnectedDevices() != null) {
			groups.addAll(room.get_groupsWithConnectedDevices());
		}
		Map<Integer, Set<Integer>> ventilationScenes = room.get_roomVentilationAndAirRecirculationSceneIdsPerGroupId();
		if (ventilationScenes != null) {
			groups.addAll(ventilationScenes.keySet());
		}

		List<DsScene> activities = Lists.newArrayList();
		for (int group : Ordering.natural().sortedCopy(groups)) {
			for (DsScene scene : room.get_scenes()) {
				if (scene.get_groupNumber() != group) {
					continue;
				}
				if (ventilationScenes != null && ventilationScenes.containsKey(group)
					&& !ventilationScenes.get(group).contains((int) scene.get_sceneId())) {
					continue;
				}
				activities.add(scene);
			}
		}
		return activities;
	}

	/**
	 * The group names of ActivityOverview's headers.
	 */
	private String getGroupName(int group) {
		switch (group) {
		case 1:
			return getString(R.string.group_name_light);
		case 2:
			return getString(R.string.group_name_shade);
		case 3:
			return getString(R.string.group_name_climate);
		case 4:
			return getString(R.string.group_name_audio);
		case 5:
			return getString(R.string.group_name_video);
		case 10:
			return getString(R.string.group_name_ventilation);
		case 12:
			return getString(R.string.group_name_recirculation);
		default:
			return getString(R.string.group_name_pattern, group);
		}
	}
}

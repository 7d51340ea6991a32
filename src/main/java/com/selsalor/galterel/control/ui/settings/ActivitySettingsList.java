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
import android.util.Log;
import android.widget.Toast;

import com.selsalor.galterel.control.App;
import com.selsalor.galterel.control.GAHelper;
import com.selsalor.galterel.control.R;
import com.selsalor.galterel.control.data.config.app.RoomsStore;
import com.selsalor.galterel.control.data.dss.direct_1_17_0.DssService;
import com.selsalor.galterel.control.dto.DsRoom;
import com.selsalor.galterel.control.dto.DsScene;
import com.selsalor.galterel.control.events.SceneRenamedEvent;
import com.selsalor.galterel.control.ui.overview.ActivityOverview;
import com.google.common.collect.Lists;
import com.google.common.eventbus.Subscribe;

import java.util.List;

public class ActivitySettingsList extends SettingsListActivity {

	private static final String TAG = ActivitySettingsList.class.getSimpleName();

	private static final int REQUEST_CODE_ACTIVITY_CONFIG = 5510;

	/**
	 * The activities of room, in the order of the list.
	 */
	private final List<DsScene> scenes = Lists.newArrayList();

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

	@Override
	protected String getRoomsTitle() {
		return "2. " + getString(R.string.activities_title);
	}

	@Override
	protected void roomClicked(DsRoom room) {
		showActivities(room);
	}

	@Override
	protected void entryClicked(int position) {
		openActivity(scenes.get(position));
	}

	private void showActivities(DsRoom newRoom) {
		scenes.clear();
		scenes.addAll(getActivities(newRoom));
		List<String> names = Lists.newArrayList();
		for (DsScene scene : scenes) {
			names.add(getString(R.string.activity_group_pattern, ActivityOverview.getGroupName(this, scene.get_groupNumber()), scene.get_name()));
		}
		showEntries(newRoom, names);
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

	/**
	 * The activities of the room as ActivityOverview shows them: its groups in ascending order, each
	 * with its activities.
	 */
	static List<DsScene> getActivities(DsRoom room) {
		List<DsScene> activities = Lists.newArrayList();
		for (int group : ActivityOverview.getActivityGroups(room)) {
			activities.addAll(ActivityOverview.getActivities(room, group));
		}
		return activities;
	}
}

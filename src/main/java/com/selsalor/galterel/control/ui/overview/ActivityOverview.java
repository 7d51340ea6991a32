/*
 * Lists the activities (scenes) of one room, grouped under a header for each device group of the
 * room, with the group's last called activity marked. A tap calls the activity; the small button
 * of a row opens its advanced control (AdvancedButtonShade in room mode for the shade group,
 * AdvancedActivityButton otherwise). The devices button opens DeviceOverview and remembers the page
 * it hands back, so the next visit opens the same page. The list is drawn from RoomsStore in
 * onCreate and onResume and again on ActivitiesChangedEvent and SceneActivatedEvent; onResume also
 * asks for fresh activities.
 */
package com.selsalor.galterel.control.ui.overview;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selsalor.galterel.control.App;
import com.selsalor.galterel.control.GAHelper;
import com.selsalor.galterel.control.R;
import com.selsalor.galterel.control.data.config.app.RoomsStore;
import com.selsalor.galterel.control.data.dss.direct_1_17_0.DssService;
import com.selsalor.galterel.control.dto.DsRoom;
import com.selsalor.galterel.control.dto.DsScene;
import com.selsalor.galterel.control.events.ActivitiesChangedEvent;
import com.selsalor.galterel.control.events.SceneActivatedEvent;
import com.selsalor.galterel.control.ui.ConnectivityMonitoringFragmentActivity;
import com.selsalor.galterel.control.ui.helper.ConsumptionHelper;
import com.selsalor.galterel.control.ui.helper.TiltDetector;
import com.selsalor.galterel.control.ui.settings.ConfigurationScreen;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.google.common.eventbus.Subscribe;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class ActivityOverview extends ConnectivityMonitoringFragmentActivity {

	private static final String EXTRA_ROOM_ID = "com.galterel.roomId";

	private static final String TAG = ActivityOverview.class.getSimpleName();

	private static final int REQUEST_CODE_BASE_ACTIVITIES = 100;
	/**
	 * 100 + 4000 = 4100 for DeviceOverview, 4101 for the configuration screen and 4102 for the
	 * advanced controls.
	 */
	private static final int REQUEST_CODE_DEVICE_OVERVIEW = REQUEST_CODE_BASE_ACTIVITIES + 4000;
	private static final int REQUEST_CODE_CONFIGURATION_SCREEN = REQUEST_CODE_DEVICE_OVERVIEW + 1;
	private static final int REQUEST_CODE_ADVANCED_BUTTON = REQUEST_CODE_DEVICE_OVERVIEW + 2;

	/**
	 * Initialised and enabled in onCreate, then resumed and paused with the activity.
	 */
	private final TiltDetector tiltDetector = new TiltDetector();

	private final ConsumptionHelper consumption = new ConsumptionHelper(this, R.id.ConsumptionTextView, R.id.ConsumptionColor);

	private int roomId;

	/**
	 * The DeviceOverview page to open; starts at 0 and follows the page DeviceOverview hands back.
	 */
	private int currentPage = 0;

	/**
	 * The rows of the list: an Integer is a group header, a DsScene an activity of the group above
	 * it. Refilled in place by updateActivityList.
	 */
	private final List<Object> rows = Lists.newArrayList();

	/**
	 * The last called scene of each shown group, read when the list is drawn.
	 */
	private final Map<Integer, Long> lastCalledScenes = Maps.newHashMap();

	private TextView roomNameTv;

	private ActivityListAdapter adapter;

	private FavoritesBarFragment favoritesBarFragment;

	@Subscribe
	public void onEvent(ActivitiesChangedEvent event) {
		// DsServiceHelper.signal posts on the main thread; runOnUiThread keeps a post from another
		// thread safe too.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateActivityList();
				favoritesBarFragment.updateFavoriteList();
			}
		});
	}

	@Subscribe
	public void onEvent(SceneActivatedEvent event) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateActivityList();
				favoritesBarFragment.updateFavoriteList();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		tiltDetector.onResume();
		favoritesBarFragment.updateFavoriteList();
		App.eventBus.register(this);
		consumption.onResume();
		// Drawing reads the last called scene of each group, which must happen before the reply
		// of updateActivties arrives: a room only records it for groups that were read before.
		updateActivityList();
		DssService.updateActivties(getApplicationContext());

		GAHelper.sendScreenViewEvent("Overview Activities");
	}

	@Override
	protected void onPause() {
		super.onPause();
		consumption.onPause();
		App.eventBus.unregister(this);

		tiltDetector.onPause();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.overview_activities);
		favoritesBarFragment = (FavoritesBarFragment) (getSupportFragmentManager().findFragmentById(R.id.FavoritesBar));
		tiltDetector.init(this);
		tiltDetector.enable();

		roomId = getIntent().getIntExtra(EXTRA_ROOM_ID, -1);
		roomNameTv = (TextView) findViewById(R.id.currentRoomTextView);

		ListView activityList = (ListView) findViewById(R.id.activityList);
		adapter = new ActivityListAdapter();
		activityList.setAdapter(adapter);
		activityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Object row = rows.get(position);
				if (row instanceof DsScene) {
					callActivity((DsScene) row);
				}
			}
		});

		updateActivityList();
		consumption.update();

		initMenuButton();
	}

	private void initMenuButton() {
		View menuButton = findViewById(R.id.menuButton);
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(ActivityOverview.this, ConfigurationScreen.class),
					REQUEST_CODE_CONFIGURATION_SCREEN);
				overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
			}
		});
	}

	public void goBackClick(View view) {
		finish();
	}

	/**
	 * Opens the room's devices on the page last handed back by DeviceOverview.
	 */
	public void devicesClick(View view) {
		Intent myIntent = new Intent(this, DeviceOverview.class);
		myIntent.putExtra(DeviceOverview.EXTRA_ROOM_ID, roomId);
		myIntent.putExtra(DeviceOverview.EXTRA_GROUP_NUMBER, currentPage);
		startActivityForResult(myIntent, REQUEST_CODE_DEVICE_OVERVIEW);
	}

	private void callActivity(DsScene scene) {
		DssService.callActivity(getApplicationContext(), roomId, scene.get_groupNumber(), scene.get_sceneId(), false);
		GAHelper.sendSceneCalledEvent(scene.get_name());
	}

	/**
	 * The shade group gets the room's shade control, every other group the activity's control.
	 */
	private void advancedButtonClick(DsScene scene) {
		Intent myIntent;
		if (scene.get_groupNumber() == 2) {
			myIntent = new Intent(this, AdvancedButtonShade.class);

			myIntent.putExtra(AdvancedButtonShade.EXTRA_ROOM_ID, roomId);
			myIntent.putExtra(AdvancedButtonShade.EXTRA_CURRENT_NAME, roomNameTv.getText().toString());
			myIntent.putExtra(AdvancedButtonShade.EXTRA_TYPE_NAME, getGroupName(this, 2));
			// Room mode: the shade screen calls its scenes on the room's shade group.
			myIntent.putExtra(AdvancedButtonShade.EXTRA_IS_DEVICE, false);
		} else {
			myIntent = new Intent(this, AdvancedActivityButton.class);

			myIntent.putExtra(AdvancedActivityButton.EXTRA_ROOM_ID, roomId);
			// Read with getLong, so it must be put as a long.
			myIntent.putExtra(AdvancedActivityButton.EXTRA_SCENE_ID, scene.get_sceneId());
			myIntent.putExtra(AdvancedActivityButton.EXTRA_GROUP_NUMBER, scene.get_groupNumber());
			myIntent.putExtra(AdvancedActivityButton.EXTRA_CURRENT_NAME, scene.get_name());
			myIntent.putExtra(AdvancedActivityButton.EXTRA_TYPE_NAME, getGroupName(this, scene.get_groupNumber()));
			myIntent.putExtra(AdvancedActivityButton.EXTRA_IS_DEVICE, false);
		}
		startActivityForResult(myIntent, REQUEST_CODE_ADVANCED_BUTTON);
		overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
	}

	/**
	 * A page handed back by DeviceOverview is kept for its next start. Any other OK closes this
	 * screen too, passing the close up the chain as DeviceOverview does, and SERVERS_CHANGED is
	 * passed up to RoomOverview. The no-network alert's OK leaves this screen open.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_DEVICE_OVERVIEW && resultCode == RESULT_OK && data != null && data.hasExtra(DeviceOverview.EXTRA_GROUP_NUMBER)) {
			currentPage = data.getIntExtra(DeviceOverview.EXTRA_GROUP_NUMBER, 0);
		} else if (requestCode != RoomOverview.REQUEST_CODE_CONNECTIVITY_CHANGED && (resultCode == RESULT_OK || resultCode == ConfigurationScreen.SERVERS_CHANGED)) {
			setResult(resultCode);
			finish();
		}
	}

	/**
	 * Refills the rows from the room in RoomsStore: the groups of getActivityGroups, each with its
	 * activities. Groups without activities yet are left out.
	 */
	private void updateActivityList() {
		rows.clear();
		lastCalledScenes.clear();
		DsRoom room = RoomsStore.get_room_by_id(roomId);
		if (room == null) {
			Log.w(TAG, "Unknown room " + roomId);
		} else {
			roomNameTv.setText(room.get_name());

			for (int group : getActivityGroups(room)) {
				List<DsScene> scenes = getActivities(room, group);
				// Read for every group, even one without activities yet, so that the room records
				// the group's last called scene from now on.
				lastCalledScenes.put(group, room.get_lastCalledScene(group));
				if (!scenes.isEmpty()) {
					rows.add(group);
					rows.addAll(scenes);
				}
			}
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * The groups whose activities are shown, in ascending order: the groups with connected devices
	 * (1 to 5) and the ventilation groups with active scenes. ActivitySettingsList lists the same.
	 */
	public static List<Integer> getActivityGroups(DsRoom room) {
		Set<Integer> groups = Sets.newHashSet();
		if (room.get_groupsWithConnectedDevices() != null) {
			groups.addAll(room.get_groupsWithConnectedDevices());
		}
		Map<Integer, Set<Integer>> ventilationScenes = room.get_roomVentilationAndAirRecirculationSceneIdsPerGroupId();
		if (ventilationScenes != null) {
			groups.addAll(ventilationScenes.keySet());
		}
		return Ordering.natural().sortedCopy(groups);
	}

	/**
	 * The activities of the room in group, in the room's order.
	 */
	public static List<DsScene> getActivities(DsRoom room, int group) {
		Map<Integer, Set<Integer>> ventilationScenes = room.get_roomVentilationAndAirRecirculationSceneIdsPerGroupId();
		List<DsScene> scenes = Lists.newArrayList();
		for (DsScene scene : room.get_scenes()) {
			if (scene.get_groupNumber() != group) {
				continue;
			}
			// Ventilation groups show only their active scenes.
			if (ventilationScenes != null && ventilationScenes.containsKey(group)
				&& !ventilationScenes.get(group).contains((int) scene.get_sceneId())) {
				continue;
			}
			scenes.add(scene);
		}
		return scenes;
	}

	/**
	 * The name of a group's header, also used by ActivitySettingsList.
	 */
	public static String getGroupName(Context context, int group) {
		switch (group) {
		case 1:
			return context.getString(R.string.group_name_light);
		case 2:
			return context.getString(R.string.group_name_shade);
		case 3:
			return context.getString(R.string.group_name_climate);
		case 4:
			return context.getString(R.string.group_name_audio);
		case 5:
			return context.getString(R.string.group_name_video);
		case 10:
			return context.getString(R.string.group_name_ventilation);
		case 12:
			return context.getString(R.string.group_name_recirculation);
		default:
			return context.getString(R.string.group_name_pattern, group);
		}
	}

	/**
	 * Two row types over the shared rows list: group headers, which cannot be clicked, and
	 * activities, marked when they are the group's last called scene.
	 */
	private class ActivityListAdapter extends BaseAdapter {

		private static final int TYPE_GROUP = 0;
		private static final int TYPE_ACTIVITY = 1;

		@Override
		public int getCount() {
			return rows.size();
		}

		@Override
		public Object getItem(int position) {
			return rows.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return (rows.get(position) instanceof DsScene) ? TYPE_ACTIVITY : TYPE_GROUP;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return getItemViewType(position) == TYPE_ACTIVITY;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			Object row = rows.get(position);
			if (!(row instanceof DsScene)) {
				if (view == null) {
					view = LayoutInflater.from(ActivityOverview.this).inflate(R.layout.overview_activities_group, parent, false);
				}
				((TextView) view.findViewById(R.id.groupTextView)).setText(getGroupName(ActivityOverview.this, (Integer) row));
				return view;
			}

			if (view == null) {
				view = LayoutInflater.from(ActivityOverview.this).inflate(R.layout.overview_activities_item, parent, false);
			}
			final DsScene scene = (DsScene) row;
			((TextView) view.findViewById(R.id.activityTextView)).setText(scene.get_name());

			// The dot has the colour of the advanced control: cyan for group 4, yellow otherwise.
			ImageView activeImageView = (ImageView) view.findViewById(R.id.activeImageView);
			activeImageView.setImageResource(scene.get_groupNumber() == 4 ? R.drawable.cyan_dot : R.drawable.yellow_dot);
			Long lastCalledScene = lastCalledScenes.get(scene.get_groupNumber());
			boolean active = lastCalledScene != null && lastCalledScene == scene.get_sceneId();
			activeImageView.setVisibility(active ? View.VISIBLE : View.INVISIBLE);

			// Set again on every bind, replacing the listener of a recycled row.
			view.findViewById(R.id.advancedButton).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					advancedButtonClick(scene);
				}
			});
			return view;
		}
	}
}

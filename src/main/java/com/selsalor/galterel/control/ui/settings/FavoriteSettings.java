/*
 * The favorites entry of ConfigurationScreen: the activities of every room (as ActivityOverview
 * lists them, labelled with their room as on the favorites bar) and then the user-defined actions,
 * each checked if it is a favorite. Checking or unchecking one stores it at once in
 * FavoriteActivitiesStore, for the server in use, and makes this screen answer
 * ConfigurationScreen.FAVORITES_CHANGED, so that the caller redraws its favorites bar.
 */
package com.selsalor.galterel.control.ui.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selsalor.galterel.control.GAHelper;
import com.selsalor.galterel.control.R;
import com.selsalor.galterel.control.data.config.app.FavoriteActivitiesStore;
import com.selsalor.galterel.control.data.config.app.RoomsStore;
import com.selsalor.galterel.control.data.config.app.UserDefinedActionsCache;
import com.selsalor.galterel.control.dto.DsRoom;
import com.selsalor.galterel.control.dto.DsScene;
import com.selsalor.galterel.control.ui.ConnectivityMonitoringFragmentActivity;
import com.google.common.collect.Lists;

import java.util.List;

public class FavoriteSettings extends ConnectivityMonitoringFragmentActivity {

	/**
	 * The activities and actions, in the order of names.
	 */
	private final List<DsScene> scenes = Lists.newArrayList();
	private final List<String> names = Lists.newArrayList();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_list);

		((TextView) findViewById(R.id.titleTextView)).setText("2. " + getString(R.string.favorites_title));

		for (DsRoom room : RoomsStore.get_roomsSorted()) {
			for (DsScene scene : ActivitySettingsList.getActivities(room)) {
				scenes.add(scene);
				names.add(getString(R.string.favorite_pattern, room.get_name(), scene.get_name()));
			}
		}
		for (DsScene action : UserDefinedActionsCache.get_userDefinedActions()) {
			scenes.add(action);
			names.add(action.get_name());
		}

		final ListView list = (ListView) findViewById(android.R.id.list);
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names));
		for (int position = 0; position < scenes.size(); position++) {
			list.setItemChecked(position, FavoriteActivitiesStore.isFavorite(scenes.get(position)));
		}
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list has already toggled the check when this is called.
				FavoriteActivitiesStore.setFavorite(scenes.get(position), list.isItemChecked(position));
				setResult(ConfigurationScreen.FAVORITES_CHANGED);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		GAHelper.sendScreenViewEvent("Settings Favorites");
	}

	public void goBackClick(View v) {
		onBackPressed();
	}
}

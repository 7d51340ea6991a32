/*
 * The list screens of ConfigurationScreen over settings_list.xml: first the rooms of RoomsStore
 * under the title of the screen; a tapped room goes to the subclass, which may show the room's
 * entries (showEntries) under the title "3. <room>"; back from the entries shows the rooms again.
 */
package com.selsalor.galterel.control.ui.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selsalor.galterel.control.R;
import com.selsalor.galterel.control.data.config.app.RoomsStore;
import com.selsalor.galterel.control.dto.DsRoom;
import com.selsalor.galterel.control.ui.ConnectivityMonitoringFragmentActivity;
import com.google.common.collect.Lists;

import java.util.List;

public abstract class SettingsListActivity extends ConnectivityMonitoringFragmentActivity {

	/**
	 * What the list shows, in the order of names: the rooms, or the entries of room.
	 */
	private final List<DsRoom> rooms = Lists.newArrayList();
	private final List<String> names = Lists.newArrayList();
	private ArrayAdapter<String> adapter;

	private TextView titleView;

	/**
	 * The room whose entries are shown; null while the rooms are shown.
	 */
	protected DsRoom room;

	/**
	 * The title above the rooms, e.g. "2. Devices".
	 */
	protected abstract String getRoomsTitle();

	protected abstract void roomClicked(DsRoom room);

	/**
	 * A tap on the entry at position of the room shown; only lists that show entries have any.
	 */
	protected void entryClicked(int position) {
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
					roomClicked(rooms.get(position));
				} else {
					entryClicked(position);
				}
			}
		});
		showRooms();
	}

	protected void showRooms() {
		room = null;
		rooms.clear();
		rooms.addAll(RoomsStore.get_roomsSorted());
		names.clear();
		for (DsRoom r : rooms) {
			names.add(r.get_name());
		}
		adapter.notifyDataSetChanged();
		titleView.setText(getRoomsTitle());
	}

	/**
	 * Shows entryNames, the entries of newRoom in the order of the subclass's list.
	 */
	protected void showEntries(DsRoom newRoom, List<String> entryNames) {
		room = newRoom;
		names.clear();
		names.addAll(entryNames);
		adapter.notifyDataSetChanged();
		titleView.setText("3. " + room.get_name());
	}

	@Override
	public void onBackPressed() {
		// Back from the entries goes to the rooms first.
		if (room != null) {
			showRooms();
		} else {
			super.onBackPressed();
		}
	}

	public void goBackClick(View v) {
		onBackPressed();
	}
}

/*
 * The settings menu that the overview and control screens open from their menu button. Each row
 * of the configuration_entries array opens one settings screen for a result, and a change there is
 * passed back to the caller as one of the result codes below, which RoomOverview and
 * DeviceOverview compare with ==. A new entry is a new array item plus its case in onItemClick.
 */
package com.selsalor.galterel.control.ui.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.selsalor.galterel.control.GAHelper;
import com.selsalor.galterel.control.R;
import com.selsalor.galterel.control.ui.ConnectivityMonitoringFragmentActivity;

public class ConfigurationScreen extends ConnectivityMonitoringFragmentActivity {

	/**
	 * Result codes for the caller; distinct, and none equals RESULT_OK or RESULT_CANCELED.
	 */
	public static final int SERVERS_CHANGED = Activity.RESULT_FIRST_USER + 1;
	public static final int ROOMS_CHANGED = Activity.RESULT_FIRST_USER + 2;
	public static final int ACTIVITIES_CHANGED = Activity.RESULT_FIRST_USER + 3;
	public static final int FAVORITES_CHANGED = Activity.RESULT_FIRST_USER + 4;

	/**
	 * Positions in the configuration_entries array.
	 */
	private static final int ENTRY_SERVERS = 0;
	private static final int ENTRY_DEVICES = 1;
	private static final int ENTRY_ROOMS = 2;
	private static final int ENTRY_ACTIVITIES = 3;
	private static final int ENTRY_FAVORITES = 4;

	private static final int REQUEST_CODE_SERVER_SETTINGS = 5100;
	private static final int REQUEST_CODE_DEVICE_SETTINGS = 5200;
	private static final int REQUEST_CODE_ROOM_SETTINGS = 5300;
	private static final int REQUEST_CODE_ACTIVITY_SETTINGS = 5500;
	private static final int REQUEST_CODE_FAVORITE_SETTINGS = 5600;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_configuration);

		ListView entryList = (ListView) findViewById(android.R.id.list);
		entryList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.configuration_entries)));
		entryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch (position) {
					case ENTRY_SERVERS:
						startActivityForResult(new Intent(ConfigurationScreen.this, ServerSettings.class), REQUEST_CODE_SERVER_SETTINGS);
						break;
					case ENTRY_DEVICES:
						startActivityForResult(new Intent(ConfigurationScreen.this, DeviceSettingsList.class), REQUEST_CODE_DEVICE_SETTINGS);
						break;
					case ENTRY_ROOMS:
						startActivityForResult(new Intent(ConfigurationScreen.this, RoomSettingsList.class), REQUEST_CODE_ROOM_SETTINGS);
						break;
					case ENTRY_ACTIVITIES:
						startActivityForResult(new Intent(ConfigurationScreen.this, ActivitySettingsList.class), REQUEST_CODE_ACTIVITY_SETTINGS);
						break;
					case ENTRY_FAVORITES:
						startActivityForResult(new Intent(ConfigurationScreen.this, FavoriteSettings.class), REQUEST_CODE_FAVORITE_SETTINGS);
						break;
					default:
						break;
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		GAHelper.sendScreenViewEvent("Settings");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A changed server set is passed straight up, so the caller reconnects.
		if (requestCode == REQUEST_CODE_SERVER_SETTINGS && resultCode == SERVERS_CHANGED) {
			setResult(SERVERS_CHANGED);
			finish();
		}
		// A changed device, room, activity or favorites stay the result until this screen is left,
		// so the caller reloads its rooms or redraws its favorites then.
		if (resultCode == ROOMS_CHANGED || resultCode == ACTIVITIES_CHANGED || resultCode == FAVORITES_CHANGED) {
			setResult(resultCode);
		}
	}

	@Override
	public void finish() {
		super.finish();
		// The reverse of the push-up with which the callers open this screen.
		overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
	}

	public void goBackClick(View v) {
		onBackPressed();
	}
}

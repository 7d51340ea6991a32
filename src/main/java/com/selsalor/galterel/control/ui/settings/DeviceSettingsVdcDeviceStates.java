/*
 * Lists the operational states of a vdc device, one row per state with its title and value, in
 * title order. The states come in the intent from getCallingIntent, as DeviceSettingsDetails read
 * them; this screen reads nothing itself and returns no result.
 */
package com.selsalor.galterel.control.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.selsalor.galterel.control.GAHelper;
import com.selsalor.galterel.control.R;
import com.selsalor.galterel.control.ui.ConnectivityMonitoringFragmentActivity;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DeviceSettingsVdcDeviceStates extends ConnectivityMonitoringFragmentActivity {

	/**
	 * Serializable extra: the states, state title to value.
	 */
	private static final String EXTRA_STATES = "com.galterel.states";

	private static final String KEY_TITLE = "title";
	private static final String KEY_VALUE = "value";

	public static Intent getCallingIntent(Context context, Map<String, String> states) {
		Intent intent = new Intent(context, DeviceSettingsVdcDeviceStates.class);
		// Copied into a HashMap, so that the extra is Serializable whatever map is given.
		intent.putExtra(EXTRA_STATES, new HashMap<String, String>(states));
		return intent;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_vdc_device_states);

		Map<String, String> states = (Map<String, String>) getIntent().getSerializableExtra(EXTRA_STATES);
		List<Map<String, String>> rows = Lists.newArrayList();
		if (states != null) {
			for (Map.Entry<String, String> state : new TreeMap<String, String>(states).entrySet()) {
				rows.add(ImmutableMap.of(KEY_TITLE, state.getKey(), KEY_VALUE, state.getValue() == null ? "" : state.getValue()));
			}
		}

		ListView stateList = (ListView) findViewById(android.R.id.list);
		stateList.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
				new String[] { KEY_TITLE, KEY_VALUE }, new int[] { android.R.id.text1, android.R.id.text2 }));
	}

	@Override
	protected void onResume() {
		super.onResume();
		GAHelper.sendScreenViewEvent("Settings Devices States");
	}

	public void goBackClick(View v) {
		onBackPressed();
	}
}

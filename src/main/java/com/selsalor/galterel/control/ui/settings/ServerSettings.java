/*
 * Lists the saved connections by name and holds a form for a new one: a name, a local server or a
 * cloud account, the server address (local only), the cloud to use, user and password. Connecting
 * with the form or picking a saved connection saves it and opens LoginDialogActivity for it; a
 * successful login returns ConfigurationScreen.SERVERS_CHANGED, so the caller reconnects.
 * Started with the relogin extra (by ConnectivityMonitoringFragmentActivity when the server asks
 * for credentials), it opens the login dialog for the active connection at once and finishes when
 * that returns.
 * A plain Activity, not a ConnectivityMonitoringFragmentActivity, so it is never covered by the
 * no-network alert; it shows login errors itself while it is in front.
 */
package com.selsalor.galterel.control.ui.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.selsalor.galterel.control.App;
import com.selsalor.galterel.control.GAHelper;
import com.selsalor.galterel.control.R;
import com.selsalor.galterel.control.data.config.connection.ConnectionConfigService;
import com.selsalor.galterel.control.data.config.connection.ConnectionData;
import com.selsalor.galterel.control.data.connection.Connection;
import com.selsalor.galterel.control.events.ShowLoginErrorDialogEvent;
import com.selsalor.galterel.control.ui.dialog.LoginDialogActivity;
import com.selsalor.galterel.control.ui.helper.DialogHelper;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.eventbus.Subscribe;

import java.util.List;

public class ServerSettings extends Activity {

	private static final String TAG = ServerSettings.class.getSimpleName();

	/**
	 * Boolean extra: only log in again with the active connection, then finish.
	 */
	private static final String EXTRA_RELOGIN = "com.galterel.relogin";

	private static final int REQUEST_CODE_LOGIN_DIALOG = 5110;

	/**
	 * ConnectionData types: a server on the local network, or a cloud account.
	 */
	private static final int TYPE_LOCAL = 0;
	private static final int TYPE_CLOUD = 1;

	private boolean relogin;

	/**
	 * The saved connections, in the order of the names that serverNames shows.
	 */
	private final List<ConnectionData> connections = Lists.newArrayList();
	private final List<String> serverNames = Lists.newArrayList();
	private ArrayAdapter<String> adapter;

	private EditText nameView;
	private RadioGroup typeGroup;
	private EditText urlView;
	private Spinner cloudSpinner;
	private EditText userView;
	private EditText passwordView;

	@Subscribe
	public void onEvent(ShowLoginErrorDialogEvent event) {
		DialogHelper.showInformationDialog(this, event.getTitle(), event.getMessage(), event.getShowButton());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_servers);
		initServerList();
		initForm();

		relogin = getIntent().getBooleanExtra(EXTRA_RELOGIN, false);
		// After a recreation the login dialog is already open.
		if (relogin && savedInstanceState == null) {
			ConnectionData active = Connection.getActiveConnectionData();
			if (active == null) {
				Log.w(TAG, "No active connection to log in again with");
				finish();
			} else {
				login(active, null);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		App.eventBus.register(this);
		updateServerList();
		GAHelper.sendScreenViewEvent("Settings Servers");
	}

	@Override
	protected void onPause() {
		super.onPause();
		App.eventBus.unregister(this);
	}

	private void initServerList() {
		ListView serverList = (ListView) findViewById(R.id.serverList);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, serverNames);
		serverList.setAdapter(adapter);
		serverList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				login(connections.get(position), null);
			}
		});
	}

	private void initForm() {
		nameView = (EditText) findViewById(R.id.serverName);
		typeGroup = (RadioGroup) findViewById(R.id.connectionType);
		urlView = (EditText) findViewById(R.id.serverUrl);
		cloudSpinner = (Spinner) findViewById(R.id.cloudSpinner);
		userView = (EditText) findViewById(R.id.serverUser);
		passwordView = (EditText) findViewById(R.id.serverPassword);

		// The names are string references, which a TypedArray resolves.
		TypedArray cloudNames = getResources().obtainTypedArray(R.array.debug_cloud_names);
		List<String> names = Lists.newArrayList();
		for (int i = 0; i < cloudNames.length(); i++) {
			names.add(cloudNames.getString(i));
		}
		cloudNames.recycle();
		ArrayAdapter<String> cloudAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, names);
		cloudAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cloudSpinner.setAdapter(cloudAdapter);

		// A cloud account reaches its server through the cloud, so it has no address to enter.
		typeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				urlView.setVisibility(checkedId == R.id.typeCloud ? View.GONE : View.VISIBLE);
			}
		});
	}

	private void updateServerList() {
		connections.clear();
		connections.addAll(ConnectionConfigService.getAllConnectionData());
		serverNames.clear();
		for (ConnectionData data : connections) {
			serverNames.add(data.getName());
		}
		adapter.notifyDataSetChanged();
	}

	public void connectClick(View v) {
		boolean cloud = typeGroup.getCheckedRadioButtonId() == R.id.typeCloud;
		String url = urlView.getText().toString().trim();
		String user = userView.getText().toString().trim();
		if (!cloud && url.isEmpty()) {
			Toast.makeText(this, R.string.servers_url_missing, Toast.LENGTH_LONG).show();
			return;
		}

		ConnectionData data = new ConnectionData();
		String name = nameView.getText().toString().trim();
		// Without a name the connection is listed by its address, or by the account's user.
		if (name.isEmpty()) {
			name = cloud ? user : url;
		}
		data.setName(name);
		data.setType(cloud ? TYPE_CLOUD : TYPE_LOCAL);
		if (!cloud) {
			// A cloud account gets its server address from the cloud at login.
			data.setUrl(url);
		}
		data.setCloudUrl(getResources().getStringArray(R.array.debug_cloud_urls)[cloudSpinner.getSelectedItemPosition()]);
		data.setUser(user);
		login(data, passwordView.getText().toString());
	}

	/**
	 * Saves the connection first, so that it has an id and a successful login stores it as the last
	 * used one under that id, then opens the login dialog; an empty password makes the dialog ask.
	 */
	private void login(ConnectionData data, String password) {
		ConnectionConfigService.saveConnectionData(data);
		Intent intent = new Intent(this, LoginDialogActivity.class);
		intent.putExtra(LoginDialogActivity.EXTRA_DATA, data);
		if (!Strings.isNullOrEmpty(password)) {
			intent.putExtra(LoginDialogActivity.EXTRA_PASS, password);
		}
		startActivityForResult(intent, REQUEST_CODE_LOGIN_DIALOG);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_CODE_LOGIN_DIALOG) return;

		if (relogin) {
			// Nobody waits for a result in relogin mode.
			finish();
		} else if (resultCode == RESULT_OK) {
			setResult(ConfigurationScreen.SERVERS_CHANGED);
			finish();
		}
		// A cancelled login leaves the list and the form as they are.
	}

	public void goBackClick(View v) {
		onBackPressed();
	}
}

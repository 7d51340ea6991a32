package com.selsalor.galterel.control.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selsalor.galterel.control.GAHelper;
import com.selsalor.galterel.control.R;
import com.selsalor.galterel.control.ui.settings.ConfigurationScreen;
import com.selsalor.galterel.control.ui.settings.ServerSettings;

/**
 * First start screen, shown while no connection is saved. It leads to the server settings and
 * answers RESULT_OK once a connection has been saved and logged into there; back leaves
 * RESULT_CANCELED, which closes the app.
 */
public class WelcomeActivity extends Activity {

	private static final int REQUEST_CODE_SERVER_SETTINGS = 4010;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
	}

	@Override
	protected void onResume() {
		super.onResume();
		GAHelper.sendScreenViewEvent("Welcome");
	}

	public void setUpConnectionClick(View v) {
		startActivityForResult(new Intent(this, ServerSettings.class), REQUEST_CODE_SERVER_SETTINGS);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result keeps the welcome screen, so the user can try again.
		if (requestCode == REQUEST_CODE_SERVER_SETTINGS && resultCode == ConfigurationScreen.SERVERS_CHANGED) {
			setResult(RESULT_OK);
			finish();
		}
	}
}

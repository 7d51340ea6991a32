package com.selsalor.galterel.control;

import android.app.Application;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.selsalor.galterel.control.data.config.connection.ConnectionConfigService;
import com.selsalor.galterel.control.data.config.connection.ConnectionData;
import com.selsalor.galterel.control.data.connection.Connection;
import com.google.common.eventbus.EventBus;

/**
 * The application: holds the event bus and, at start, prepares the connection to the last used
 * server so that the first screen only has to refresh its session.
 */
public class App extends Application {

	/** Delivers on the posting thread; the data layer posts its events on the main thread. */
	public static final EventBus eventBus = new EventBus();

	/** Serializes the blocking reads that several loaders run at once. */
	public static final Object REQUEST_LOCK = new Object();

	/** True while a credentials dialog is open, so that only one is started. */
	public static volatile boolean credentialsDialogShown;

	private static App instance;

	public static App getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		ConnectionData lastUsed = ConnectionConfigService.getLastUsedConnectionData();
		if (lastUsed != null) {
			Connection.reconnectConnectionService(lastUsed, null, null, null, false);
		}
	}

	public static void hideIME(View... views) {
		InputMethodManager imm = (InputMethodManager) instance.getSystemService(Context.INPUT_METHOD_SERVICE);
		for (View view : views) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
}

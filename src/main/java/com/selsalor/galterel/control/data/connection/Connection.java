package com.selsalor.galterel.control.data.connection;

import com.selsalor.galterel.control.data.config.connection.ConnectionData;
import com.selsalor.galterel.control.data.helper.NopConnectionService;
import com.selsalor.galterel.control.domain.LoginResult;
import com.google.common.base.Strings;

/**
 * Holds the connection service in use: the NopConnectionService until a connection is made.
 */
public class Connection {

	private static volatile ConnectionService connectionService = new NopConnectionService();

	/** Set by the connection service after each login or session refresh. */
	public static volatile boolean isLoggedIn;

	public static ConnectionService getConnectionService() {
		return connectionService;
	}

	public static ConnectionData getActiveConnectionData() {
		return connectionService.getActiveConnectionData();
	}

	public static String getCurrentConnectionUser() {
		ConnectionData data = getActiveConnectionData();
		return data == null ? "" : Strings.nullToEmpty(data.getUser());
	}

	public static LoginResult refreshSessionSync() {
		return connectionService.refreshSessionSync(getActiveConnectionData());
	}

	public static void refreshSession() {
		connectionService.refreshSession(getActiveConnectionData(), false);
	}

	public static void refreshSessionNoWarnings() {
		connectionService.refreshSession(getActiveConnectionData(), true);
	}

	/**
	 * Replaces the connection service with the given one, or with a new one for the data when
	 * none is given, and logs in with the credentials when doLogin is set. The result comes as a
	 * LoginResultEvent.
	 */
	public static synchronized void reconnectConnectionService(ConnectionData data, ConnectionService service, String user, String password, boolean doLogin) {
		connectionService.shutdown();
		isLoggedIn = false;
		connectionService = service != null ? service : new DsConnectionService(data);
		if (doLogin) {
			connectionService.login(data, user, password);
		}
	}
}

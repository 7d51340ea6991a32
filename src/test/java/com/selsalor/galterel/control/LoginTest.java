/*
 * Checks a local login and how a scene call behaves when the server has dropped the session or
 * when there is no network. Both cases run against the inherited server.
 */
package com.selsalor.galterel.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.selsalor.galterel.control.data.config.connection.ConnectionConfigService;
import com.selsalor.galterel.control.data.connection.Connection;
import com.selsalor.galterel.control.data.dss.direct_1_17_0.DssService;
import com.selsalor.galterel.control.domain.LoginResult;
import com.selsalor.galterel.control.events.NoConnectivityEvent;
import com.selsalor.galterel.control.events.SceneActivatedEvent;
import com.selsalor.galterel.control.events.ShowLoginErrorDialogEvent;

import org.junit.Test;

public class LoginTest extends ServerTestBase {

	@Test
	public void loginWithUserAndPasswordSavesTheConnection() {
		assertEquals(LoginResult.LOGIN_RESULT_OK, login(localConnection(), "dssadmin", "dssadmin"));
		assertTrue(Connection.isLoggedIn);
		// A successful login also stores this connection as the last used one.
		assertEquals(server.url(), ConnectionConfigService.getLastUsedConnectionData().getUrl());
	}

	@Test
	public void wrongPasswordNeedsCredentials() {
		assertEquals(LoginResult.LOGIN_RESULT_NEED_CREDENTIALS, login(localConnection(), "dssadmin", "wrong"));
		assertNotNull(find(ShowLoginErrorDialogEvent.class));
	}

	@Test
	public void callAfterDroppedSessionLogsInAgain() {
		login(localConnection(), "dssadmin", "dssadmin");
		// After all sessions are dropped, the call still succeeds and the server records scene 17.
		// So the app logs in again and repeats the call itself.
		server.dropSessions();
		DssService.callActivity(context(), 1, 1, 17, false);
		assertTrue(await(SceneActivatedEvent.class).isSuccess());
		assertEquals(17, server.group(1, 1).optInt("lastCalledScene"));
	}

	@Test
	public void callFailingWithoutNetworkShowsTheAlert() {
		login(localConnection(), "dssadmin", "dssadmin");
		// No active network and a stopped server: the call posts NoConnectivityEvent and also a
		// failed SceneActivatedEvent.
		shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		server.stop();
		DssService.callActivity(context(), 1, 1, 17, false);
		await(NoConnectivityEvent.class);
		assertFalse(await(SceneActivatedEvent.class).isSuccess());
	}
}

package com.selsalor.galterel.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.selsalor.galterel.control.data.config.connection.ConnectionConfigService;
import com.selsalor.galterel.control.data.connection.Connection;
import com.selsalor.galterel.control.data.dss.direct_1_17_0.DssService;
import com.selsalor.galterel.control.domain.LoginResult;
import com.selsalor.galterel.control.events.SceneActivatedEvent;
import com.selsalor.galterel.control.events.ShowLoginErrorDialogEvent;

import org.junit.Test;

public class LoginTest extends ServerTestBase {

	@Test
	public void loginWithUserAndPasswordSavesTheConnection() {
		assertEquals(LoginResult.LOGIN_RESULT_OK, login(localConnection(), "dssadmin", "dssadmin"));
		assertTrue(Connection.isLoggedIn);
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
		server.dropSessions();
		DssService.callActivity(context(), 1, 1, 17, false);
		assertTrue(await(SceneActivatedEvent.class).isSuccess());
		assertEquals(17, server.group(1, 1).optInt("lastCalledScene"));
	}
}

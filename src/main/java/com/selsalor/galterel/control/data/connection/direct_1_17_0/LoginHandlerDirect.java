/*
 * Runs in up to two phases. When both user and password are given, it first trades them for an
 * enabled application token. Then, with the stored token, it checks the version, reads the server
 * id and opens a session. The first failing step ends the login with its result.
 */
package com.selsalor.galterel.control.data.connection.direct_1_17_0;

import android.content.Context;
import android.util.Log;

import com.selsalor.galterel.control.App;
import com.selsalor.galterel.control.R;
import com.selsalor.galterel.control.data.connection.ConnectionHandler;
import com.selsalor.galterel.control.data.connection.LoginHandler;
import com.selsalor.galterel.control.data.connection.json.JSONTags;
import com.selsalor.galterel.control.data.helper.CommandBuilder;
import com.selsalor.galterel.control.data.helper.DsServiceHelper;
import com.selsalor.galterel.control.data.helper.EncodingHelper;
import com.selsalor.galterel.control.domain.LoginResult;
import com.google.common.base.Strings;

import org.json.JSONObject;

/**
 * Logs in to a server on the local network. User and password give a session, with which an
 * application token is requested and enabled; later logins use that token alone.
 */
public class LoginHandlerDirect extends LoginHandler {

	private static final String TAG = LoginHandlerDirect.class.getSimpleName();

	public LoginHandlerDirect(ConnectionHandler connectionHandler) {
		super(connectionHandler);
	}

	@Override
	public LoginResult login(String user, String password, boolean silent) {
		// A refresh passes nulls and skips straight to the stored token; an empty user or password
		// counts as missing.
		if (!Strings.isNullOrEmpty(user) && !Strings.isNullOrEmpty(password)) {
			LoginResult ret = getEnabledAppToken(user, password);
			if (ret != LoginResult.LOGIN_RESULT_OK) {
				return ret;
			}
		}

		// After a successful first phase the token was just stored, so this only stops a login
		// that has neither credentials nor a saved token.
		if (Strings.isNullOrEmpty(connectionData.getApplicationToken())) {
			return LoginResult.LOGIN_RESULT_NEED_CREDENTIALS;
		}
		// Short-circuits, so a failed version check skips the server id request.
		if (!checkVersion(silent) || !updateServerId(silent)) {
			return LoginResult.LOGIN_RESULT_NOT_OK;
		}
		switch (refreshSession(silent)) {
			case OK:
				return LoginResult.LOGIN_RESULT_OK;
			case INVALID_APP_TOKEN:
				// The server no longer knows the token, so the user is asked again.
				connectionData.setApplicationToken(null);
				connectionData.setHasValidAppToken(false);
				return LoginResult.LOGIN_RESULT_NEED_CREDENTIALS;
			default:
				return LoginResult.LOGIN_RESULT_NOT_OK;
		}
	}

	/**
	 * A refused login means NEED_CREDENTIALS. A failed token request or enabling means NOT_OK and
	 * stores nothing, so any previous token stays.
	 */
	private LoginResult getEnabledAppToken(String user, String password) {
		JSONObject session = sendDirect(new CommandBuilder("/json/system/login")
				.addParameter("user", EncodingHelper.getEncodedString(user))
				.addParameterEncoded("password", password), R.string.login_failed_could_not_verify_message);
		if (session == null) {
			return LoginResult.LOGIN_RESULT_NEED_CREDENTIALS;
		}
		Context app = App.getInstance();
		JSONObject token = sendDirect(new CommandBuilder("/json/system/requestApplicationToken")
				.addParameterEncoded("applicationName", app.getString(app.getApplicationInfo().labelRes)), R.string.login_failed_communication_error);
		String applicationToken = DsServiceHelper.getString(token, JSONTags.APPLICATION_TOKEN, null);
		// A missing token skips the enable request; the session token is sent with an empty
		// default.
		if (applicationToken == null || sendDirect(new CommandBuilder("/json/system/enableToken")
				.addParameterEncoded(JSONTags.APPLICATION_TOKEN, applicationToken)
				.addParameterEncoded(JSONTags.TOKEN, DsServiceHelper.getString(session, JSONTags.TOKEN, "")), R.string.login_failed_communication_error) == null) {
			Log.w(TAG, "Could not get an enabled application token");
			return LoginResult.LOGIN_RESULT_NOT_OK;
		}
		// Stored only after enabling succeeded, so a token that was never enabled does not replace
		// the saved one.
		connectionData.setApplicationToken(applicationToken);
		connectionData.setUser(user);
		return LoginResult.LOGIN_RESULT_OK;
	}
}

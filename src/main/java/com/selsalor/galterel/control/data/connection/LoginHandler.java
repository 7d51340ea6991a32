/*
 * The steps run without a session, through the connection handler, and write what they learn into
 * the shared connection data: the server id, the vdc token and the valid-token flag. Each step
 * reports twice. Its return value tells the subclass what happened, and showLoginErrorDialog posts
 * a dialog event unless the instance's silent field is set. Subclasses call the steps in their own
 * order from login.
 */
package com.selsalor.galterel.control.data.connection;

import android.util.Log;

import com.selsalor.galterel.control.App;
import com.selsalor.galterel.control.R;
import com.selsalor.galterel.control.data.config.connection.ConnectionData;
import com.selsalor.galterel.control.data.connection.exception.NeedsSessionRefreshException;
import com.selsalor.galterel.control.data.connection.json.JSONTags;
import com.selsalor.galterel.control.data.helper.CommandBuilder;
import com.selsalor.galterel.control.data.helper.DsServiceHelper;
import com.selsalor.galterel.control.data.helper.JSONCallbackBase;
import com.selsalor.galterel.control.data.helper.VersionHelper;
import com.selsalor.galterel.control.domain.LoginResult;
import com.selsalor.galterel.control.events.ShowLoginErrorDialogEvent;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs in to the server of a connection. The steps shared by all kinds of login are here: the
 * server's version and id, a session from the application token, and the vdc token.
 */
public abstract class LoginHandler {

	/**
	 * INVALID_APP_TOKEN means the server answered but refused the token, while NOT_OK means no
	 * usable answer came. This lets a caller drop the token only in the first case.
	 */
	public enum RefreshSessionResult {
		OK, INVALID_APP_TOKEN, NOT_OK
	}

	private static final String TAG = LoginHandler.class.getSimpleName();
	private static final String MIN_DSS_VERSION = "1.17.0";

	protected final ConnectionHandler connectionHandler;
	protected final ConnectionData connectionData;

	/** Set for each login: a silent login shows no error dialog. */
	boolean silent;

	public LoginHandler(ConnectionHandler connectionHandler) {
		this.connectionHandler = connectionHandler;
		this.connectionData = connectionHandler.getConnectionData();
	}

	public abstract LoginResult login(String user, String password, boolean silent);

	/**
	 * True only when the request succeeded and the version passed the minimum check. If the
	 * request failed, sendDirect has already shown its dialog; the result is null, so the version
	 * dialog is skipped. A reply without a version field is read as an empty string and still goes
	 * through the comparison.
	 */
	protected boolean checkVersion(boolean silent) {
		JSONObject result = sendDirect(new CommandBuilder("/json/system/version"), R.string.login_failed_communication_error);
		String version = VersionHelper.extractVersion(DsServiceHelper.getString(result, JSONTags.VERSION, ""));
		if (result != null && !VersionHelper.dssVersionIsNewerThanMinVersion(version, MIN_DSS_VERSION)) {
			Log.w(TAG, "Server version " + version + " is older than " + MIN_DSS_VERSION);
			showLoginErrorDialog(R.string.login_failed_title, R.string.login_failed_version_message);
			return false;
		}
		return result != null;
	}

	/**
	 * On failure the stored server id is left unchanged. A reply without the field stores an empty
	 * string.
	 */
	protected boolean updateServerId(boolean silent) {
		JSONObject result = sendDirect(new CommandBuilder("/json/system/getDSID"), R.string.login_failed_communication_error);
		if (result == null) {
			return false;
		}
		connectionData.setServerId(DsServiceHelper.getString(result, JSONTags.DSID, ""));
		return true;
	}

	/** Gets a new session for the stored application token. */
	protected RefreshSessionResult refreshSession(boolean silent) {
		CommandBuilder command = new CommandBuilder("/json/system/loginApplication")
				.addParameterEncoded("loginToken", connectionData.getApplicationToken());
		try {
			JSONObject root = new JSONObject(connectionHandler.sendCommandUnauthenticated(command, true, false));
			// A refusal is the only case that returns INVALID_APP_TOKEN. It posts no dialog, so
			// the subclass can ask for credentials instead.
			if (!JSONCallbackBase.checkSucceededDirect(root)) {
				Log.w(TAG, "Application token refused: " + JSONCallbackBase.getErrorMessageDirect(root));
				return RefreshSessionResult.INVALID_APP_TOKEN;
			}
			// A result without a token field sets a null session token, and the refresh still
			// counts as OK.
			connectionHandler.setSessionToken(DsServiceHelper.getString(JSONCallbackBase.getResultDirect(root), JSONTags.TOKEN, null));
			connectionData.setHasValidAppToken(true);
			return RefreshSessionResult.OK;
		} catch (JSONException | IOException | NeedsSessionRefreshException e) {
			Log.e(TAG, "Could not refresh the session", e);
			showLoginErrorDialog(R.string.login_failed_no_connection_title, R.string.login_failed_no_connection_message);
			return RefreshSessionResult.NOT_OK;
		}
	}

	/** Asks the cloud for the token that the server's vdc pages take; a failure leaves it unset. */
	protected void getVdcToken(String serverId, String applicationToken) {
		CommandBuilder command = new CommandBuilder("public/accessmanagement/v1_0/RemoteConnectivity/GetVdcToken")
				.addParameterEncoded("dssid", serverId)
				.addParameterEncoded(JSONCallbackBase.PARAM_APP_TOKEN, applicationToken);
		try {
			JSONObject root = new JSONObject(connectionHandler.sendCommandUnauthenticated(command, false, true));
			// A non-OK return code, or any caught exception, skips the setter, so whatever vdc
			// token was stored before remains; the user sees nothing.
			if (JSONCallbackBase.getReturnCodeCloud(root) == JSONCallbackBase.RETURN_CODE_OK) {
				connectionData.setVdcToken(DsServiceHelper.getString(JSONCallbackBase.getResponseCloud(root), "Token", null));
			}
		} catch (JSONException | IOException | NeedsSessionRefreshException | IllegalArgumentException e) {
			Log.w(TAG, "Could not get a vdc token", e);
		}
	}

	protected void showLoginErrorDialog(int titleRes, int messageRes) {
		// Reads the instance field, not the silent parameter the steps receive, so the value set
		// by the connection service for the current login decides.
		if (!silent) {
			App.eventBus.post(new ShowLoginErrorDialogEvent(titleRes, messageRes, true));
		}
	}

	/** Sends an unauthenticated command to the server; the result part of a good answer, else null. */
	protected JSONObject sendDirect(CommandBuilder command, int refusedMessageRes) {
		try {
			JSONObject root = new JSONObject(connectionHandler.sendCommandUnauthenticated(command, true, false));
			// A refusal shows the caller's message under the generic title; for example, the
			// credentials login passes the could-not-verify message, while the other steps pass
			// the communication error.
			if (JSONCallbackBase.checkSucceededDirect(root)) {
				return JSONCallbackBase.getResultDirect(root);
			}
			Log.w(TAG, command.build() + " failed: " + JSONCallbackBase.getErrorMessageDirect(root));
			showLoginErrorDialog(R.string.login_failed_title, refusedMessageRes);
		} catch (JSONException e) {
			Log.e(TAG, "Could not parse result", e);
			showLoginErrorDialog(R.string.login_failed_title, R.string.login_failed_communication_error);
		} catch (IOException | NeedsSessionRefreshException e) {
			Log.e(TAG, "Could not communicate with server", e);
			showLoginErrorDialog(R.string.login_failed_no_connection_title, R.string.login_failed_no_connection_message);
		}
		// Every failure has already posted its own dialog before reaching here, so callers only
		// need to check for null.
		return null;
	}
}

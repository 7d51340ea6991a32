/*
 * Logs a user into the cloud. When both credentials are given, it first trades them for an
 * application token and relay URL. Then it runs a version check, a server-id update and a session
 * refresh in that order, stopping at the first failure. After a fresh token it retries the refresh
 * while the token is still reported invalid. The inherited connectionData is the shared state:
 * getEnabledAppToken fills it and login reads and clears it.
 */
package com.selsalor.galterel.control.data.connection.cloud_1_0;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.selsalor.galterel.control.App;
import com.selsalor.galterel.control.R;
import com.selsalor.galterel.control.data.connection.ConnectionHandler;
import com.selsalor.galterel.control.data.connection.LoginHandler;
import com.selsalor.galterel.control.data.connection.exception.NeedsSessionRefreshException;
import com.selsalor.galterel.control.data.helper.CommandBuilder;
import com.selsalor.galterel.control.data.helper.EncodingHelper;
import com.selsalor.galterel.control.data.helper.JSONCallbackBase;
import com.selsalor.galterel.control.data.helper.UUIDHelper;
import com.selsalor.galterel.control.domain.LoginResult;
import com.google.common.base.Strings;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginHandlerCloud extends LoginHandler
{
	private static final String TAG = LoginHandlerCloud.class.getSimpleName();
	
	public LoginHandlerCloud(ConnectionHandler connectionHandler)
	{
		super(connectionHandler);
	}

	@Override
	public LoginResult login(String user, String password, boolean silent)
	{
		Log.d("LOGIN-TRACE", "Cloud LoginHandler start logging in");
		
		// use the credentials passed in to get an application token
		boolean gotAFreshAppToken = false;
		// If either value is null or empty, no token is fetched and login relies on a token
		// already held in connectionData.
		if (!Strings.isNullOrEmpty(user) 
				&& !Strings.isNullOrEmpty(password))
		{
			Log.d("LOGIN-TRACE", "-- credentials were passed in, use them to get a new enabled application token from the cloud");
			
			LoginResult ret = getEnabledAppToken(user, password);
			
			// Any failure from the fetch, NOT_OK or NEED_CREDENTIALS, is returned unchanged, so
			// the later steps never run.
			if(ret != LoginResult.LOGIN_RESULT_OK) {
				Log.d("LOGIN-TRACE", "  -- could not get an enabled app token from the cloud");
				return ret;
			}
			
			gotAFreshAppToken = true;
		}
		
		// The checks form an else-if chain: a missing token, then checkVersion, then
		// updateServerId, then the session. Each step runs only when all earlier ones passed.
		LoginResult result;
		
		// check if we now have the data we need
		// -> app token
		if(Strings.isNullOrEmpty(connectionData.getApplicationToken()))
		{
			Log.d("LOGIN-TRACE", "-- we don't have an application token. we need to ask the user to give us the credentials to retrieve one");
			result = LoginResult.LOGIN_RESULT_NEED_CREDENTIALS;
		} 
		else if (!checkVersion(silent))
		{
			Log.d("LOGIN-TRACE", "-- version check failed");
			result = LoginResult.LOGIN_RESULT_NOT_OK;
		}
		else if (!updateServerId(silent))
		{
			Log.d("LOGIN-TRACE", "-- updating the server id failed");
			result = LoginResult.LOGIN_RESULT_NOT_OK;
		}
		else 
		{
			Log.d("LOGIN-TRACE", "-- we're set for getting a session token");
			
			// refresh the session, it may be invalid
			RefreshSessionResult refreshSessionResult = refreshSession(silent);
			
			// Only a token obtained in this call is waited for; a stored token that refreshes as
			// invalid goes straight to the switch.
			if(gotAFreshAppToken)
			{
				// we need to wait until we get a valid session with the new token
				int sessionWaits = 10;

				// There are at most 10 retries, 2 seconds apart, so about 20 seconds on top of the
				// first refresh. The loop stops as soon as the result is anything other than
				// INVALID_APP_TOKEN.
				while(sessionWaits-- > 0 && refreshSessionResult == RefreshSessionResult.INVALID_APP_TOKEN)
				{
					Log.d("LOGIN-TRACE", "-- token not yet valid, waiting 2 seconds");
					
					try {
						Thread.sleep(2000);
						refreshSessionResult = refreshSession(silent);
					} catch (InterruptedException e) {
						Log.d("LOGIN-TRACE", "-- waiting for a fresh session token failed");
						// NOT_OK ends the loop, because the loop condition needs
						// INVALID_APP_TOKEN.
						refreshSessionResult = RefreshSessionResult.NOT_OK;
					}
				}
			}

			// and get a vdc token for this server
			getVdcToken(connectionData.getServerId(), connectionData.getApplicationToken());
			
			// getVdcToken runs just before this switch, whatever the refresh outcome was.
			switch (refreshSessionResult)
			{
				case OK:
					Log.d("LOGIN-TRACE", "-- refreshing the session token succeeded");
					result = LoginResult.LOGIN_RESULT_OK;
					break;
				case INVALID_APP_TOKEN:
					Log.d("LOGIN-TRACE", "-- app token was not enabled, try to relogin with new credentials");
					// Clearing the token and its validity flag makes the next login call find no
					// token and return NEED_CREDENTIALS.
					connectionData.setApplicationToken(null);
					connectionData.setHasValidAppToken(false);
					result = LoginResult.LOGIN_RESULT_NEED_CREDENTIALS;
					break;
				case NOT_OK:
				default:
					Log.d("LOGIN-TRACE", "-- could not refresh the session");
					result = LoginResult.LOGIN_RESULT_NOT_OK;
					break;
			}
		}
		
		return result;
	}
	
	/**
	 * Sends the unauthenticated GetRelayLinkAndToken command with the user, password, app label,
	 * device model and app UUID. On ReturnCode OK it stores the relay link, token and user in
	 * connectionData. The result stays NOT_OK unless the call succeeds or the credentials are
	 * rejected.
	 */
	private LoginResult getEnabledAppToken(String user, String password)
	{
		LoginResult result = LoginResult.LOGIN_RESULT_NOT_OK;
		if (Strings.isNullOrEmpty(user))
		{
			return result;
		}
		
		// log into the cloud
		String encodedUser = EncodingHelper.getEncodedString(user);
		
		Context app = App.getInstance();
		
		// The user is encoded beforehand and added with addParameter, while the other string
		// values go through addParameterEncoded.
		CommandBuilder cb = new CommandBuilder("public/accessmanagement/v1_0/RemoteConnectivity/GetRelayLinkAndToken")
			.addParameter("user", encodedUser)
			.addParameterEncoded("password", password)
			.addParameterEncoded("appName", app.getString(app.getApplicationInfo().labelRes))
			.addParameterEncoded("mobileName", Build.MODEL)
			.addParameter("mobileAppUuid", UUIDHelper.getUuid());
		
		try
		{
        // send the command to the server
        String commandResult = this.connectionHandler.sendCommandUnauthenticated(cb, false, false);
        
        JSONObject jsonObject = new JSONObject(commandResult);
        
        int returnCode = jsonObject.getInt("ReturnCode");
        if(returnCode == JSONCallbackBase.RETURN_CODE_OK)
        {
            JSONObject responseObject = jsonObject.getJSONObject("Response");

            String url = responseObject.getString("RelayLink");
            // A trailing slash is ensured, so a link ending in "abc" is stored as "abc/".
            if (!url.endsWith("/"))
            {
                url += "/";
            }
            String appToken = responseObject.getString("Token");

            // save the app token and url
            connectionData.setUrl(url);
            connectionData.setApplicationToken(appToken);
            connectionData.setUser(user);
            
            // Only an empty name is replaced by the user, so a name that is already set is kept.
            if(connectionData.getName().isEmpty())
            	connectionData.setName(user);
            
            return LoginResult.LOGIN_RESULT_OK;
        }
        else if(returnCode == JSONCallbackBase.RETURN_CODE_INVALID_CREDENTIALS)
        {
        	// credentials were rejected, ask for them again
        	result = LoginResult.LOGIN_RESULT_NEED_CREDENTIALS;
        	// Rejected credentials give NEED_CREDENTIALS, so the caller can ask for them again,
        	// and an error dialog is still shown.
        	showLoginErrorDialog(R.string.login_failed_title, R.string.login_failed_could_not_verify_cloud_message);
        }
        else
        {
        	// Any other return code keeps NOT_OK and shows the same dialog.
        	showLoginErrorDialog(R.string.login_failed_title, R.string.login_failed_could_not_verify_cloud_message);
        }
		}
		catch (JSONException e) {
			Log.e(TAG, "Could not parse result", e);
			showLoginErrorDialog(R.string.login_failed_title, R.string.login_failed_communication_error);
		} 
		catch (IOException e) {
			Log.e(TAG, "Could not communicate with server", e);
			showLoginErrorDialog(R.string.login_failed_no_connection_title, R.string.login_failed_no_connection_cloud_message);
		} 
		catch (NeedsSessionRefreshException e) {
			// This exception wraps a FileNotFoundException, so its cause is what gets logged.
			Log.e(TAG, "Could not communicate with server", e.getCause());
			showLoginErrorDialog(R.string.login_failed_no_connection_title, R.string.login_failed_no_connection_cloud_message);
		}
		
		return result;
	}
}

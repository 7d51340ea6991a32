package com.selsalor.galterel.control.data.connection;

import com.selsalor.galterel.control.App;
import com.selsalor.galterel.control.data.config.connection.ConnectionData;
import com.selsalor.galterel.control.data.connection.exception.NeedsSessionRefreshException;
import com.selsalor.galterel.control.data.helper.CommandBuilder;
import com.selsalor.galterel.control.data.helper.DsServiceHelper;
import com.selsalor.galterel.control.data.helper.EncodingHelper;
import com.selsalor.galterel.control.data.helper.JSONCallbackBase;
import com.selsalor.galterel.control.events.NoConnectivityEvent;
import com.selsalor.galterel.control.intentservice.DsAndroidHttpClient;
import com.selsalor.galterel.control.ui.helper.ConnectionChecker;
import com.google.common.base.Charsets;
import com.google.common.base.Strings;
import com.turbomanage.httpclient.AsyncCallback;
import com.turbomanage.httpclient.HttpGet;
import com.turbomanage.httpclient.HttpPost;
import com.turbomanage.httpclient.HttpRequest;
import com.turbomanage.httpclient.HttpResponse;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the commands of one connection over HTTP: to the server ("direct", at the connection's
 * url) or to the cloud (at its cloud url). Authenticated commands carry the session token for the
 * server or the application token for the cloud, added on each send.
 */
public class ConnectionHandler {

	/** Work that runs on the connection's worker thread with its handler. */
	public interface ConnectionTask {
		void executeTask(ConnectionHandler connectionHandler);
	}

	private final ConnectionData connectionData;
	private final DsAndroidHttpClient httpClient = new DsAndroidHttpClient("");
	private volatile String sessionToken;

	public ConnectionHandler(ConnectionData connectionData) {
		this.connectionData = connectionData;
	}

	public ConnectionData getConnectionData() {
		return connectionData;
	}

	void setSessionToken(String sessionToken) {
		this.sessionToken = sessionToken;
	}

	String buildUrl(CommandBuilder command, boolean direct, boolean authenticated) {
		String base = Strings.nullToEmpty(direct ? connectionData.getUrl() : connectionData.getCloudUrl());
		// Stored urls end with a slash and paths may start with one.
		String url = base.replaceAll("/+$", "") + "/" + command.build().replaceAll("^/+", "");
		if (authenticated) {
			String token = direct ? sessionToken : connectionData.getApplicationToken();
			url += (url.contains("?") ? "&" : "?") + (direct ? JSONCallbackBase.PARAM_TOKEN : JSONCallbackBase.PARAM_APP_TOKEN)
					+ "=" + EncodingHelper.getEncodedString(Strings.nullToEmpty(token));
		}
		return url;
	}

	public String sendCommandUnauthenticated(CommandBuilder command, boolean direct, boolean useGetMethod) throws IOException, NeedsSessionRefreshException {
		return send(buildUrl(command, direct, false), null, useGetMethod);
	}

	String sendCommandAuthenticated(CommandBuilder command, String body, boolean direct, boolean useGetMethod) throws IOException, NeedsSessionRefreshException {
		return send(buildUrl(command, direct, true), body, useGetMethod);
	}

	/** Sends to the cloud on the calling thread; returns what the callback's onResult returns, null after onFailure. */
	public <T> T sendAndParseCloudGetCommand(CommandBuilder command, JSONCallbackBase<T> callback) {
		return sendAndParse(command, true, callback);
	}

	public <T> T sendAndParseCloudPostCommand(CommandBuilder command, JSONCallbackBase<T> callback) {
		return sendAndParse(command, false, callback);
	}

	private <T> T sendAndParse(CommandBuilder command, boolean useGetMethod, JSONCallbackBase<T> callback) {
		try {
			return parse(sendCommandAuthenticated(command, null, false, useGetMethod), callback);
		} catch (IOException | NeedsSessionRefreshException e) {
			callback.onFailure(JSONCallbackBase.ERROR_SERVER, e.toString());
			return null;
		}
	}

	/** Sends on the HTTP client's own thread, where the callback then runs. */
	<T> void sendAsync(String url, String body, boolean useGetMethod, final JSONCallbackBase<T> callback) {
		AsyncCallback asyncCallback = new AsyncCallback() {
			@Override
			public void onComplete(HttpResponse response) {
				if (response == null) {
					callback.onFailure(JSONCallbackBase.ERROR_SERVER, "no answer");
				} else {
					parse(response.getBodyAsString(), callback);
				}
			}

			@Override
			public void onError(Exception e) {
				// Failing without a network, the request tells the screens, which show the alert.
				if (!ConnectionChecker.isConnected(App.getInstance())) {
					DsServiceHelper.signal(new NoConnectivityEvent());
				}
				callback.onFailure(JSONCallbackBase.ERROR_SERVER, e.toString());
			}
		};
		if (useGetMethod) {
			httpClient.get(url, null, asyncCallback);
		} else if (body == null) {
			httpClient.post(url, null, asyncCallback);
		} else {
			httpClient.post(url, DsAndroidHttpClient.JSON, body.getBytes(Charsets.UTF_8), asyncCallback);
		}
	}

	/**
	 * Like Android's HttpURLConnection, an answer with an error status counts as a
	 * FileNotFoundException, which asks the caller to refresh the session.
	 */
	private String send(String url, String body, boolean useGetMethod) throws IOException, NeedsSessionRefreshException {
		HttpRequest request = useGetMethod ? new HttpGet(url, null)
				: body == null ? new HttpPost(url, null) : new HttpPost(url, null, DsAndroidHttpClient.JSON, body.getBytes(Charsets.UTF_8));
		HttpResponse response = httpClient.execute(request);
		if (response == null) {
			throw new IOException("No answer from " + url);
		}
		if (response.getStatus() >= 400) {
			throw new NeedsSessionRefreshException(new FileNotFoundException(url));
		}
		return response.getBodyAsString();
	}

	private static <T> T parse(String response, JSONCallbackBase<T> callback) {
		JSONObject root;
		try {
			root = new JSONObject(Strings.nullToEmpty(response));
		} catch (JSONException e) {
			callback.onFailure(JSONCallbackBase.ERROR_INVALID_JSON, e.getMessage());
			return null;
		}
		return callback.onResult(root);
	}
}

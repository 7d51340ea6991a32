package com.selsalor.galterel.control.data.connection;

import com.selsalor.galterel.control.data.config.connection.ConnectionData;
import com.selsalor.galterel.control.data.connection.exception.NeedsSessionRefreshException;
import com.selsalor.galterel.control.data.helper.CommandBuilder;
import com.selsalor.galterel.control.data.helper.JSONCallback;
import com.selsalor.galterel.control.data.helper.JSONCallbackBase;
import com.selsalor.galterel.control.domain.LoginResult;

import java.io.IOException;

/**
 * Sends commands to the server ("direct") and to the cloud for one connection. The sendAndParse
 * calls return at once; their callback runs later on a worker thread.
 */
public interface ConnectionService {

	long getActiveConnectionId();

	String getActiveServerId();

	ConnectionData getActiveConnectionData();

	void login(ConnectionData connectionData, String user, String hashedPassword);

	LoginResult refreshSessionSync(ConnectionData connectionData);

	void refreshSession(ConnectionData connectionData, boolean silent);

	void shutdown();

	<T> void sendAndParseCloudGetCommand(CommandBuilder commandURL, JSONCallbackBase<T> callback);

	<T> void sendAndParseCloudPostCommand(CommandBuilder commandURL, JSONCallbackBase<T> callback);

	<T> void sendAndParseCloudPostCommandWithBody(CommandBuilder command, String body, JSONCallbackBase<T> callback);

	<T> void sendAndParseDirectGetCommand(CommandBuilder commandURL, JSONCallbackBase<T> callback);

	<T> void sendAndParseDirectPostCommand(CommandBuilder commandURL, JSONCallbackBase<T> callback);

	<T> void sendAndParseDirectPostCommandWithBody(CommandBuilder command, String body, JSONCallbackBase<T> callback);

	/** Sends at once on the calling thread and returns the answer's body. */
	String sendCommandAuthenticated(CommandBuilder commandURL, String body, boolean direct, boolean useGetMethod) throws IOException, NeedsSessionRefreshException;

	void sendRawCommand(String url, String body, JSONCallback callback, boolean useGetMethod);

	void executeTask(ConnectionHandler.ConnectionTask task);
}

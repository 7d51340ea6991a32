/*
 * Implements ConnectionService with methods that return fixed values or do nothing: -1 as
 * connection id, an empty server id, null connection data, LOGIN_RESULT_OK for a session refresh
 * and an empty string for the authenticated send. Only login acts, passing the connection data and
 * credentials to Connection.reconnectConnectionService.
 */
package com.selsalor.galterel.control.data.helper;

import com.selsalor.galterel.control.data.config.connection.ConnectionData;
import com.selsalor.galterel.control.data.connection.Connection;
import com.selsalor.galterel.control.data.connection.ConnectionHandler;
import com.selsalor.galterel.control.data.connection.ConnectionService;
import com.selsalor.galterel.control.data.connection.exception.NeedsSessionRefreshException;
import com.selsalor.galterel.control.domain.LoginResult;

import java.io.IOException;

public class NopConnectionService implements ConnectionService {
    @Override public long getActiveConnectionId() {
        return -1;
    }

    @Override public String getActiveServerId() {
        return "";
    }

    @Override public ConnectionData getActiveConnectionData() {
        // Returns null, so callers must check before using the result.
        return null;
    }

    @Override public void login(ConnectionData connectionData, String user, String hashedPassword) {
        Connection.reconnectConnectionService(connectionData, null, user, hashedPassword, true);
    }

    @Override public LoginResult refreshSessionSync(ConnectionData connectionData) {
        // Reports success without contacting any server.
        return LoginResult.LOGIN_RESULT_OK;
    }

    @Override public void refreshSession(ConnectionData connectionData, boolean silent) {}

    @Override public void shutdown() {}

    /**
     * Neither onResult nor onFailure of the callback is ever called, here or in the other send
     * methods, so code waiting for a reply gets none.
     */
    @Override public <T> void sendAndParseCloudGetCommand(CommandBuilder commandURL, JSONCallbackBase<T> callback) {}

    @Override public <T> void sendAndParseCloudPostCommand(CommandBuilder commandURL, JSONCallbackBase<T> callback) {}

    @Override public <T> void sendAndParseCloudPostCommandWithBody(CommandBuilder command, String body, JSONCallbackBase<T> callback) {}

    @Override public <T> void sendAndParseDirectGetCommand(CommandBuilder commandURL, JSONCallbackBase<T> callback) {}

    @Override public <T> void sendAndParseDirectPostCommand(CommandBuilder commandURL, JSONCallbackBase<T> callback) {}

    @Override public <T> void sendAndParseDirectPostCommandWithBody(CommandBuilder command, String body, JSONCallbackBase<T> callback) {}

    /**
     * Declares IOException and NeedsSessionRefreshException but never throws either.
     */
    @Override public String sendCommandAuthenticated(CommandBuilder commandURL, String body, boolean direct, boolean useGetMethod) throws IOException, NeedsSessionRefreshException { return ""; }

    @Override public void sendRawCommand(String url, String body, JSONCallback callback, boolean useGetMethod) {}

    /**
     * The task is dropped without being run.
     */
    @Override public void executeTask(ConnectionHandler.ConnectionTask task) {}
}

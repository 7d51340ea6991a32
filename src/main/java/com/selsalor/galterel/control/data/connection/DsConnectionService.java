/*
 * Binds one set of connection data to a connection handler and to a login handler, which is the
 * cloud or the direct kind according to the data's cloud flag. Login, refresh and task requests
 * are queued on a single worker thread, so they run one at a time in submission order.
 * refreshSessionSync runs the same private login on the caller's thread instead. Command sends
 * skip the worker and go straight to the connection handler.
 */
package com.selsalor.galterel.control.data.connection;

import com.selsalor.galterel.control.App;
import com.selsalor.galterel.control.data.config.connection.ConnectionConfigService;
import com.selsalor.galterel.control.data.config.connection.ConnectionData;
import com.selsalor.galterel.control.data.connection.cloud_1_0.LoginHandlerCloud;
import com.selsalor.galterel.control.data.connection.direct_1_17_0.LoginHandlerDirect;
import com.selsalor.galterel.control.data.connection.exception.NeedsSessionRefreshException;
import com.selsalor.galterel.control.data.helper.CommandBuilder;
import com.selsalor.galterel.control.data.helper.JSONCallback;
import com.selsalor.galterel.control.data.helper.JSONCallbackBase;
import com.selsalor.galterel.control.domain.LoginResult;
import com.selsalor.galterel.control.events.LoginResultEvent;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The connection service for one ConnectionData. Logins, session refreshes and tasks run on its
 * worker thread; each ends with a LoginResultEvent and, when it succeeds, saves the data as the
 * last used connection.
 */
public class DsConnectionService implements ConnectionService {

	private final ConnectionData connectionData;
	private final ConnectionHandler connectionHandler;
	private final LoginHandler loginHandler;
	/**
	 * A single thread, so queued logins, refreshes and tasks never overlap. After shutdown,
	 * execute rejects new work with a RejectedExecutionException.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();

	public DsConnectionService(ConnectionData connectionData) {
		this.connectionData = connectionData;
		connectionHandler = new ConnectionHandler(connectionData);
		// The handler is final, so it is chosen once here; a later change to the data's cloud flag
		// does not affect this instance.
		loginHandler = connectionData.isCloudLogin() ? new LoginHandlerCloud(connectionHandler) : new LoginHandlerDirect(connectionHandler);
	}

	@Override
	public long getActiveConnectionId() {
		return connectionData.getId();
	}

	@Override
	public String getActiveServerId() {
		return connectionData.getServerId();
	}

	@Override
	public ConnectionData getActiveConnectionData() {
		return connectionData;
	}

	@Override
	public void login(ConnectionData connectionData, final String user, final String hashedPassword) {
		worker.execute(new Runnable() {
			@Override
			public void run() {
				login(user, hashedPassword, false);
			}
		});
	}

	@Override
	public LoginResult refreshSessionSync(ConnectionData connectionData) {
		// Runs on the caller's thread, not the worker, and always silently. It can therefore run
		// while a queued login is in progress, which is why the private login locks the handler.
		return login(null, null, true);
	}

	@Override
	public void refreshSession(ConnectionData connectionData, final boolean silent) {
		worker.execute(new Runnable() {
			@Override
			public void run() {
				login(null, null, silent);
			}
		});
	}

	private LoginResult login(String user, String password, boolean silent) {
		LoginResult result;
		// The lock keeps the synchronous refresh and a worker login from running the handler at
		// once, because both write its silent field before calling it.
		synchronized (loginHandler) {
			loginHandler.silent = silent;
			result = loginHandler.login(user, password, silent);
		}
		// Any result other than OK clears the global flag, including NEED_CREDENTIALS, so even a
		// failed silent refresh marks the app as logged out.
		Connection.isLoggedIn = result == LoginResult.LOGIN_RESULT_OK;
		if (Connection.isLoggedIn) {
			ConnectionConfigService.setLastUsedConnectionData(connectionData);
		}
		App.eventBus.post(new LoginResultEvent(result));
		return result;
	}

	@Override
	public void shutdown() {
		// Interrupts the running job and drops the queued ones; a dropped login posts no result
		// event.
		worker.shutdownNow();
	}

	@Override
	public <T> void sendAndParseCloudGetCommand(CommandBuilder commandURL, JSONCallbackBase<T> callback) {
		send(commandURL, null, false, true, callback);
	}

	@Override
	public <T> void sendAndParseCloudPostCommand(CommandBuilder commandURL, JSONCallbackBase<T> callback) {
		send(commandURL, null, false, false, callback);
	}

	@Override
	public <T> void sendAndParseCloudPostCommandWithBody(CommandBuilder command, String body, JSONCallbackBase<T> callback) {
		send(command, body, false, false, callback);
	}

	@Override
	public <T> void sendAndParseDirectGetCommand(CommandBuilder commandURL, JSONCallbackBase<T> callback) {
		send(commandURL, null, true, true, callback);
	}

	@Override
	public <T> void sendAndParseDirectPostCommand(CommandBuilder commandURL, JSONCallbackBase<T> callback) {
		send(commandURL, null, true, false, callback);
	}

	@Override
	public <T> void sendAndParseDirectPostCommandWithBody(CommandBuilder command, String body, JSONCallbackBase<T> callback) {
		send(command, body, true, false, callback);
	}

	private <T> void send(CommandBuilder command, String body, boolean direct, boolean useGetMethod, JSONCallbackBase<T> callback) {
		// All six public senders end here and differ only in body and flags; for example, a direct
		// GET is send(command, null, true, true, callback).
		connectionHandler.sendAsync(connectionHandler.buildUrl(command, direct, true), body, useGetMethod, callback);
	}

	@Override
	public String sendCommandAuthenticated(CommandBuilder commandURL, String body, boolean direct, boolean useGetMethod) throws IOException, NeedsSessionRefreshException {
		return connectionHandler.sendCommandAuthenticated(commandURL, body, direct, useGetMethod);
	}

	@Override
	public void sendRawCommand(String url, String body, JSONCallback callback, boolean useGetMethod) {
		connectionHandler.sendAsync(url, body, useGetMethod, callback);
	}

	@Override
	public void executeTask(final ConnectionHandler.ConnectionTask task) {
		worker.execute(new Runnable() {
			@Override
			public void run() {
				// The task runs on the worker, so it starts only after every login or refresh
				// queued before it has finished.
				task.executeTask(connectionHandler);
			}
		});
	}
}

/*
 * An AsyncHttpClient whose requests run one at a time on a single background thread shared by all
 * instances, not on the UI thread. execute queues a runnable, which calls tryMany on the client
 * and passes the response to onComplete, or any exception to onError. Both callbacks run on that
 * background thread. prepareConnection adds the header and socket factory settings to every HTTPS
 * connection. The static block runs ensureCookieManager once, when the class loads, before any
 * client is built.
 */
package com.selsalor.galterel.control.intentservice;

import android.os.Build;

import com.selsalor.galterel.control.data.helper.SSLSocketFactoryCreator;
import com.turbomanage.httpclient.AsyncCallback;
import com.turbomanage.httpclient.AsyncHttpClient;
import com.turbomanage.httpclient.AsyncRequestExecutor;
import com.turbomanage.httpclient.AsyncRequestExecutorFactory;
import com.turbomanage.httpclient.ConsoleRequestLogger;
import com.turbomanage.httpclient.HttpMethod;
import com.turbomanage.httpclient.HttpRequest;
import com.turbomanage.httpclient.HttpResponse;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class DsAndroidHttpClient extends AsyncHttpClient {

	/**
	 * The logger set in the constructor returns this value, so console request logging stays off
	 * until this constant is changed.
	 */
	public static final boolean CONSOLE_LOGGING_ENABLED = false;

	static {
		ensureCookieManager();
	}

	public DsAndroidHttpClient(String url) {
		super(new NonUiThreadAsyncTaskFactory(), url);
		this.setRequestLogger(new ConsoleRequestLogger() {

			@Override
			public boolean isLoggingEnabled() {
				return CONSOLE_LOGGING_ENABLED;
			}
		});
	}

	/**
	 * @param conn
	 *            an instance of HttpUrlConnection with which to configure the
	 *            given client.
	 */
	@Override
	protected void prepareConnection(HttpURLConnection conn, HttpMethod httpMethod, String contentType)
			throws IOException {

		// The base setup runs first; the HTTPS settings below are applied on top of it.
		super.prepareConnection(conn, httpMethod, contentType);
		if (conn instanceof HttpsURLConnection) {
			HttpsURLConnection httpsConn = (HttpsURLConnection) conn;
			fixHangingConnectionIssue(httpsConn);
			httpsConn.setSSLSocketFactory(SSLSocketFactoryCreator.createSslSocketFactory());
			httpsConn.setHostnameVerifier(new HostnameVerifier() {
				@Override
				public boolean verify(String hostname, SSLSession session) {
					return true;
				}
			});
		}
	}

	/**
	 * Sends "Connection: close" on API 14 and later. setRequestProperty throws once the connection
	 * is open, and that case is ignored.
	 */
	private void fixHangingConnectionIssue(URLConnection conn) {
		// Avoid connections hanging during socket close
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			try {
				conn.setRequestProperty("Connection", "close");
			} catch (Exception e) {
				// no problem if we couldn't set this header
			}
		}
	}

	public static class NonUiThreadAsyncTaskFactory implements AsyncRequestExecutorFactory {

		@Override
		public AsyncRequestExecutor getAsyncRequestExecutor(
				AsyncHttpClient client, AsyncCallback callback) {
			return new NonUiThreadDoHttpRequestTask(client, callback);
		}

	}

	public static class NonUiThreadDoHttpRequestTask implements
			AsyncRequestExecutor {

		/**
		 * This is static, so every client and task shares one thread: requests run in the order
		 * they were submitted, and a slow one delays all later ones.
		 */
		private static final ExecutorService executor = Executors
				.newSingleThreadExecutor();

		AsyncHttpClient client;
		AsyncCallback callback;

		public NonUiThreadDoHttpRequestTask(AsyncHttpClient httpClient,
				AsyncCallback callback) {
			client = httpClient;
			this.callback = callback;
		}

		protected Runnable createRunnable(final HttpRequest... params) {
			return new Runnable() {
				@Override
				public void run() {
					try {
						// execute always passes exactly one request; this check only guards direct
						// calls of createRunnable with no arguments.
						if (params == null || params.length <= 0) {
							throw new IllegalArgumentException(
									"DoHttpRequestTask takes exactly one argument of type HttpRequest");
						}
						HttpRequest httpRequest = params[0];
						HttpResponse response = client.tryMany(httpRequest);
						// Each run ends in exactly one callback: onComplete on success, onError
						// for any exception, including the argument check above.
						callback.onComplete(response);
					} catch (Exception e) {
						callback.onError(e);
					}
				}
			};
		}

		/**
		 * Executes async task. This method returns immediately.
		 * 
		 * @param httpRequest
		 */
		@Override
		public void execute(HttpRequest httpRequest) {
			// The runnable waits in the shared queue behind any earlier requests.
			executor.execute(createRunnable(httpRequest));
		}
	}

}

// Stand-in for the TestEnabler app's service (com.galterel.testenabler/.TestEnablerService, an
// outside app), for tests; not the real app. It answers the flags that a test puts into FLAGS.
package com.galterel.testenabler;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TestEnablerService extends Service {

	/** The flags that are on or off, keyed "appName#flagName"; a flag that is absent is off. */
	public static final Map<String, Boolean> FLAGS = new ConcurrentHashMap<String, Boolean>();

	private final ITestEnablerService.Stub binder = new ITestEnablerService.Stub() {
		@Override
		public boolean getFlagState(String appName, String flagName) {
			return Boolean.TRUE.equals(FLAGS.get(appName + "#" + flagName));
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}

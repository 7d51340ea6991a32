/*
 * Checks TestEnablerHelper's flag lookup in Robolectric. A package named like the outside app is
 * installed with a chosen signature, and the real TestEnablerService answers through a forwarding
 * Binder that is registered for the bind intent. check runs the helper and reports whether it
 * bound or unbound any service. getFlagState is read after the checks to see which flag values got
 * through.
 */
package com.selsalor.galterel.control;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.galterel.testenabler.TestEnablerHelper;
import com.galterel.testenabler.TestEnablerService;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TestEnablerTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Plain flag names; the service's keys join the app name and the flag with "#".
	 */
	private final List<String> flags = Arrays.asList("push", "hail");

	private void installTestEnabler(byte[] signature) {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.galterel.testenabler";
		// The two installs differ only in their signature bytes, and the test expects a bind only
		// with the helper's own expected value.
		info.signatures = new Signature[] { new Signature(signature) };
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	/** Runs a check; whether it bound the service. */
	private boolean check(String appName, List<String> flagNames) {
		TestEnablerHelper.checkForTestEnablerService(app, appName, flagNames);
		shadowOf(Looper.getMainLooper()).idle();
		// A bind followed by an unbind still counts, because a finished check leaves its
		// connection only in the unbound list.
		return !shadowOf(app).getBoundServiceConnections().isEmpty() || !shadowOf(app).getUnboundServiceConnections().isEmpty();
	}

	@Test
	public void flagsFromTheTestEnablerService() throws Exception {
		// Push is true and hail is false, so both values can be told apart.
		TestEnablerService.FLAGS.put("galteRel#push", true);
		TestEnablerService.FLAGS.put("galteRel#hail", false);
		// The service lives in the outside app's process, so its binder is reached only through transact.
		final IBinder service = Robolectric.buildService(TestEnablerService.class).create().get().onBind(null);
		IBinder remote = new Binder() {
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
				return service.transact(code, data, reply, flags);
			}
		};
		Intent bind = new Intent().setComponent(new ComponentName("com.galterel.testenabler", "com.galterel.testenabler.TestEnablerService"));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), remote);

		installTestEnabler(new byte[] { 1, 2, 3 });
		assertFalse(check("galteRel", flags));
		assertFalse(TestEnablerHelper.getFlagState("push"));

		// The expected signature is read from the helper's private serviceSignature field by
		// reflection, so the second install matches it.
		Field expected = TestEnablerHelper.class.getDeclaredField("serviceSignature");
		expected.setAccessible(true);
		installTestEnabler((byte[]) expected.get(null));
		// Even with the right signature, a "#" in the app name or in a flag name stops the check
		// before any bind.
		assertFalse(check("galte#Rel", flags));
		assertFalse(check("galteRel", Arrays.asList("push", "ha#il")));

		assertTrue(check("galteRel", flags));
		assertTrue(TestEnablerHelper.getFlagState("push"));
		assertFalse(TestEnablerHelper.getFlagState("hail"));
		// The helper unbinds once it has the flags, so no connection stays bound.
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
	}
}

package com.galterel.testenabler;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Helper class to access the TestEnabler service. It allows to check whether the service is installed and obtain the
 * values of flags for the given app.
 */
public class TestEnablerHelper {

    private static final String TAG = TestEnablerHelper.class.getSimpleName();
    private static final String TESTENABLER_SERVICE_PKG = "com.galterel.testenabler";
    private static final String TESTENABLER_SERVICE_CLASS = "com.galterel.testenabler.TestEnablerService";
    private static final String APPNAME_FLAG_DELIMITER = "#";

    /**
     * The DER-encoded certificate the TestEnabler-service has to be signed with (placeholder value).
     */
    private static final byte[] serviceSignature = {
            (byte) 0x00
    };

    /**
     * The map that stores the flagNames and the state of each flag.
     */
    private static final Map<String, Boolean> FLAGS = Maps.newHashMap();

    /**
     * The interface to the AIDL interface of the TestEnabler-service.
     */
    private static ITestEnablerService mService;

    /**
     * The name of the app that contains the test.
     */
    private static String appName;

    /**
     * The list of all flags.
     */
    private static List<String> flagNames;

    /**
     * The context that is used to bind to the TestEnabler-service.
     */
    private static Context context;

    /**
     * The ServiceConnection that is used when binding to the TestEnabler serivce.
     */
    private static ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = ITestEnablerService.Stub.asInterface(service);
            // Values from an earlier check are dropped, including flags that getFlagState added as
            // false, so only this check's answers remain.
            FLAGS.clear();
            try {
                for (String flag : flagNames) {
                    // If a call throws partway through, the flags already read keep their values
                    // and the rest stay absent, which getFlagState then reports as false.
                    FLAGS.put(flag, mService.getFlagState(appName, flag));
                }
            } catch (RemoteException e) {
                // flags that could not be read stay unset
            } finally {
                // Unbinding in finally releases the connection even when a remote call fails, so
                // each check reads the flags once and does not keep the service bound.
                context.unbindService(mConnection);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the binder reference is dropped here, and flag values already read stay
            // available.
            mService = null;
        }
    };

    /**
     * Returns an array containing all certificates of the given package.
     */
    private static Signature[] getPackageSignatures(Context context, String packageName)
            throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        return pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
    }

    /**
     * Check whether the TestEnabler-service is available and update the local flags when it is.
     *
     * @param context  A context (typically an activity) that is used to bind to the service.
     * @param appName  The name of the app that contains the test.
     * @param flags    A list of names of all flags.
     */
    public static void checkForTestEnablerService(Context context, String appName, List<String> flags) {
        // An invalid app name returns before any state changes, so the previous context, app name
        // and flags stay in place.
        if (!isNameValid(appName)) {
            Log.d(TAG, "Invalid app name: " + appName + ".");
            return;
        }
        // One invalid flag name aborts the whole check, so nothing is stored and no binding
        // happens.
        for (String flag : flags) {
            if (!isNameValid(flag)) {
                Log.d(TAG, "Invalid flag name: " + flag + ".");
                return;
            }
        }
        // These statics must be set before binding because the asynchronous connection callback
        // reads them.
        TestEnablerHelper.context = context;
        TestEnablerHelper.appName = appName;
        TestEnablerHelper.flagNames = flags;
        if (isTestEnablerServiceAvailable(context)) {
            Intent i = new Intent();
            i.setComponent(new ComponentName(TESTENABLER_SERVICE_PKG, TESTENABLER_SERVICE_CLASS));
            context.bindService(i, mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Returns whether the TestEnabler-service is available.
     */
    public static boolean isTestEnablerServiceAvailable(Context context) {
        boolean serviceIsAvailable = false;
        try {
            Signature referenceSignature = new Signature(serviceSignature);
            Signature[] packageSignature = getPackageSignatures(context, TESTENABLER_SERVICE_PKG);
            // Signature equality compares the encoded certificate bytes, so the service counts as
            // available only if at least one of its certificates matches the reference exactly.
            boolean hasCommonSignature = !Collections.disjoint(
                    Lists.newArrayList(referenceSignature),
                    Lists.newArrayList(packageSignature)
            );
            if (hasCommonSignature) {
                serviceIsAvailable = true;
            } else {
                Log.d(TAG, "This app and the service are not signed with the same key.");
            }
        } catch (PackageManager.NameNotFoundException e) {
            // This is also the path taken when the service package is not installed, which yields
            // false.
            Log.d(TAG, "Could not get signatures of this app or the service.");
        }
        return serviceIsAvailable;
    }

    /**
     * Returns a boolean that indicates whether the given flag is on or not.
     * <p>
     *     If the given flag is not contained in the set of flags that are specified when
     *     {@link #checkForTestEnablerService(Context, String, List)} is called, it gets added.
     *     The flag will be set to false as long as there is no (asynchronous) response from the
     *     service. The value will be updated as soon as the previously called method completes.
     * </p>
     */
    public static boolean getFlagState(String flag) {
        // An unknown flag is cached as false, so it is logged only once until the next connection
        // clears the map.
        if (!FLAGS.containsKey(flag)) {
            Log.d(TAG, "Unknown flag " + flag + ".");
            FLAGS.put(flag, false);
        }
        // The map never holds null here because a missing key was just filled, so unboxing cannot
        // fail.
        return FLAGS.get(flag);
    }

    /**
     * Returns whether the given string can be used as a flag name or app name.
     * <p>
     *     A name must not be null or empty and must not contain the delimiter "#".
     * </p>
     */
    private static boolean isNameValid(String name) {
        // Names containing the delimiter "#" are rejected, as are null and empty names.
        return !Strings.isNullOrEmpty(name) && !name.contains(APPNAME_FLAG_DELIMITER);
    }
}

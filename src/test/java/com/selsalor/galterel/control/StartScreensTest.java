/*
 * Drives the app's start screens in Robolectric against the local HomeServer started by the base
 * class: the first start from the room overview through welcome, server settings and the login
 * dialog, a failed login, a later start that reuses the stored connection, the consumption display
 * and the no-network alert. Each test opens a screen with open, picks up each screen it starts
 * with next and closes them with returnTo from the innermost screen outward. Waiting is done with
 * await, which runs the main looper until a condition or event shows up. The size of
 * server.requests() taken before a step marks where that step's requests begin.
 */
package com.selsalor.galterel.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.selsalor.galterel.control.data.config.connection.ConnectionConfigService;
import com.selsalor.galterel.control.data.connection.Connection;
import com.selsalor.galterel.control.data.helper.NopConnectionService;
import com.selsalor.galterel.control.domain.LoginResult;
import com.selsalor.galterel.control.events.LoginResultEvent;
import com.selsalor.galterel.control.ui.NoConnectivityActivity;
import com.selsalor.galterel.control.ui.WelcomeActivity;
import com.selsalor.galterel.control.ui.dialog.LoginDialogActivity;
import com.selsalor.galterel.control.ui.overview.RoomOverview;
import com.selsalor.galterel.control.ui.settings.ConfigurationScreen;
import com.selsalor.galterel.control.ui.settings.ServerSettings;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

public class StartScreensTest extends ScreenFlowTestBase {

	/**
	 * Expected room names of the server's apartment stub; the tests compare them with equals, so a
	 * missing, extra or reordered room fails.
	 */
	private static final List<String> ROOMS = Arrays.asList("Bedroom", "Kitchen", "Living Room");

	@Test
	public void firstStartGoesThroughWelcomeServerSettingsAndLoginToTheRooms() {
		// No connection is stored yet, so the overview is expected to start the welcome screen.
		ActivityController<RoomOverview> overview = open(RoomOverview.class, null);
		ActivityController<WelcomeActivity> welcome = next(overview, WelcomeActivity.class);
		tap(welcome.get(), R.string.welcome_set_up);
		ActivityController<ServerSettings> settings = next(welcome, ServerSettings.class);
		type(settings.get(), R.id.serverName, "Home");
		type(settings.get(), R.id.serverUrl, server.url());
		type(settings.get(), R.id.serverUser, "dssadmin");
		type(settings.get(), R.id.serverPassword, "dssadmin");
		tap(settings.get(), R.string.servers_connect);
		// Tapping connect starts the login dialog, and the test waits for it to finish itself
		// before unwinding any screen.
		final ActivityController<LoginDialogActivity> login = next(settings, LoginDialogActivity.class);
		await(() -> login.get().isFinishing());
		// The screens are unwound from the innermost outward: login into settings, settings into
		// welcome, then welcome into the overview, and only then are the rooms awaited.
		returnTo(settings, login);
		assertEquals(ConfigurationScreen.SERVERS_CHANGED, shadowOf(settings.get()).getResultCode());
		returnTo(welcome, settings);
		returnTo(overview, welcome);

		await(() -> rooms(overview.get()).equals(ROOMS));
		assertFalse(overview.get().isFinishing());
		// The name typed into the form is what the configuration keeps as the last used
		// connection.
		assertEquals("Home", ConnectionConfigService.getLastUsedConnectionData().getName());
	}

	@Test
	public void wrongPasswordBringsTheLoginFormBackWithTheErrorDialog() {
		ActivityController<ServerSettings> settings = open(ServerSettings.class, null);
		type(settings.get(), R.id.serverUrl, server.url());
		type(settings.get(), R.id.serverUser, "dssadmin");
		type(settings.get(), R.id.serverPassword, "wrong");
		tap(settings.get(), R.string.servers_connect);
		final LoginDialogActivity login = next(settings, LoginDialogActivity.class).get();
		// After the failed login the dialog shows its form again instead of finishing, so the
		// form's visibility is the sign to wait for.
		await(() -> login.findViewById(R.id.login_form).isShown());

		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(error.isShowing());
		assertEquals(login.getString(R.string.login_failed_title), shadowOf(error).getTitle().toString());
		assertEquals(login.getString(R.string.login_failed_could_not_verify_message), shadowOf(error).getMessage().toString());
		// The user name from the settings form is carried into the dialog's email field, so only
		// the password has to be typed again.
		assertEquals("dssadmin", ((TextView) login.findViewById(R.id.email)).getText().toString());
		assertFalse(login.isFinishing());

		// the form logs in with the right password
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The same dialog instance is used for the retry: once the error is dismissed, the correct
		// password signs in and the dialog finishes with RESULT_OK.
		type(login, R.id.password, "dssadmin");
		login.findViewById(R.id.sign_in_button).performClick();
		await(() -> login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
	}

	@Test
	public void laterStartLogsInWithTheStoredConnectionWithoutAsking() {
		// an earlier run logged in, which stored the connection
		login(localConnection(), "dssadmin", "dssadmin");
		// the process ends; Robolectric made the app before the test, so its start runs again
		Connection.reconnectConnectionService(null, new NopConnectionService(), null, null, false);
		// Requests from the first login are left out by index, because calledSince looks only at
		// entries from this position on.
		int before = server.requests().size();
		((App) context()).onCreate();

		// App.onCreate has run again with the session cleared, so any login from here must come
		// from the stored connection.
		final ActivityController<RoomOverview> overview = open(RoomOverview.class, null);
		await(() -> rooms(overview.get()).equals(ROOMS));
		// No started activity means neither the welcome screen nor the login screen was opened, so
		// the rooms came without asking the user.
		assertNull(shadowOf(overview.get()).getNextStartedActivity());
		assertTrue(calledSince(before, "/json/system/loginApplication "));
		assertFalse(calledSince(before, "/json/system/login "));
	}

	@Test
	public void consumptionShowsTheWattsAndTheDashWithoutSession() {
		login(localConnection(), "dssadmin", "dssadmin");
		ActivityController<RoomOverview> overview = open(RoomOverview.class, null);
		final TextView watts = (TextView) overview.get().findViewById(R.id.ConsumptionTextView);
		ColorDrawable colour = (ColorDrawable) overview.get().findViewById(R.id.ConsumptionColor).getBackground();
		// the stand-in's two meters draw 74 W and 2 W
		await(() -> watts.getText().toString().equals("76 W"));
		assertEquals(Color.GREEN, colour.getColor());

		// back on the screen after the session has ended
		overview.pause();
		// The session ends while the screen is paused, so on resume there is no connection and the
		// screen shows the dash in grey instead of a reading.
		Connection.reconnectConnectionService(null, new NopConnectionService(), null, null, false);
		overview.resume();
		assertEquals("-", watts.getText().toString());
		assertEquals(Color.GRAY, colour.getColor());
	}

	@Test
	public void noNetworkAlertWhileTheNetworkIsDownAndTheSessionRefreshedOnceItIsBack() {
		login(localConnection(), "dssadmin", "dssadmin");
		ConnectivityManager network = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The network is reported down after the login, so a session exists but the overview
		// starts without connectivity.
		shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		events.clear();
		ActivityController<RoomOverview> overview = open(RoomOverview.class, null);
		// the session refresh of its start, before the one that the network's return brings
		await(LoginResultEvent.class);
		ActivityController<NoConnectivityActivity> alert = next(overview, NoConnectivityActivity.class);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(alert.get().getString(R.string.no_connectivity_title), shadowOf(dialog).getTitle().toString());

		// the airplane mode settings, and the alert again on return
		ResolveInfo airplaneMode = new ResolveInfo();
		airplaneMode.activityInfo = new ActivityInfo();
		airplaneMode.activityInfo.packageName = "com.android.settings";
		airplaneMode.activityInfo.name = "AirplaneModeSettings";
		// A resolving activity is registered for the airplane mode settings intent so that the
		// alert's positive button has a target; the started intent is then checked by its action.
		shadowOf(context().getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS), airplaneMode);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_AIRPLANE_MODE_SETTINGS, shadowOf(alert.get()).getNextStartedActivity().getAction());
		// A pause and resume, as on coming back from settings, followed by a connectivity
		// broadcast while still disconnected, must leave the dialog up and the alert open.
		alert.pause().resume();
		context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(dialog.isShowing());
		assertFalse(alert.get().isFinishing());

		// From here only the network's return is measured: the request index, the events and the
		// overview's started activities are all reset first.
		int before = server.requests().size();
		events.clear();
		shadowOf(overview.get()).clearNextStartedActivities();
		shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		returnTo(overview, alert);
		// The reconnect refreshes the session with loginApplication and reports LOGIN_RESULT_OK,
		// and the overview then starts no further screen.
		assertEquals(LoginResult.LOGIN_RESULT_OK, await(LoginResultEvent.class).getResult());
		assertTrue(calledSince(before, "/json/system/loginApplication "));
		assertNull(shadowOf(overview.get()).getNextStartedActivity());
	}

	/** Whether the stand-in got a call that starts so since it had that many. */
	private boolean calledSince(int before, String call) {
		// The subList starts at before, so earlier requests are skipped; a value of before larger
		// than the list's size makes subList throw.
		List<String> calls = server.requests();
		// Each request is matched by prefix, so a trailing space as in "/json/system/login " keeps
		// it from matching "/json/system/loginApplication ".
		return calls.subList(before, calls.size()).stream().anyMatch(c -> c.startsWith(call));
	}
}

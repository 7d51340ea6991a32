package com.selsalor.galterel.control;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.selsalor.galterel.control.ui.WelcomeActivity;
import com.selsalor.galterel.control.ui.dialog.LoginDialogActivity;
import com.selsalor.galterel.control.ui.overview.RoomOverview;
import com.selsalor.galterel.control.ui.settings.ServerSettings;

import java.net.BindException;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import standin.CloudServer;

/**
 * The start example, left out of the default test run: mvn -q test -Dtest=StartApp
 * Starts the stand-ins on loopback and the launcher screen as Android does, answers the first
 * start's screens as a user would and prints what each screen shows, ending with the rooms.
 */
public class StartApp extends ScreenFlowTestBase {

	@Test
	public void start() throws Exception {
		// The cloud stand-in listens at the app's first cloud address, which the form offers first
		CloudServer cloud = new CloudServer("stubs/server/cloud.json", server);
		try {
			cloud.start(8081);
			System.out.println("Home server stand-in at " + server.url() + ", cloud stand-in at " + cloud.url());
		} catch (BindException e) {
			System.out.println("Home server stand-in at " + server.url() + "; port 8081 is taken, so no cloud stand-in");
		}
		final ActivityController<RoomOverview> overview = open(RoomOverview.class, null);
		ActivityController<WelcomeActivity> welcome = next(overview, WelcomeActivity.class);
		show(welcome.get());
		System.out.println("> tap " + welcome.get().getString(R.string.welcome_set_up));
		tap(welcome.get(), R.string.welcome_set_up);

		ActivityController<ServerSettings> settings = next(welcome, ServerSettings.class);
		show(settings.get());
		enter(settings.get(), R.id.serverUrl, server.url());
		enter(settings.get(), R.id.serverUser, "dssadmin");
		enter(settings.get(), R.id.serverPassword, "dssadmin");
		System.out.println("> tap " + settings.get().getString(R.string.servers_connect));
		tap(settings.get(), R.string.servers_connect);

		final ActivityController<LoginDialogActivity> login = next(settings, LoginDialogActivity.class);
		show(login.get());
		await(() -> login.get().isFinishing());
		returnTo(settings, login);
		returnTo(welcome, settings);
		returnTo(overview, welcome);
		await(() -> !rooms(overview.get()).isEmpty());
		settle(cloud);
		show(overview.get());
		System.out.println("  rooms: " + String.join(", ", rooms(overview.get())));
		cloud.stop();
	}

	/** Runs the main looper until the app has sent nothing new to the stand-ins for a while. */
	private void settle(CloudServer cloud) throws InterruptedException {
		for (int seen = -1, round = 0; seen != server.requests().size() + cloud.requests().size() && round < 20; round++) {
			seen = server.requests().size() + cloud.requests().size();
			for (int i = 0; i < 5; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(50);
			}
		}
	}

	private static void enter(Activity screen, int id, String text) {
		System.out.println("> enter " + ((EditText) screen.findViewById(id)).getHint() + ": " + text);
		type(screen, id, text);
	}

	/** The screen's title and the texts it shows. */
	private static void show(Activity screen) {
		System.out.println("[" + screen.getClass().getSimpleName() + ": " + screen.getTitle() + "]");
		print(screen.getWindow().getDecorView());
	}

	private static void print(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof EditText) {
			System.out.println("  " + ((EditText) view).getHint() + ": " + ((EditText) view).getText());
		} else if (view instanceof TextView && ((TextView) view).length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			print(((ViewGroup) view).getChildAt(i));
		}
	}
}

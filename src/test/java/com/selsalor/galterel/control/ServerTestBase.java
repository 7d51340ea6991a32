package com.selsalor.galterel.control;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.selsalor.galterel.control.data.config.app.RoomsStore;
import com.selsalor.galterel.control.data.config.connection.ConnectionData;
import com.selsalor.galterel.control.data.connection.Connection;
import com.selsalor.galterel.control.data.dss.direct_1_17_0.DssService;
import com.selsalor.galterel.control.data.helper.NopConnectionService;
import com.selsalor.galterel.control.domain.LoginResult;
import com.selsalor.galterel.control.dto.DsDevice;
import com.selsalor.galterel.control.dto.DsRoom;
import com.selsalor.galterel.control.events.LoginResultEvent;
import com.selsalor.galterel.control.events.RoomsChangedEvent;
import com.google.common.base.Supplier;
import com.google.common.eventbus.Subscribe;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.HomeServer;

/**
 * Starts the home server stand-in for each test and records every event posted on the app's bus.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {

	protected HomeServer server;
	protected final List<Object> events = new CopyOnWriteArrayList<Object>();

	private final Object recorder = new Object() {
		@Subscribe
		public void onEvent(Object event) {
			events.add(event);
		}
	};

	@Before
	public void startServer() throws Exception {
		server = new HomeServer("stubs/server/apartment.json");
		server.start(0);
		App.eventBus.register(recorder);
	}

	@After
	public void stopServer() {
		App.eventBus.unregister(recorder);
		Connection.reconnectConnectionService(null, new NopConnectionService(), null, null, false);
		server.stop();
	}

	protected ConnectionData localConnection() {
		ConnectionData data = new ConnectionData();
		data.setName("Home");
		data.setUrl(server.url());
		return data;
	}

	/** Logs in as the login screen does and waits for the result. */
	protected LoginResult login(ConnectionData data, String user, String password) {
		events.clear();
		Connection.reconnectConnectionService(data, null, user, password, true);
		return await(LoginResultEvent.class).getResult();
	}

	protected Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Logs in and loads the rooms as the first screen does; returns them sorted. */
	protected List<DsRoom> loadRooms() {
		login(localConnection(), "dssadmin", "dssadmin");
		DssService.updateRooms(context());
		assertTrue(await(RoomsChangedEvent.class).isSuccess());
		events.clear();
		return RoomsStore.get_roomsSorted();
	}

	/** The loaded device of that name. */
	protected DsDevice device(String name) {
		for (DsRoom room : RoomsStore.get_roomsSorted()) {
			for (DsDevice device : room.get_devices()) {
				if (device.get_name().equals(name)) {
					return device;
				}
			}
		}
		throw new AssertionError("no device " + name);
	}

	/** Waits, running the main looper, until an event of the type has been posted; returns the first. */
	protected <E> E await(final Class<E> type) {
		await(new Supplier<Boolean>() {
			@Override
			public Boolean get() {
				return find(type) != null;
			}
		});
		return find(type);
	}

	protected void await(Supplier<Boolean> condition) {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.get()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("timed out");
	}

	/** Gives the requests under way time to arrive, then runs what they posted. */
	protected static void settle() throws InterruptedException {
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** How many requests the stand-in received that start with the text. */
	protected int count(String request) {
		int n = 0;
		for (String received : server.requests()) {
			if (received.startsWith(request)) {
				n++;
			}
		}
		return n;
	}

	protected <E> E find(Class<E> type) {
		for (Object event : events) {
			if (type.isInstance(event)) {
				return type.cast(event);
			}
		}
		return null;
	}
}

/*
 * Checks how DssService.updateRooms and updateActivties fill RoomsStore and its rooms and devices
 * from the inherited server. HeldQuery takes the place of the connection service, so a test can
 * hold a room update's connected-devices query. The test then either fails that query or replays
 * it after the server drops its sessions, and checks that the update ends with exactly one
 * RoomsChangedEvent. The other tests check names and their order, ids, output modes, colours, vdc
 * actions and the scenes read for each group.
 */
package com.selsalor.galterel.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selsalor.galterel.control.data.config.app.OutputChannelHsvColorStore;
import com.selsalor.galterel.control.data.config.app.RoomsStore;
import com.selsalor.galterel.control.data.config.connection.ConnectionData;
import com.selsalor.galterel.control.data.connection.Connection;
import com.selsalor.galterel.control.data.connection.DsConnectionService;
import com.selsalor.galterel.control.data.dss.direct_1_17_0.DssService;
import com.selsalor.galterel.control.data.helper.CommandBuilder;
import com.selsalor.galterel.control.data.helper.JSONCallbackBase;
import com.selsalor.galterel.control.domain.OutputMode;
import com.selsalor.galterel.control.dto.DsDevice;
import com.selsalor.galterel.control.dto.DsRoom;
import com.selsalor.galterel.control.dto.DsVdcAction;
import com.selsalor.galterel.control.events.ActivitiesChangedEvent;
import com.selsalor.galterel.control.events.LoginResultEvent;
import com.selsalor.galterel.control.events.RoomsChangedEvent;
import com.selsalor.galterel.control.ui.helper.SceneHelper;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class RoomsTest extends ServerTestBase {

	/** Sends as the app does, but holds the first connected-devices query until the test lets it go. */
	private static class HeldQuery extends DsConnectionService {
		/**
		 * Both fields are read by the test's await condition and set by whichever thread sends.
		 * volatile makes the write visible to that thread.
		 */
		volatile CommandBuilder command;
		volatile JSONCallbackBase<Object> callback;

		HeldQuery(ConnectionData data) {
			super(data);
		}

		@SuppressWarnings("unchecked")
		@Override
		public <T> void sendAndParseDirectGetCommand(CommandBuilder command, JSONCallbackBase<T> callback) {
			// Holds only the first command whose built text contains "connectedDevices". Once
			// command is set, the test's replay of it goes through to the server, and every other
			// command passes straight through.
			if (this.command == null && command.build().contains("connectedDevices")) {
				this.callback = (JSONCallbackBase<Object>) callback;
				this.command = command;
			} else {
				super.sendAndParseDirectGetCommand(command, callback);
			}
		}
	}

	/** Logs in through a HeldQuery, starts a room update and waits until the rest of it is done. */
	private HeldQuery updateRoomsHoldingTheConnectedDevices() throws InterruptedException {
		ConnectionData data = localConnection();
		HeldQuery service = new HeldQuery(data);
		// Counts the getInfo requests before the login, so that the wait below can see the one
		// getInfo call this update makes.
		int infos = count("/json/device/getInfo");
		Connection.reconnectConnectionService(data, service, "dssadmin", "dssadmin", true);
		await(LoginResultEvent.class);
		DssService.updateRooms(context());
		// Waits until the query is held and one more getInfo request has reached the server.
		// settle then lets the rest finish, so that the held query is the only open part of the
		// update.
		await(() -> service.command != null && count("/json/device/getInfo") == infos + 1);
		settle();
		return service;
	}

	@Test
	public void updateRoomsFillsTheStore() {
		List<DsRoom> rooms = loadRooms();
		List<String> names = new ArrayList<String>();
		for (DsRoom room : rooms) {
			names.add(room.get_name());
		}
		// The rooms come sorted by name, and so do the living room's devices below.
		assertEquals(Arrays.asList("Bedroom", "Kitchen", "Living Room"), names);

		DsRoom living = rooms.get(2);
		names.clear();
		for (DsDevice device : living.get_devices()) {
			names.add(device.get_name());
		}
		assertEquals(Arrays.asList("Ceiling", "Colour lamp", "Jalousie", "Socket"), names);
		assertEquals(ImmutableSet.of(1, 2), living.get_groupsWithConnectedDevices());
		DsDevice socket = device("Socket");
		// The socket's id is its dSID.
		assertEquals("302ed89f43f00e40000012b3", socket.get_id());
		assertEquals(OutputMode.RELAY_SWITCHED, socket.get_outputMode());
		assertFalse(device("Ceiling").is_colorizable());
		final DsDevice lamp = device("Colour lamp");
		assertTrue(lamp.is_colorizable());
		// The lamp's colour is stored after the update rather than with it, so it is awaited: hue
		// 30, saturation 0.8, brightness 1, the same values getDeviceOutputChannelValueSync reads.
		await(() -> Arrays.equals(new float[] { 30f, 0.8f, 1f }, OutputChannelHsvColorStore.getColor(lamp.get_id())));
		// In the bedroom, group 10 maps to scene ids 0, 5, 6, 7 and 8.
		assertEquals(ImmutableMap.of(10, ImmutableSet.of(0, 5, 6, 7, 8)), rooms.get(0).get_roomVentilationAndAirRecirculationSceneIdsPerGroupId());

		DsDevice coffee = device("Coffee machine");
		names.clear();
		for (DsVdcAction action : coffee.getVdcActions()) {
			names.add(action.getId() + "=" + action.getTitle());
		}
		// The vdc actions keep the server's order, with ids as given, prefixed or not.
		assertEquals(Arrays.asList("std.brew=Brew coffee", "custom.espresso=Espresso", "rinse=Rinse"), names);
		assertEquals(2, coffee.get_vdcTechnicalStateDescriptions().size());
	}

	@Test
	public void roomUpdateEndsOnceWhenTheConnectedDevicesQueryFailsOrIsRetried() throws Exception {
		// The connection fails: the update still ends, without the connected groups
		updateRoomsHoldingTheConnectedDevices().callback.onFailure(JSONCallbackBase.ERROR_SERVER, "Connection refused");
		// The failure still ends the update with success, and room 1 is left with no connected
		// groups.
		assertTrue(await(RoomsChangedEvent.class).isSuccess());
		assertTrue(RoomsStore.get_room_by_id(1).get_groupsWithConnectedDevices().isEmpty());

		// The session ran out: it ends once, after the retry has answered
		events.clear();
		HeldQuery held = updateRoomsHoldingTheConnectedDevices();
		// Nothing has ended yet, because the connected-devices query is still held.
		assertNull(find(RoomsChangedEvent.class));
		server.dropSessions();
		// The replay runs into the dropped session. Only after the retry's answer does the update
		// end, now with groups 1 and 2 for room 1.
		held.sendAndParseDirectGetCommand(held.command, held.callback);
		await(RoomsChangedEvent.class);
		assertEquals(ImmutableSet.of(1, 2), RoomsStore.get_room_by_id(1).get_groupsWithConnectedDevices());
		// settle after the first end, so that a late second RoomsChangedEvent would be recorded
		// before the count.
		settle();
		int ended = 0;
		for (Object event : events) {
			ended += event instanceof RoomsChangedEvent ? 1 : 0;
		}
		assertEquals(1, ended);
	}

	@Test
	public void updateActivitiesGivesTheScenesOfTheRoomsGroups() {
		DsRoom living = loadRooms().get(2);
		// DsRoom keeps a last called scene only for the groups that were read, as a room's screen does
		living.get_lastCalledScene(1);
		DssService.updateActivties(context());
		assertTrue(await(ActivitiesChangedEvent.class).isSuccess());

		// groups 1, 2 and 8 have devices here, each with every default scene
		assertEquals(3 * SceneHelper.defaultSceneIds.size(), living.get_scenes().size());
		// Named scenes take the server's names. Scene 5 in group 2 has none on the server, so it
		// gets SceneHelper's default name for that scene and group.
		assertEquals("Reading", living.get_scene(5, 1).get_name());
		assertEquals("Privacy", living.get_scene(17, 2).get_name());
		assertEquals(SceneHelper.getDefaultSceneName(context(), 5, 2), living.get_scene(5, 2).get_name());
		// The last called scene of group 1, which was read before the update, is now 5.
		assertEquals(5, living.get_lastCalledScene(1));

		// a later structure load keeps the activities until they are read again
		events.clear();
		DssService.updateRooms(context());
		assertTrue(await(RoomsChangedEvent.class).isSuccess());
		// Room 1 is reloaded from the structure and still names scene 5 of group 1 "Reading".
		assertEquals("Reading", RoomsStore.get_room_by_id(1).get_scene(5, 1).get_name());
	}
}

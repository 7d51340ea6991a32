/*
 * Sends device, scene, naming and vdc commands through DssService to the inherited server. It then
 * checks the JSON records the server keeps for devices, groups, zones and meters. Calls whose
 * outcome the app posts as an event are checked through that event. The rest are checked by
 * awaiting a condition on the server's record, because the command reaches the server after the
 * call returns. The hex constants are the keys that server.device uses to look up each device's
 * record.
 */
package com.selsalor.galterel.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selsalor.galterel.control.data.config.app.MetersCache;
import com.selsalor.galterel.control.data.config.app.UserDefinedActionsCache;
import com.selsalor.galterel.control.data.dss.direct_1_17_0.DssService;
import com.selsalor.galterel.control.domain.OutputMode;
import com.selsalor.galterel.control.dto.DsDevice;
import com.selsalor.galterel.control.dto.DsScene;
import com.selsalor.galterel.control.dto.DsVdcAction;
import com.selsalor.galterel.control.events.DeviceStateChangedEvent;
import com.selsalor.galterel.control.events.GotUserDefinedActionsEvent;
import com.selsalor.galterel.control.events.MeterChangedEvent;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ControlTest extends ServerTestBase {

	/**
	 * Keys for server.device; COFFEE has a different length from the others and is also the key
	 * that ReadingsTest uses for the coffee machine.
	 */
	private static final String CEILING = "302ed89f43f00e40000012a1";
	private static final String LAMP = "302ed89f43f00e40000012a2";
	private static final String JALOUSIE = "302ed89f43f00e40000012a3";
	private static final String SOCKET = "302ed89f43f00e40000012b3";
	private static final String COFFEE = "a1b2c3d4e5f60718293a4b5c6d7e8f9000";

	@Test
	public void deviceCommandsChangeTheOutputs() {
		loadRooms();
		DsDevice ceiling = device("Ceiling");
		DssService.turnOffDevice(context(), 1, ceiling);
		// Turning the ceiling off changes both the app's DsDevice and the server's record.
		assertTrue(await(DeviceStateChangedEvent.class).isSuccess());
		assertFalse(ceiling.is_on());
		assertFalse(server.device(CEILING).optBoolean("on"));
		// the socket has no dSUID and goes by its dSID
		DssService.turnOnDevice(context(), 1, device("Socket"));
		await(() -> server.device(SOCKET).optBoolean("on"));
		// The trace on the ceiling: setting the output value to 100 stores value 100, calling
		// scene 5 then stores 255, and one blink raises its blink count to 1.
		DssService.setDeviceOutputValue(ceiling, 100);
		await(() -> server.device(CEILING).optInt("value") == 100);
		DssService.callSceneOnDevice(context(), ceiling, 5);
		await(() -> server.device(CEILING).optInt("value") == 255);
		DssService.blinkDevice(context(), ceiling);
		await(() -> server.device(CEILING).optInt("blinks") == 1);

		// For the jalousie, the output value lands in "position", and the angle is a separate
		// field.
		DssService.setDeviceOutputValue(device("Jalousie"), 1000);
		await(() -> server.device(JALOUSIE).optInt("position") == 1000);
		DssService.setShadeAngle(device("Jalousie"), 200);
		await(() -> server.device(JALOUSIE).optInt("angle") == 200);
		// The hue 120 arrives as given. Saturation 0.5 and brightness 0.4, passed as fractions,
		// arrive as 50 and 40, checked to within 0.01.
		DssService.setDeviceOutputChannelValue(device("Colour lamp"), 120f, 0.5f, 0.4f);
		await(() -> server.device(LAMP).optDouble("hue") == 120);
		assertEquals(50, server.device(LAMP).optDouble("saturation"), 0.01);
		assertEquals(40, server.device(LAMP).optDouble("brightness"), 0.01);
	}

	@Test
	public void activitiesAreCalledUndoneAndSaved() {
		// Only a login is needed here, with no room load: the activity calls use plain ids.
		login(localConnection(), "dssadmin", "dssadmin");
		DssService.callActivity(context(), 1, 1, 17, false);
		await(() -> server.group(1, 1).optInt("lastCalledScene") == 17);
		// In the server's data, scene 17 sets the ceiling to 191. The undo that follows restores
		// the last called scene 5 and the ceiling's value 255.
		assertEquals(191, server.device(CEILING).optInt("value"));
		DssService.undoScene(context(), 1, 1, 17);
		await(() -> server.group(1, 1).optInt("lastCalledScene") == 5);
		assertEquals(255, server.device(CEILING).optInt("value"));
		// saved with the outputs at full, the scene then brings them back to full
		DssService.saveScene(1, 17, 1);
		// The server marks the group as saved. Calling scene 17 again then gives the saved 255
		// instead of 191.
		await(() -> server.group(1, 1).has("saved"));
		DssService.callActivity(context(), 1, 1, 17, false);
		await(() -> server.group(1, 1).optInt("lastCalledScene") == 17);
		assertEquals(255, server.device(CEILING).optInt("value"));
	}

	@Test
	public void renamesAndSettingsReachTheServer() {
		loadRooms();
		// The meters must be cached, because changeMeterName takes a DsMeter from MetersCache.
		DssService.updateMeters(context());
		await(MeterChangedEvent.class);
		// The names contain spaces, &, %, +, = and non-ASCII letters, so each must arrive at the
		// server exactly as sent.
		DssService.changeRoomName(context(), 2, "Küche & Bar");
		DssService.changeActivityName(context(), 1, 1, 5, "Lesen 100%");
		DssService.changeDeviceName(context(), device("Ceiling"), "Decke+Wand");
		DssService.changeMeterName(context(), MetersCache.get_meters(true).get(0), "Kreis=1");
		DssService.assignDeviceToZone(context(), device("Socket"), 2);
		DssService.setDeviceOutputMode(device("Ceiling"), OutputMode.SWITCHED);
		// All six commands are sent before any wait, so the checks do not depend on the order in
		// which they reach the server.
		await(() -> server.zone(2).optString("name").equals("Küche & Bar"));
		await(() -> server.group(1, 1).optJSONObject("scenes").optString("5").equals("Lesen 100%"));
		await(() -> server.device(CEILING).optString("name").equals("Decke+Wand"));
		await(() -> server.meter("302ed89f43f00e4000000a01").optString("name").equals("Kreis=1"));
		await(() -> server.device(SOCKET).optInt("zone") == 2);
		// OutputMode.SWITCHED reaches the server as output mode 16.
		await(() -> server.device(CEILING).optInt("outputMode") == 16);
	}

	@Test
	public void userDefinedActionsAreListedAndRaised() {
		login(localConnection(), "dssadmin", "dssadmin");
		DssService.updateUserDefinedActions(context());
		assertTrue(await(GotUserDefinedActionsEvent.class).isSuccess());
		List<String> names = new ArrayList<String>();
		for (DsScene action : UserDefinedActionsCache.get_userDefinedActions()) {
			names.add(action.get_sceneId() + "=" + action.get_name());
		}
		// The cache lists the actions in this order, each with its own scene id.
		assertEquals(List.of("1025=Party", "1026=Leaving"), names);
		DsScene leaving = Iterables.getLast(UserDefinedActionsCache.get_userDefinedActions());
		// A user-defined action is called like any activity, with its own room, group and scene
		// id. The server records it as a raised event with id 1026, stored as a long.
		DssService.callActivity(context(), leaving.get_roomId(), leaving.get_groupNumber(), leaving.get_sceneId(), false);
		await(() -> server.raisedEvents().contains(1026L));
	}

	@Test
	public void vdcActionChangesTheDeviceState() {
		loadRooms();
		DsDevice coffee = device("Coffee machine");
		// The synchronous state read returns a map from state names to their display values.
		assertEquals(ImmutableMap.of("Operation", "Idle", "Water tank", "Full"), DssService.getDeviceStateSync(coffee));
		DsVdcAction rinse = Iterables.getLast(coffee.getVdcActions());
		DssService.executeVdcAction(rinse.getVdcDeviceDsuid(), rinse.getId());
		await(() -> server.device(COFFEE).optJSONObject("states").optString("operation").equals("rinsing"));
		// The server keeps "rinsing" in lower case, while the synchronous read returns "Rinsing".
		assertEquals("Rinsing", DssService.getDeviceStateSync(coffee).get("Operation"));
	}
}

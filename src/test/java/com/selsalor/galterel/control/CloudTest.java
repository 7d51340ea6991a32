/*
 * Runs login and the cloud services against a cloud server that reads its data from a JSON file
 * and is bound to the inherited server; the cloud is started before each test and stopped after
 * it. Most tests begin with cloudRooms: a cloud login with USER and PASSWORD, then a room load
 * through DssService. They then check the active connection data, how a dropped token is handled,
 * the illuminant check and the dimming curve transfer, and reading, setting and deleting tags.
 * Results come from the events the services post, and events is cleared before a call whose event
 * class was already recorded.
 */
package com.selsalor.galterel.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.selsalor.galterel.control.data.config.app.RoomsStore;
import com.selsalor.galterel.control.data.config.connection.ConnectionData;
import com.selsalor.galterel.control.data.connection.Connection;
import com.selsalor.galterel.control.data.dimwizard.cloud_1_1.DimWizardService;
import com.selsalor.galterel.control.data.dss.direct_1_17_0.DssService;
import com.selsalor.galterel.control.data.materialmaster.cloud_1_0.MaterialMasterService;
import com.selsalor.galterel.control.data.tagging.cloud_1_0.TaggingService;
import com.selsalor.galterel.control.domain.LoginResult;
import com.selsalor.galterel.control.domain.SocketType;
import com.selsalor.galterel.control.dto.DsDevice;
import com.selsalor.galterel.control.dto.DsTag;
import com.selsalor.galterel.control.events.CheckIlluminantResultEvent;
import com.selsalor.galterel.control.events.GetAllTagsReceivedEvent;
import com.selsalor.galterel.control.events.LoginResultEvent;
import com.selsalor.galterel.control.events.RoomsChangedEvent;
import com.selsalor.galterel.control.events.SetTagMaxPowerEvent;
import com.selsalor.galterel.control.events.SetTagSocketTypeEvent;
import com.selsalor.galterel.control.events.ShowLoginErrorDialogEvent;
import com.selsalor.galterel.control.events.TransferingDimmingCurveFinishedEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.CloudServer;

public class CloudTest extends ServerTestBase {

	/**
	 * The credentials the cloud accepts; wrongCloudPasswordNeedsCredentials sends another password
	 * to get a refusal.
	 */
	private static final String USER = "anna@example.com", PASSWORD = "cloud-secret";
	private CloudServer cloud;

	@Before
	public void startCloud() throws Exception {
		// The cloud gets the inherited server, whose URL becomes the active connection's URL after
		// a cloud login (see cloudLoginReadsTheRoomsThroughTheRelayLink).
		cloud = new CloudServer("stubs/server/cloud.json", server);
		cloud.start(0);
	}

	@After
	public void stopCloud() {
		cloud.stop();
	}

	/**
	 * Builds a new connection per login, because cloud.url() is only known once the cloud has
	 * started. Only the type and the cloud URL are set here; the login fills in the server URL,
	 * the name and the vdc token, as the first test checks.
	 */
	private ConnectionData cloudConnection() {
		ConnectionData data = new ConnectionData();
		data.setType(1);
		data.setCloudUrl(cloud.url());
		return data;
	}

	/** Logs in through the cloud and loads the rooms through the relay link; returns the dimmer. */
	private DsDevice cloudRooms() {
		// If this login fails, each test that builds on it stops here, before any service call.
		assertEquals(LoginResult.LOGIN_RESULT_OK, login(cloudConnection(), USER, PASSWORD));
		DssService.updateRooms(context());
		assertTrue(await(RoomsChangedEvent.class).isSuccess());
		// Drops the login and room events so that a test's later awaits only see events from its
		// own calls.
		events.clear();
		// The stub's rooms must contain a device named "Ceiling"; each test sends its device calls
		// to it.
		return device("Ceiling");
	}

	@Test
	public void cloudLoginReadsTheRoomsThroughTheRelayLink() {
		cloudRooms();
		// After the cloud login, the active connection points at the inherited server, not at the
		// cloud. It carries the user's name and a vdc token that the cloud recognises as one it
		// issued.
		assertEquals(server.url(), Connection.getActiveConnectionData().getUrl());
		assertEquals(USER, Connection.getActiveConnectionData().getName());
		assertTrue(cloud.isVdcToken(Connection.getActiveConnectionData().getVdcToken()));
		assertEquals(3, RoomsStore.get_roomsSorted().size());
	}

	@Test
	public void wrongCloudPasswordNeedsCredentials() {
		// A wrong password makes login return NEED_CREDENTIALS and post the error dialog event.
		assertEquals(LoginResult.LOGIN_RESULT_NEED_CREDENTIALS, login(cloudConnection(), USER, "wrong"));
		assertNotNull(find(ShowLoginErrorDialogEvent.class));
	}

	@Test
	public void droppedTokenAsksForTheLoginAgain() {
		DsDevice device = cloudRooms();
		// Once the server has dropped the app tokens, the next tags call is refused. The app
		// answers with a NEED_CREDENTIALS LoginResultEvent and a failed tags event, and marks its
		// app token invalid.
		server.dropApplicationTokens();
		TaggingService.getAllTags(device);
		assertEquals(LoginResult.LOGIN_RESULT_NEED_CREDENTIALS, await(LoginResultEvent.class).getResult());
		assertFalse(await(GetAllTagsReceivedEvent.class).isSuccess());
		assertFalse(Connection.getActiveConnectionData().hasValidAppToken());

		// A new login with the same active connection data restores a valid token, and the same
		// call then succeeds.
		assertEquals(LoginResult.LOGIN_RESULT_OK, login(Connection.getActiveConnectionData(), USER, PASSWORD));
		TaggingService.getAllTags(device);
		assertTrue(await(GetAllTagsReceivedEvent.class).isSuccess());
	}

	@Test
	public void illuminantIsCheckedAndItsCurveTransferred() {
		DsDevice device = cloudRooms();
		MaterialMasterService.checkIlluminant(device, "4008321000001", true);
		CheckIlluminantResultEvent check = await(CheckIlluminantResultEvent.class);
		// The cloud's answer to the check arrives in two plain string fields of the event.
		assertEquals("fits", check.fittingCheckResult);
		assertEquals("Green", check.illuminantDimmingResult);

		DimWizardService.transferDimmingCurve(device, "4008321000001");
		assertTrue(await(TransferingDimmingCurveFinishedEvent.class).isSuccess());
		// The cloud records the transferred curve under the device's dsid.
		assertEquals("12/3", cloud.transferredCurve(device.get_dsid()));

		events.clear();
		// A second transfer of the same curve to the same device fails. The event carries error
		// code 26 instead of a success.
		DimWizardService.transferDimmingCurve(device, "4008321000001");
		assertEquals(26, await(TransferingDimmingCurveFinishedEvent.class).getErrorCode());
	}

	@Test
	public void tagsAreReadSetAndDeleted() throws Exception {
		DsDevice device = cloudRooms();
		TaggingService.getAllTags(device);
		DsTag maxPower = null;
		// Keeps the last tag whose short name is the max-power one. If there is none, maxPower
		// stays null, and the next line throws a NullPointerException instead of failing the
		// assertion.
		for (DsTag tag : await(GetAllTagsReceivedEvent.class).getDsTags()) {
			if (DsTag.TAG_MAX_POWER.equals(tag.propertyShortName)) {
				maxPower = tag;
			}
		}
		assertEquals("60", maxPower.value);

		TaggingService.setTagMaxPower("40", device);
		assertTrue(await(SetTagMaxPowerEvent.class).isSuccess());
		// The cloud keeps each device's tags as one JSON object per dsid, keyed by the property
		// short name, with the value under "Value".
		assertEquals("40", cloud.tags(device.get_dsid()).getJSONObject(DsTag.TAG_MAX_POWER).getString("Value"));

		events.clear();
		// The delete reports through the same SetTagMaxPowerEvent as the set did, which is why
		// events was cleared first.
		TaggingService.deleteTagMaxPower(device, maxPower);
		assertTrue(await(SetTagMaxPowerEvent.class).isSuccess());
		assertFalse(cloud.tags(device.get_dsid()).has(DsTag.TAG_MAX_POWER));

		TaggingService.setTagSocketType(SocketType.GU10, device);
		assertTrue(await(SetTagSocketTypeEvent.class).isSuccess());
		// The socket type reaches the cloud as the enum's name, under "ValueShortName".
		assertEquals("GU10", cloud.tags(device.get_dsid()).getJSONObject(DsTag.TAG_SOCKET_TYPE).getString("ValueShortName"));
	}
}

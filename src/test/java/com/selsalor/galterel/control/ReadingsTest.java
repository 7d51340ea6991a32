/*
 * Reads meters, consumptions and synchronous device values through DssService from the inherited
 * server. It checks what MetersCache, ConsumptionCache and the events then hold. At first the
 * circuit meter draws 74 and the appliances meter 2. Switching the coffee machine on in the
 * server's record raises the appliances meter to 1202 and the total to 1276. Later, the meters'
 * dSUIDs are emptied to check that the readings stay as they were.
 */
package com.selsalor.galterel.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selsalor.galterel.control.data.config.app.ConsumptionCache;
import com.selsalor.galterel.control.data.config.app.MetersCache;
import com.selsalor.galterel.control.data.dss.direct_1_17_0.DssService;
import com.selsalor.galterel.control.domain.BusMemberType;
import com.selsalor.galterel.control.domain.Capability;
import com.selsalor.galterel.control.dto.DsDevice;
import com.selsalor.galterel.control.dto.DsMeter;
import com.selsalor.galterel.control.events.AllMetersConsumptionsChangedEvent;
import com.selsalor.galterel.control.events.ConsumptionChangedEvent;
import com.selsalor.galterel.control.events.MeterChangedEvent;
import com.selsalor.galterel.control.events.SpecificMeterChangedEvent;

import java.util.List;

import org.junit.Test;

public class ReadingsTest extends ServerTestBase {

	@Test
	public void updateMetersFillsTheCache() {
		login(localConnection(), "dssadmin", "dssadmin");
		DssService.updateMeters(context());
		assertTrue(await(MeterChangedEvent.class).isSuccess());
		List<DsMeter> meters = MetersCache.get_meters(true);
		assertEquals(2, meters.size());
		// Meter 0 is a DSM12 circuit with temperature control. Meter 1 is a VDC without it.
		DsMeter circuit = meters.get(0);
		assertEquals("Circuit 1", circuit.get_name());
		// The cached id is longer than the key that server.meter uses for the same meter further
		// down.
		assertEquals("302ed89f43f00e4000000a010000000000", circuit.get_id());
		assertEquals(1234567, circuit.get_meterReading());
		assertEquals(74, circuit.get_consumption());
		assertEquals(BusMemberType.DSM12, circuit.get_busMemberType());
		assertTrue(circuit.hasCapability(Capability.TEMPERATURE_CONTROL));
		assertFalse(meters.get(1).hasCapability(Capability.TEMPERATURE_CONTROL));
		assertEquals(BusMemberType.VDC, meters.get(1).get_busMemberType());
	}

	@Test
	public void consumptionsFollowTheServer() throws Exception {
		login(localConnection(), "dssadmin", "dssadmin");
		DssService.updateMeters(context());
		await(MeterChangedEvent.class);
		DsMeter appliances = MetersCache.get_meters(true).get(1);
		assertEquals(2, appliances.get_consumption());
		// the coffee machine starts drawing its 1200 W
		server.device("a1b2c3d4e5f60718293a4b5c6d7e8f9000").put("on", true).put("value", 255);

		DssService.updateConsumption();
		assertTrue(await(ConsumptionChangedEvent.class).isSuccess());
		// The total is the sum of both meters: 74 + 1202 = 1276.
		assertEquals(74 + 1202, ConsumptionCache.get_consumption());
		// The single-meter reading comes back in an event tagged with the meter's id.
		// updateAllMeterConsumptions then writes into the cached DsMeter objects themselves, so
		// appliances shows 1202.
		DssService.updateMeterConsumption(context(), appliances);
		SpecificMeterChangedEvent reading = await(SpecificMeterChangedEvent.class);
		assertEquals(appliances.get_id(), reading.getMeterId());
		assertEquals(1202, reading.getConsumption());
		DssService.updateAllMeterConsumptions();
		assertTrue(await(AllMetersConsumptionsChangedEvent.class).isSuccess());
		assertEquals(1202, appliances.get_consumption());

		// Meters without a dSUID keep their own readings
		server.meter("302ed89f43f00e4000000a01").put("dSUID", "");
		server.meter("302ed89f43f00e4000000a02").put("dSUID", "");
		// Clears the events so that the following awaits see the new MeterChangedEvent and
		// consumption event.
		events.clear();
		DssService.updateMeters(context());
		await(MeterChangedEvent.class);
		DssService.updateAllMeterConsumptions();
		await(AllMetersConsumptionsChangedEvent.class);
		List<DsMeter> meters = MetersCache.get_meters(true);
		// The values are the same as before the dSUIDs were emptied: 74 and 1202.
		assertEquals(74, meters.get(0).get_consumption());
		assertEquals(1202, meters.get(1).get_consumption());
	}

	@Test
	public void syncReadsAnswerFromTheServer() {
		loadRooms();
		DsDevice ceiling = device("Ceiling");
		DsDevice jalousie = device("Jalousie");
		// Each synchronous read returns the server's value directly: for the ceiling, consumption
		// 60, metering 5400, output 255 and output mode 22; for the jalousie, output 32768 and
		// angle 128; for the colour lamp, the channels as hue 30 with saturation and brightness as
		// fractions.
		assertEquals(60, DssService.getDeviceConsumptionValueSync(ceiling));
		assertEquals(5400, DssService.getDeviceMeteringValueSync(ceiling));
		assertEquals(255, DssService.getDeviceOuputValueSync(ceiling));
		assertEquals(32768, DssService.getDeviceOuputValueSync(jalousie));
		assertEquals(128, DssService.getShadeAngleSync(jalousie));
		assertEquals(22, DssService.getCurrentOutputModeSync(ceiling));
		assertArrayEquals(new float[] { 30f, 0.8f, 1f }, DssService.getDeviceOutputChannelValueSync(device("Colour lamp")), 0.001f);
	}
}

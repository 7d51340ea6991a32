package com.selsalor.galterel.control.data.config.app;

import com.selsalor.galterel.control.dto.DsDevice;
import com.selsalor.galterel.control.dto.DsVdcAction;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * The vDC actions of the devices, keyed by device id (devices are rebuilt on every structure
 * load). A room update adds actions to a staging map; commit publishes them at the end of the
 * update, and readers see only committed actions.
 */
public class VdcActionCache {

	private static final Object LOCK = new Object();
	/** Linked sets keep the server's order; DsVdcAction equality is by id. */
	private static Map<String, Set<DsVdcAction>> staging = Maps.newHashMap();
	private static Map<String, Set<DsVdcAction>> committed = Maps.newHashMap();

	public static void addVdcAction(DsDevice device, DsVdcAction vdcAction) {
		synchronized (LOCK) {
			Set<DsVdcAction> actions = staging.get(device.get_id());
			if (actions == null) {
				actions = Sets.newLinkedHashSet();
				staging.put(device.get_id(), actions);
			}
			actions.add(vdcAction);
		}
	}

	/**
	 * The committed actions of the device, empty when it has none.
	 */
	public static Collection<DsVdcAction> getVdcActionsOfDevice(DsDevice device) {
		synchronized (LOCK) {
			Set<DsVdcAction> actions = committed.get(device.get_id());
			return actions == null ? Collections.<DsVdcAction> emptyList() : ImmutableList.copyOf(actions);
		}
	}

	public static boolean hasVdcActions(DsDevice device) {
		synchronized (LOCK) {
			Set<DsVdcAction> actions = committed.get(device.get_id());
			return actions != null && !actions.isEmpty();
		}
	}

	/**
	 * Replaces the committed actions with the staged ones and starts an empty staging map.
	 */
	public static void commit() {
		synchronized (LOCK) {
			committed = staging;
			staging = Maps.newHashMap();
		}
	}

	static void clear() {
		synchronized (LOCK) {
			staging = Maps.newHashMap();
			committed = Maps.newHashMap();
		}
	}
}

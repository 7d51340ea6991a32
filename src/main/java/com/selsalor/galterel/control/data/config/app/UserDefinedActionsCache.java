package com.selsalor.galterel.control.data.config.app;

import com.selsalor.galterel.control.dto.DsScene;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * The server's user-defined actions, in the server's order, as scenes of room -1 and group 0.
 */
public class UserDefinedActionsCache {

	private static volatile Set<DsScene> userDefinedActions = ImmutableSet.of();

	/**
	 * Never null; keeps the order in which the actions were set.
	 */
	public static Set<DsScene> get_userDefinedActions() {
		return userDefinedActions;
	}

	public static void set_userDefinedActions(Set<DsScene> actions) {
		userDefinedActions = actions == null ? ImmutableSet.<DsScene> of() : ImmutableSet.copyOf(actions);
	}

	static void clear() {
		userDefinedActions = ImmutableSet.of();
	}
}

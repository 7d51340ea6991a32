package com.selsalor.galterel.control.data.config.app;

/**
 * Clears what was loaded from a server, e.g. before connecting to another one. Favourites are
 * kept: they are stored per server.
 */
public class ApplicationConfigService {

	public static void clearAllCaches() {
		RoomsStore.clear();
		MetersCache.clear();
		ConsumptionCache.clear();
		UserDefinedActionsCache.clear();
		VdcActionCache.clear();
		OutputChannelHsvColorStore.clear();
	}
}

package com.selsalor.galterel.control.ui.helper;

/**
 * A row loader of ActivitySettingsConfigAdapter, which cancels the ones still running when its
 * screen closes.
 */
public interface ConfigViewInitializer {

	void cancel();
}

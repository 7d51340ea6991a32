/*
 * Sets the socket type tag of one device of DeviceSettingsDetails in the cloud. The socket types
 * are listed by their cloud names with the current one, if known, checked; choosing another one
 * writes the tag, and a successful SetTagSocketTypeEvent finishes with RESULT_OK, on which
 * DeviceSettingsDetails fetches the tags again. A failure shows a toast and stays.
 */
package com.selsalor.galterel.control.ui.settings;

import com.selsalor.galterel.control.R;
import com.selsalor.galterel.control.data.tagging.cloud_1_0.TaggingService;
import com.selsalor.galterel.control.data.tagging.cloud_1_0.json.TaggingMappings;
import com.selsalor.galterel.control.domain.SocketType;
import com.selsalor.galterel.control.dto.DsDevice;
import com.selsalor.galterel.control.events.SetTagSocketTypeEvent;
import com.google.common.collect.Lists;
import com.google.common.eventbus.Subscribe;

import java.util.List;

public class DeviceSettingsChangeSocketType extends DeviceSettingsPicker {

	private static final String EXTRA_SOCKET_TYPE = "com.galterel.socketType";

	/**
	 * Null when the device has no socket type tag, or one of an unknown type.
	 */
	private SocketType socketType;

	private final SocketType[] socketTypes = SocketType.values();

	public DeviceSettingsChangeSocketType() {
		super("Settings Devices Socket Type", R.string.label_socket_type, R.string.settings_device_change_socket_type_fail);
	}

	@Subscribe
	public void onEvent(SetTagSocketTypeEvent event) {
		answered(event, null);
	}

	@Override
	protected List<String> loadChoices(DsDevice device) {
		socketType = (SocketType) getIntent().getSerializableExtra(EXTRA_SOCKET_TYPE);
		List<String> names = Lists.newArrayList();
		for (SocketType type : socketTypes) {
			names.add(TaggingMappings.SOCKET_TYPES.get(type));
		}
		return names;
	}

	@Override
	protected int getCurrentPosition() {
		return socketType == null ? -1 : socketType.ordinal();
	}

	@Override
	protected void choose(int position) {
		startRequest();
		TaggingService.setTagSocketType(socketTypes[position], getDevice());
	}
}

/*
 * Carries a device together with the tags fetched for it. The error constructor still keeps the
 * device but leaves the tag list null. Readers should check for an error before reading the tags.
 */
package com.selsalor.galterel.control.events;

import com.selsalor.galterel.control.dto.DsDevice;
import com.selsalor.galterel.control.dto.DsTag;

import java.util.List;

public class GetAllTagsReceivedEvent extends BaseEvent {
	private final DsDevice device;
	private final List<DsTag> dsTags;

	public GetAllTagsReceivedEvent(DsDevice device, List<DsTag> dsTags) {
		this.device = device;
		this.dsTags = dsTags;
	}

	public GetAllTagsReceivedEvent(int errorCode, DsDevice device) {
		super(errorCode);
		this.device = device;
		this.dsTags = null;
	}

	public DsDevice getDevice() {
		return this.device;
	}

	public List<DsTag> getDsTags() {
		return this.dsTags;
	}
}

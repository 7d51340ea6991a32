/*
 * Plain holder for a state's id, title and options map. The map starts out empty rather than null.
 */
package com.selsalor.galterel.control.dto;

import java.util.HashMap;
import java.util.Map;

public class VdcStateDescription {
	public String stateId;
	public String stateTitle;
	public Map<String, String> stateOptions;

	public VdcStateDescription() {
		stateOptions = new HashMap<String, String>();
	}
}

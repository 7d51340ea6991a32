package com.selsalor.galterel.control;

import java.util.TimeZone;

/**
 * Time zones shared by the date helpers.
 */
public class TZ {

	/** Dates exchanged with the server are in UTC. */
	public static final TimeZone UTC = TimeZone.getTimeZone("UTC");
}

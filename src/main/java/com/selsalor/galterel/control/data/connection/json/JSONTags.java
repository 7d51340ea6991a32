/*
 * Holds constant JSON key names in one place, so code that reads or writes these keys shares the
 * same spellings.
 */
package com.selsalor.galterel.control.data.connection.json;

public class JSONTags
{
	public static final String VERSION = "version";
	public static final String OK = "ok";
	public static final String TOKEN = "token";
	public static final String APPLICATION_TOKEN = "applicationToken";
	public static final String RESULT = "result";
	public static final String DSID = "dSID";
}

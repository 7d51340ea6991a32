// Stand-in for Google Play services' ConnectionResult (not served here), not the library: the
// result codes the app uses, with the library's values.
package com.google.android.gms.common;

public class ConnectionResult {

	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
	public static final int SERVICE_DISABLED = 3;
	public static final int INTERNAL_ERROR = 8;
}

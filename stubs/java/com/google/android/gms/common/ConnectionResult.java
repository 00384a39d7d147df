// Stand-in for Google Play services' connection result codes (play-services-base).
package com.google.android.gms.common;

public class ConnectionResult
{
	public static final int SUCCESS = 0;
}

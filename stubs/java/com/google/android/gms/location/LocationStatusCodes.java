/* Stand-in for Google Play services' LocationStatusCodes (not served). */
package com.google.android.gms.location;

public final class LocationStatusCodes {

	public static final int SUCCESS = 0;

	private LocationStatusCodes() {
	}
}

/* Stand-in for Google Play services' BitmapDescriptor (not served): the image of a marker, which it does not draw. */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	BitmapDescriptor() {
	}
}

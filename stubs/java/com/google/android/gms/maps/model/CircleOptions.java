/* Stand-in for Google Play services' CircleOptions (not served): what a new circle looks like. */
package com.google.android.gms.maps.model;

public final class CircleOptions {

	LatLng center;
	double radius;

	public CircleOptions center(LatLng center) {
		this.center = center;
		return this;
	}

	public CircleOptions radius(double radius) {
		this.radius = radius;
		return this;
	}

	public CircleOptions fillColor(int color) {
		return this;
	}
}

/* Stand-in for Google Play services' Circle (not served): a circle held by the GoogleMap stand-in. */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {

	private final List<Circle> map;
	private LatLng center;
	private double radius;

	public Circle(List<Circle> map, CircleOptions options) {
		this.map = map;
		this.center = options.center;
		this.radius = options.radius;
	}

	public LatLng getCenter() {
		return center;
	}

	public void setCenter(LatLng center) {
		this.center = center;
	}

	public double getRadius() {
		return radius;
	}

	public void setRadius(double radius) {
		this.radius = radius;
	}

	public void remove() {
		map.remove(this);
	}
}

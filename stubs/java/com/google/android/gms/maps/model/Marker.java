/* Stand-in for Google Play services' Marker (not served): a marker held by the GoogleMap stand-in. */
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Holds a marker in the map's list; unlike the Play services class, its title and snippet never
 * change after creation.
 */
public final class Marker {

	private final List<Marker> map;
	private final String title;
	private final String snippet;
	private final boolean draggable;
	private LatLng position;

	public Marker(List<Marker> map, MarkerOptions options) {
		this.map = map;
		this.title = options.title;
		this.snippet = options.snippet;
		this.position = options.position;
		this.draggable = options.draggable;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public boolean isDraggable() {
		return draggable;
	}

	public void remove() {
		map.remove(this);
	}
}

/*
 * Stand-in for Google Play services' CameraUpdate (not served): a change of the camera that the
 * GoogleMap stand-in applies to its position.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

	private final CameraPosition target;
	private final boolean keepZoom;

	CameraUpdate(CameraPosition target, boolean keepZoom) {
		this.target = target;
		this.keepZoom = keepZoom;
	}

	CameraPosition applyTo(CameraPosition current) {
		return keepZoom ? new CameraPosition(target.target, current.zoom, current.tilt) : target;
	}
}

package com.dormedex.situo.geofence;

import com.google.android.gms.location.Geofence;

/**
 * A geofence to register with location services: its id, center, radius in meters, expiration
 * and the transitions to watch.
 */
public class SimpleGeofence {

	private final String mId;
	private final double mLatitude;
	private final double mLongitude;
	private final float mRadius;
	private final long mExpirationDuration;
	private final int mTransitionType;

	public SimpleGeofence(String geofenceId, double latitude, double longitude, float radius,
			long expiration, int transition) {
		this.mId = geofenceId;
		this.mLatitude = latitude;
		this.mLongitude = longitude;
		this.mRadius = radius;
		this.mExpirationDuration = expiration;
		this.mTransitionType = transition;
	}

	public Geofence toGeofence() {
		return new Geofence.Builder()
				.setRequestId(mId)
				.setTransitionTypes(mTransitionType)
				.setCircularRegion(mLatitude, mLongitude, mRadius)
				.setExpirationDuration(mExpirationDuration)
				.build();
	}
}

/* Stand-in for Google Play services' Geofence (not served): a circle that location services watch. */
package com.google.android.gms.location;

public interface Geofence {

	long NEVER_EXPIRE = -1L;
	int GEOFENCE_TRANSITION_ENTER = 1;
	int GEOFENCE_TRANSITION_EXIT = 2;

	String getRequestId();

	final class Builder {
		private String requestId;
		private int transitionTypes;
		private double latitude;
		private double longitude;
		private float radius;

		public Builder setRequestId(String requestId) {
			this.requestId = requestId;
			return this;
		}

		public Builder setTransitionTypes(int transitionTypes) {
			this.transitionTypes = transitionTypes;
			return this;
		}

		public Builder setCircularRegion(double latitude, double longitude, float radius) {
			this.latitude = latitude;
			this.longitude = longitude;
			this.radius = radius;
			return this;
		}

		/**
		 * The duration is ignored, so these geofences never expire, unlike Play services, which
		 * drops them once it passes.
		 */
		public Builder setExpirationDuration(long durationMillis) {
			return this;
		}

		public Geofence build() {
			return new LocationClient.Circle(requestId, transitionTypes, latitude, longitude, radius);
		}
	}
}

package com.dormedex.situo.geofence;

/**
 * Request kinds of the geofence screens, and the local broadcasts that report the outcome of a
 * request to MapaGeofencesActivity.
 */
public final class GeofenceUtils {

	public enum REQUEST_TYPE {
		ADD, REMOVE
	}

	public enum REMOVE_TYPE {
		INTENT, LIST
	}

	public static final String ACTION_GEOFENCES_ADDED = "com.example.android.geofence.ACTION_GEOFENCES_ADDED";
	public static final String ACTION_GEOFENCES_DELETED = "com.example.android.geofence.ACTION_GEOFENCES_DELETED";
	public static final String ACTION_GEOFENCES_ERROR = "com.example.android.geofence.ACTION_GEOFENCES_ERROR";
	public static final String CATEGORY_LOCATION_SERVICES = "com.example.android.geofence.CATEGORY_LOCATION_SERVICES";
	public static final String EXTRA_GEOFENCE_STATUS = "com.example.android.geofence.EXTRA_GEOFENCE_STATUS";

	private GeofenceUtils() {
	}
}

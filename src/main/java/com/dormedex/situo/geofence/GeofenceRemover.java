/*
 * Every removal opens a new connection through connect() and records what to remove; the removal
 * itself is made in onConnected, once location services call back. Either result callback passes
 * the status to reportResult, which broadcasts the outcome and disconnects, ending the request.
 */
package com.dormedex.situo.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.location.LocationClient;

import java.util.List;

/**
 * Removes geofences from location services, by id or all those of a PendingIntent.
 */
public class GeofenceRemover extends LocationServicesRequest implements LocationClient.OnRemoveGeofencesResultListener {

	private List<String> mCurrentGeofenceIds;
	private PendingIntent mCurrentIntent;

	public GeofenceRemover(Context context) {
		super(context);
	}

	public void removeGeofencesById(List<String> geofenceIds) throws IllegalArgumentException, UnsupportedOperationException {
		// Refused before connecting, so a bad call leaves no request in progress.
		if (geofenceIds == null || geofenceIds.isEmpty()) {
			throw new IllegalArgumentException();
		}
		connect();
		// Set only after connect() returns, so a call refused while another request is in progress
		// leaves the pending removal unchanged.
		mCurrentGeofenceIds = geofenceIds;
		// Clearing the intent makes onConnected remove by id even if the previous request was by
		// intent.
		mCurrentIntent = null;
	}

	public void removeGeofencesByIntent(PendingIntent requestIntent) throws UnsupportedOperationException {
		connect();
		mCurrentIntent = requestIntent;
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// A non-null intent takes precedence over the id list.
		if (mCurrentIntent != null) {
			mLocationClient.removeGeofences(mCurrentIntent, this);
		} else {
			mLocationClient.removeGeofences(mCurrentGeofenceIds, this);
		}
	}

	@Override
	public void onRemoveGeofencesByRequestIdsResult(int statusCode, String[] geofenceRequestIds) {
		reportResult(GeofenceUtils.ACTION_GEOFENCES_DELETED, statusCode, "Error eliminando las geocercas: ");
	}

	@Override
	public void onRemoveGeofencesByPendingIntentResult(int statusCode, PendingIntent requestIntent) {
		reportResult(GeofenceUtils.ACTION_GEOFENCES_DELETED, statusCode, "Error eliminando las geocercas: ");
	}
}

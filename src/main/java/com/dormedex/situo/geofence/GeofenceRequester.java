/*
 * addGeofences connects and keeps the list; onConnected registers it with the pending intent built
 * by getRequestPendingIntent, and the result goes through reportResult, which broadcasts the
 * outcome and disconnects.
 */
package com.dormedex.situo.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;

import java.util.List;

/**
 * Adds geofences to location services, which then send their transitions to
 * GeofenceTransitionReceiver.
 */
public class GeofenceRequester extends LocationServicesRequest implements LocationClient.OnAddGeofencesResultListener {

	private List<Geofence> mCurrentGeofences;

	public GeofenceRequester(Context context) {
		super(context);
	}

	public void addGeofences(List<Geofence> geofences) throws UnsupportedOperationException {
		connect();
		// Set after connect(), so a call refused while a request is in progress does not replace
		// the geofences waiting for onConnected.
		mCurrentGeofences = geofences;
	}

	/**
	 * The intent location services fire on a transition of the app's geofences.
	 */
	public PendingIntent getRequestPendingIntent() {
		Intent intent = new Intent(mContext, GeofenceTransitionReceiver.class);
		// The same target and request code 0 on every call give matching PendingIntents, and
		// FLAG_UPDATE_CURRENT reuses the existing one.
		return PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		mLocationClient.addGeofences(mCurrentGeofences, getRequestPendingIntent(), this);
	}

	@Override
	public void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds) {
		reportResult(GeofenceUtils.ACTION_GEOFENCES_ADDED, statusCode, "Error agregando las geocercas: ");
	}
}

package com.dormedex.situo.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationStatusCodes;

import java.util.List;

/**
 * Adds geofences to location services, which then send their transitions to
 * GeofenceTransitionReceiver. One request at a time: another one while it is in progress throws
 * UnsupportedOperationException. The outcome is reported with GeofenceUtils' local broadcasts.
 */
public class GeofenceRequester implements LocationClient.OnAddGeofencesResultListener,
		GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {

	private final Context mContext;
	private List<Geofence> mCurrentGeofences;
	private LocationClient mLocationClient;
	private boolean mInProgress = false;

	public GeofenceRequester(Context context) {
		mContext = context;
	}

	public void setInProgressFlag(boolean flag) {
		mInProgress = flag;
	}

	public void addGeofences(List<Geofence> geofences) throws UnsupportedOperationException {
		if (mInProgress) {
			throw new UnsupportedOperationException();
		}
		mInProgress = true;
		mCurrentGeofences = geofences;
		mLocationClient = new LocationClient(mContext, this, this);
		mLocationClient.connect();
	}

	/**
	 * The intent location services fire on a transition of the app's geofences.
	 */
	public PendingIntent getRequestPendingIntent() {
		Intent intent = new Intent(mContext, GeofenceTransitionReceiver.class);
		return PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		mLocationClient.addGeofences(mCurrentGeofences, getRequestPendingIntent(), this);
	}

	@Override
	public void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds) {
		GeofenceUtils.broadcastResult(mContext, GeofenceUtils.ACTION_GEOFENCES_ADDED,
				statusCode == LocationStatusCodes.SUCCESS ? null : "Error agregando las geocercas: " + statusCode);
		onDisconnected();
	}

	@Override
	public void onDisconnected() {
		mInProgress = false;
		if (mLocationClient != null) {
			mLocationClient.disconnect();
			mLocationClient = null;
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		onDisconnected();
		GeofenceUtils.broadcastResult(mContext, GeofenceUtils.ACTION_GEOFENCES_ERROR,
				"Error conectando con los servicios de ubicación: " + result.getErrorCode());
	}
}

package com.dormedex.situo.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationStatusCodes;

import java.util.List;

/**
 * Removes geofences from location services, by id or all those of a PendingIntent. One request at
 * a time: another one while it is in progress throws UnsupportedOperationException. The outcome is
 * reported with GeofenceUtils' local broadcasts.
 */
public class GeofenceRemover implements LocationClient.OnRemoveGeofencesResultListener,
		GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {

	private final Context mContext;
	private List<String> mCurrentGeofenceIds;
	private PendingIntent mCurrentIntent;
	private GeofenceUtils.REMOVE_TYPE mRequestType;
	private LocationClient mLocationClient;
	private boolean mInProgress = false;

	public GeofenceRemover(Context context) {
		mContext = context;
	}

	public void setInProgressFlag(boolean flag) {
		mInProgress = flag;
	}

	public void removeGeofencesById(List<String> geofenceIds) throws IllegalArgumentException, UnsupportedOperationException {
		if (geofenceIds == null || geofenceIds.isEmpty()) {
			throw new IllegalArgumentException();
		}
		mCurrentGeofenceIds = geofenceIds;
		requestRemoval(GeofenceUtils.REMOVE_TYPE.LIST);
	}

	public void removeGeofencesByIntent(PendingIntent requestIntent) throws UnsupportedOperationException {
		mCurrentIntent = requestIntent;
		requestRemoval(GeofenceUtils.REMOVE_TYPE.INTENT);
	}

	private void requestRemoval(GeofenceUtils.REMOVE_TYPE type) {
		if (mInProgress) {
			throw new UnsupportedOperationException();
		}
		mInProgress = true;
		mRequestType = type;
		mLocationClient = new LocationClient(mContext, this, this);
		mLocationClient.connect();
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		if (mRequestType == GeofenceUtils.REMOVE_TYPE.INTENT) {
			mLocationClient.removeGeofences(mCurrentIntent, this);
		} else {
			mLocationClient.removeGeofences(mCurrentGeofenceIds, this);
		}
	}

	@Override
	public void onRemoveGeofencesByRequestIdsResult(int statusCode, String[] geofenceRequestIds) {
		reportResult(statusCode);
	}

	@Override
	public void onRemoveGeofencesByPendingIntentResult(int statusCode, PendingIntent requestIntent) {
		reportResult(statusCode);
	}

	private void reportResult(int statusCode) {
		GeofenceUtils.broadcastResult(mContext, GeofenceUtils.ACTION_GEOFENCES_DELETED,
				statusCode == LocationStatusCodes.SUCCESS ? null : "Error eliminando las geocercas: " + statusCode);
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

package com.dormedex.situo.geofence;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationStatusCodes;

/**
 * One request to location services at a time: another one while it is in progress throws
 * UnsupportedOperationException. Its outcome is reported with GeofenceUtils' local broadcasts.
 */
abstract class LocationServicesRequest implements GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener {

	protected final Context mContext;
	protected LocationClient mLocationClient;
	private boolean mInProgress = false;

	LocationServicesRequest(Context context) {
		mContext = context;
	}

	public void setInProgressFlag(boolean flag) {
		mInProgress = flag;
	}

	/**
	 * Connects to location services, which then call onConnected.
	 */
	protected void connect() throws UnsupportedOperationException {
		if (mInProgress) {
			throw new UnsupportedOperationException();
		}
		mInProgress = true;
		mLocationClient = new LocationClient(mContext, this, this);
		mLocationClient.connect();
	}

	/**
	 * Broadcasts action on success, else the error with its status code, and ends the request.
	 */
	protected void reportResult(String action, int statusCode, String error) {
		if (statusCode == LocationStatusCodes.SUCCESS) {
			broadcast(action, null);
		} else {
			broadcast(GeofenceUtils.ACTION_GEOFENCES_ERROR, error + statusCode);
		}
		onDisconnected();
	}

	private void broadcast(String action, String status) {
		Intent broadcastIntent = new Intent(action);
		broadcastIntent.addCategory(GeofenceUtils.CATEGORY_LOCATION_SERVICES);
		broadcastIntent.putExtra(GeofenceUtils.EXTRA_GEOFENCE_STATUS, status);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcastIntent);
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
		broadcast(GeofenceUtils.ACTION_GEOFENCES_ERROR, "Error conectando con los servicios de ubicación: " + result.getErrorCode());
	}
}

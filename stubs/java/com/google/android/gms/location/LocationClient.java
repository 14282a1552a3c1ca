/*
 * Stand-in for Google Play services' location client (not served), the device side of
 * geofencing. It keeps the geofences the app adds, each with the PendingIntent it fires, and
 * answers the app's requests as the real client does: asynchronously, on the main thread. When the
 * device's position is set (setDeviceLocation, where the real device would get a fix), it works
 * out which geofences were entered or left and fires their PendingIntents with the transition and
 * the geofences, which the app reads back with getGeofenceTransition and getTriggeringGeofences.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LocationClient {

	public interface OnAddGeofencesResultListener {
		void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds);
	}

	public interface OnRemoveGeofencesResultListener {
		void onRemoveGeofencesByRequestIdsResult(int statusCode, String[] geofenceRequestIds);

		void onRemoveGeofencesByPendingIntentResult(int statusCode, PendingIntent pendingIntent);
	}

	private static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
	private static final String EXTRA_GEOFENCE_IDS = "com.google.android.location.intent.extra.geofence_list";

	/** The geofences registered on the device, by request id. */
	private static final Map<String, Circle> registered = new LinkedHashMap<String, Circle>();

	private final Handler mainThread = new Handler(Looper.getMainLooper());
	private final Context context;
	private final GooglePlayServicesClient.ConnectionCallbacks callbacks;

	public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
			GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
		this.context = context.getApplicationContext();
		this.callbacks = callbacks;
	}

	public void connect() {
		mainThread.post(new Runnable() {
			public void run() {
				callbacks.onConnected(null);
			}
		});
	}

	public void disconnect() {
	}

	public void addGeofences(List<Geofence> geofences, PendingIntent intent, final OnAddGeofencesResultListener listener) {
		final List<String> ids = new ArrayList<String>();
		for (Geofence geofence : geofences) {
			Circle circle = (Circle) geofence;
			circle.context = context;
			circle.intent = intent;
			registered.put(circle.requestId, circle);
			ids.add(circle.requestId);
		}
		mainThread.post(new Runnable() {
			public void run() {
				listener.onAddGeofencesResult(LocationStatusCodes.SUCCESS, ids.toArray(new String[0]));
			}
		});
	}

	public void removeGeofences(final List<String> requestIds, final OnRemoveGeofencesResultListener listener) {
		registered.keySet().removeAll(requestIds);
		mainThread.post(new Runnable() {
			public void run() {
				listener.onRemoveGeofencesByRequestIdsResult(LocationStatusCodes.SUCCESS, requestIds.toArray(new String[0]));
			}
		});
	}

	public void removeGeofences(final PendingIntent intent, final OnRemoveGeofencesResultListener listener) {
		for (Iterator<Circle> it = registered.values().iterator(); it.hasNext();) {
			if (it.next().intent.equals(intent)) {
				it.remove();
			}
		}
		mainThread.post(new Runnable() {
			public void run() {
				listener.onRemoveGeofencesByPendingIntentResult(LocationStatusCodes.SUCCESS, intent);
			}
		});
	}

	public static int getGeofenceTransition(Intent intent) {
		return intent.getIntExtra(EXTRA_TRANSITION, -1);
	}

	public static List<Geofence> getTriggeringGeofences(Intent intent) {
		List<Geofence> triggering = new ArrayList<Geofence>();
		for (String id : intent.getStringArrayExtra(EXTRA_GEOFENCE_IDS)) {
			triggering.add(new Circle(id, 0, 0, 0, 0));
		}
		return triggering;
	}

	// The device

	/** The request ids of the geofences the device watches. */
	public static List<String> getRegisteredGeofenceIds() {
		return new ArrayList<String>(registered.keySet());
	}

	/** A new position of the device: each watched geofence it entered or left fires its intent. */
	public static void setDeviceLocation(double latitude, double longitude) throws PendingIntent.CanceledException {
		for (Circle circle : new ArrayList<Circle>(registered.values())) {
			float[] distance = new float[1];
			Location.distanceBetween(latitude, longitude, circle.latitude, circle.longitude, distance);
			boolean inside = distance[0] <= circle.radius;
			int transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
			if (inside != circle.inside && (circle.transitionTypes & transition) != 0) {
				Intent event = new Intent();
				event.putExtra(EXTRA_TRANSITION, transition);
				event.putExtra(EXTRA_GEOFENCE_IDS, new String[] { circle.requestId });
				circle.intent.send(circle.context, 0, event);
			}
			circle.inside = inside;
		}
	}

	static final class Circle implements Geofence {
		final String requestId;
		final int transitionTypes;
		final double latitude;
		final double longitude;
		final float radius;
		Context context;
		PendingIntent intent;
		boolean inside;

		Circle(String requestId, int transitionTypes, double latitude, double longitude, float radius) {
			this.requestId = requestId;
			this.transitionTypes = transitionTypes;
			this.latitude = latitude;
			this.longitude = longitude;
			this.radius = radius;
		}

		public String getRequestId() {
			return requestId;
		}
	}
}

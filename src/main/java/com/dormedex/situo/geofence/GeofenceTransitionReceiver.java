package com.dormedex.situo.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dormedex.situo.GlobalState;
import com.dormedex.situo.business.GeocercaSituo;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;

/**
 * Receives the transitions that location services fire on GeofenceRequester's pending intent.
 * For each triggering geofence it names the event and broadcasts SEND_REPORTE with it in EVENTO,
 * on which EnvioTramas sends an immediate report to the group.
 */
public class GeofenceTransitionReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		int transition = LocationClient.getGeofenceTransition(intent);
		if (transition != Geofence.GEOFENCE_TRANSITION_ENTER && transition != Geofence.GEOFENCE_TRANSITION_EXIT) {
			return;
		}
		GlobalState state = (GlobalState) context.getApplicationContext();
		for (Geofence geofence : LocationClient.getTriggeringGeofences(intent)) {
			String evento = (transition == Geofence.GEOFENCE_TRANSITION_ENTER ? "entró a la geocerca " : "salió de la geocerca ")
					+ nombreGeocerca(state, geofence.getRequestId());
			Intent reporte = new Intent("SEND_REPORTE");
			reporte.putExtra("EVENTO", evento);
			context.sendBroadcast(reporte);
		}
	}

	private String nombreGeocerca(GlobalState state, String id) {
		if (state.getGeocercasList() != null) {
			for (GeocercaSituo geocerca : state.getGeocercasList()) {
				if (id.equals(geocerca.getmId())) {
					return geocerca.getNombre();
				}
			}
		}
		return id;
	}
}

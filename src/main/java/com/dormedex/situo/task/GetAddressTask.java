package com.dormedex.situo.task;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.dormedex.situo.R;
import com.dormedex.situo.trama.EnvioTramas;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Looks up the address of a location off the main thread and hands it, with the event being
 * reported, to EnvioTramas.resultadoGetAddress. A location without a known address is still
 * reported, with the no_address text.
 */
public class GetAddressTask extends AsyncTask<Location, Void, String> {

	private Context mContext;
	private EnvioTramas servicio;
	private String evento;

	public GetAddressTask(Context context, EnvioTramas servicio, String evento) {
		this.mContext = context;
		this.servicio = servicio;
		this.evento = evento;
	}

	@Override
	protected String doInBackground(Location... params) {
		Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
		Location loc = params[0];
		try {
			List<Address> addresses = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
			if (addresses != null && addresses.size() > 0) {
				Address address = addresses.get(0);
				StringBuilder texto = new StringBuilder();
				for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
					texto.append(i > 0 ? ", " : "").append(address.getAddressLine(i));
				}
				return texto.toString();
			}
		} catch (IOException e) {
			Log.e("GetAddressTask", "Geocoder: " + e.getMessage());
		}
		return mContext.getString(R.string.no_address);
	}

	@Override
	protected void onPostExecute(String address) {
		servicio.resultadoGetAddress(address, evento);
	}
}

/*
 * Lists the geofences cached in GlobalState and deletes one from Parse after the user confirms.
 * Tapping a row stores its id and name in fields, then the dialog's yes button passes that id to
 * quitarGeocerca. quitarGeocerca fetches the Geocercas object by id and deletes it. Only a
 * successful delete makes MapaGeofencesActivity unregister the geofence, and a toast reports
 * either outcome. setResultadogetGeocercas needs the ListView found in onCreateView, so it cannot
 * run before that.
 */
package com.dormedex.situo.geofence.tabs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.parse.DeleteCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.dormedex.situo.GlobalState;
import com.dormedex.situo.MapaGeofencesActivity;
import com.dormedex.situo.R;
import com.dormedex.situo.business.GeocercaSituo;
import com.dormedex.situo.geofence.listado.BinderDataGeocercas;

import java.util.ArrayList;

public class FragmentGetGeofences extends Fragment {

	private Context context;

	/**
	 * Set from the tapped row in onItemClick and read when the yes button is pressed, so a newer
	 * tap overwrites them.
	 */
	private String idaborrar;
	private String nombreborrar;

	// Our list view and its items.
	private ListView list_geocercas;
	private ArrayList<GeocercaSituo> listageocercas;

	// GlobalState
	private GlobalState state;

	public FragmentGetGeofences() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_get_geofences,
				container, false);
		// The application context is cast to GlobalState below, so the app's Application class
		// must be GlobalState or the cast throws.
		context = getActivity().getApplicationContext();

		// Obtenemos la lista de geocercas
		list_geocercas = (ListView) rootView.findViewById(R.id.lista_geocercas);

		// Obtenemos las geocercas de GlobalState
		state = (GlobalState) context;

		// When GlobalState has no list yet, the null is ignored and the ListView stays empty until
		// this method is called again with data.
		setResultadogetGeocercas(state.getGeocercasList());
		return rootView;
	}

	/**
	 * Fills the list with the given geofences; does nothing when null.
	 * 
	 * @param resultado
	 *            the geofences to show
	 */
	public void setResultadogetGeocercas(ArrayList<GeocercaSituo> resultado) {

		if (resultado != null) {
			listageocercas = resultado;

			// A fresh adapter is built on each call and keeps listageocercas itself, so a clicked
			// position indexes the same list the rows were drawn from.
			BinderDataGeocercas bindingData = new BinderDataGeocercas(
					getActivity(), listageocercas);
			list_geocercas.setAdapter(bindingData);

			list_geocercas
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {

							idaborrar = String
									.valueOf(listageocercas.get(position)
											.getmId());

							nombreborrar = String
									.valueOf(listageocercas.get(position)
											.getNombre());

							AlertDialog.Builder dialogoquitar = new AlertDialog.Builder(
									getActivity());

							// set dialog message
							dialogoquitar
									.setMessage(
											"En realidad deseas eliminar esta geocerca?")
									.setTitle("Eliminar Geocerca")
									.setCancelable(false)
									.setNegativeButton(
											"No",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id) {

													dialog.dismiss();
												}
											})
									.setPositiveButton(
											"Si",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id) {

													// Reads the field at confirm time;
													// setCancelable(false) means back or outside touches
													// do not close the dialog, so the user must pick Si
													// or No.
													quitarGeocerca(idaborrar);

													dialog.dismiss();
												}

											});

							AlertDialog alertquitar = dialogoquitar.create();

							alertquitar.show();
						}

					});

		}

	}

	// Metodo para quitar la geocerca seleccionada.
	public void quitarGeocerca(final String idaborrar) {

		ParseQuery<ParseObject> query = ParseQuery.getQuery("Geocercas");
		
		// The screen and the name of the confirmed row, for the callbacks: by then the user may
		// have left the screen or tapped another row.
		final MapaGeofencesActivity mga = (MapaGeofencesActivity) getActivity();
		final String nombre = nombreborrar;

		// The object is first fetched by id; a failed fetch only shows the error toast and nothing
		// is deleted.
		query.getInBackground(idaborrar, new GetCallback<ParseObject>() {
			public void done(ParseObject object, ParseException e) {

				if (e == null) {
					// Unregistering and the toast wait until the server confirms the delete. The
					// list shown here is not changed.
					object.deleteInBackground(new DeleteCallback() {
						public void done(ParseException e) {
							if (e == null) {
								// Unregistering happens only after the server confirms the delete,
								// using the name captured when the delete was requested.
								mga.unregisterGeofence(idaborrar, nombre);
							}

							// e is non-null in the second branch, so its message can be read
							// there.
							Toast toast = Toast.makeText(mga, e == null ? "Se ha eliminado la geocerca"
									: "Error eliminando la geocerca:" + e.getMessage(), Toast.LENGTH_LONG);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
						}
					});

				} else {

					Toast toast = Toast.makeText(mga,
							"Error eliminando la geocerca:" + e.getMessage(),
							Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			}
		});
	}

}

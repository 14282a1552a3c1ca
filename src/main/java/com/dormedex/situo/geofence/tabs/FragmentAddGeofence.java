package com.dormedex.situo.geofence.tabs;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseRelation;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.dormedex.situo.MapaGeofencesActivity;
import com.dormedex.situo.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Tab for drawing one geofence on the shared map and saving it to Parse. A long click places the
 * circle, dragging moves its center, and the seek bar sets its radius in meters.
 */
public class FragmentAddGeofence extends Fragment implements
		GoogleMap.OnMarkerDragListener, GoogleMap.OnMapLongClickListener,
		SeekBar.OnSeekBarChangeListener {

	// GoogleMap
	private GoogleMap mMap;

	// Buttons
	private Button btnGuardar;
	private ImageButton ayuda;

	// EditTexts
	private EditText nombre_geofence;
	private EditText radio_geofence;
	
	// Listado de geocercas
	private List<DraggableCircle> mCircles = new ArrayList<DraggableCircle>(1);

	// Posicion de la geocerca
	private LatLng ultimageocerca;

	// Radio por defecto de cada geocerca.
	private static final double DEFAULT_RADIUS = 50;
	// Medidas de tierra para calculos.
	private static final double RADIUS_OF_EARTH_METERS = 6371009;

	// Ultima geocerca creada.
	private DraggableCircle circle;

	// Seekbar para cambiar el radio de los circulos.
	private SeekBar bar;

	// Dialogo para espera de guardado de geocerca
	private ProgressDialog pdcg;

	// Context
	private Context context;

	// ReceiverLocator Broadcast para mostrar en mapa primer gps leido
	private ReceiverLocator receiverLocator;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_add_geofence,
				container, false);

		// Obtenemos el context
		context = getActivity().getApplicationContext();

		// Obtenemos los EditText
		nombre_geofence = (EditText) rootView
				.findViewById(R.id.nombreGeofence);
		radio_geofence = (EditText) rootView.findViewById(R.id.radioGeofence);

		// Botones
		btnGuardar = (Button) rootView.findViewById(R.id.guardageocerca);
		ayuda = (ImageButton) rootView.findViewById(R.id.imgAyuda);
		
		// Seek Bar
		bar = (SeekBar) rootView.findViewById(R.id.seekBarMetros);
		// Stays disabled until the first long click, because onProgressChanged writes to circle,
		// which is null before then.
		bar.setEnabled(false);
		bar.setOnSeekBarChangeListener(this);

		// Seteamos click listener para el boton guardar
		btnGuardar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Disabled so repeated taps cannot start a second save. Every failing path turns
				// it back on, while a successful save leaves it off.
				btnGuardar.setEnabled(false);
				guardargeofence();
			}
		});

		ayuda.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				new AlertDialog.Builder(getActivity())
						.setTitle("Ayuda de Geocercas")
						.setMessage(
								"Ubícate en la zona donde deseas crear tu Geocerca (por ejemplo tu casa o tu trabajo).Pica en el mapa en el sitio exacto de tu geocerca y mantén presionado un momento. Debe aparecer un círculo sobre el mapa."
										+ "Da un nombre a tu Geocerca."
										+ "Selecciona el radio de tu Geocerca (hasta 500 metros). Este radio determina el área de tu Geocerca."
										+ "Guarda tu Geocerca")
						.setPositiveButton("Aceptar", null).show();
			}
		});

		// Si no hemos instanciado el map este sera null.
		if (mMap == null) {

			// Obtenemos el mapa desde el fragment de nuestro layout, que es hijo de este fragment
			mMap = ((SupportMapFragment) getChildFragmentManager()
					.findFragmentById(R.id.mapGeofences)).getMap();

			// getMap can return null. In that case no listeners are set, no circle can be drawn,
			// and saving stops at the toast asking to create one.
			if (mMap != null) {
				// The Map is verified. It is now safe to manipulate the map.
				mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);

				// Seteamos los listeners
				mMap.setOnMarkerDragListener(this);
				mMap.setOnMapLongClickListener(this);

				mMap.setMyLocationEnabled(true);
			}
		}
		return rootView;
	}

	@Override
	public void onMapLongClick(LatLng center) {
		ultimageocerca = center;

		// Dibujamos la geocerca con el radio que ya muestra la barra, o el predeterminado.
		circle = new DraggableCircle(center, circle == null ? DEFAULT_RADIUS : circle.getRadio());
		mCircles.add(circle);

		bar.setEnabled(true);
	}

	@Override
	public void onMarkerDrag(Marker marker) {
		onMarkerMoved(marker);
	}

	@Override
	public void onMarkerDragEnd(Marker marker) {
		onMarkerMoved(marker);
	}

	@Override
	public void onMarkerDragStart(Marker marker) {
		onMarkerMoved(marker);
	}

	/**
	 * Generate LatLng of radius marker
	 */
	private static LatLng toRadiusLatLng(LatLng center, double radius) {
		// Converts meters to degrees of longitude at this latitude. For example, 50 m is about
		// 0.00045° at the equator and about 0.0009° at 60°, where cos gives 0.5.
		double radiusAngle = Math.toDegrees(radius / RADIUS_OF_EARTH_METERS)
				/ Math.cos(Math.toRadians(center.latitude));
		return new LatLng(center.latitude, center.longitude + radiusAngle);
	}

	private static double toRadiusMeters(LatLng center, LatLng radius) {
		// distanceBetween writes the distance in meters to result[0], so a one-element array is
		// enough.
		float[] result = new float[1];
		Location.distanceBetween(center.latitude, center.longitude,
				radius.latitude, radius.longitude, result);
		return result[0];
	}

	private void onMarkerMoved(Marker marker) {
		// Stops at the first circle owning the marker. Only center markers exist, so a drag moves
		// the circle but keeps its radius.
		for (DraggableCircle draggableCircle : mCircles) {
			if (draggableCircle.onMarkerMoved(marker)) {
				break;
			}
		}
	}

	public void guardargeofence() {
		// Seteamos los mensajes de error en nulos para los editTexts
		nombre_geofence.setError(null);
		 
		if (TextUtils.isEmpty(nombre_geofence.getText().toString()))
		{
			nombre_geofence.setError(getString(R.string.error_field_required));
		nombre_geofence.requestFocus();
			btnGuardar.setEnabled(true);
		} else if (mCircles.size() == 0) {
			// Si no hay ninguna geocerca creada , entonces muestra mensaje de
			// que debemos crearla.
			Toast toast = Toast
					.makeText(
							context,
							"Debes crear una geocerca. Para hacerlos manten oprimido sobre el mapa en el sitio donde quieres crearla.",
							Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			btnGuardar.setEnabled(true);
		} else {

			// Reaching here means a long click happened, so circle and ultimageocerca are set. The
			// radius is saved truncated to whole meters.
			pdcg = ProgressDialog.show(getActivity(), "Por favor espere",
					"Creando geocerca...", true);
			final ParseRelation<ParseObject> relationGeocercas = ParseUser
					.getCurrentUser().getRelation("Geocercas");

			final ParseObject geocerca = new ParseObject("Geocercas");
			// Datos de la geocerca.
			geocerca.put("usuario_id", ParseUser.getCurrentUser().getObjectId());

			geocerca.put("latitud", ultimageocerca.latitude);
			geocerca.put("longitud", ultimageocerca.longitude);
			geocerca.put("radio", (int) circle.getRadio());
			geocerca.put("nombre_geocerca", nombre_geofence.getText()
					.toString());

			// Guardamos la informacion de la geocerca
			geocerca.saveInBackground(new SaveCallback() {

				public void done(ParseException e) {
					// The relation is added only after a successful save, once the object has an
					// objectId. The user save runs without a callback.
					if (e == null) {
						

						// Obtenemos su id.
						final String id_geocerca = geocerca.getObjectId();

						// Seteamos la cargar remota del listado de geocercas.
						relationGeocercas.add(geocerca);

						ParseUser.getCurrentUser().saveInBackground();
						// Regresamos el id de la geocerca a MapaGeofences
						// Activity.
						MapaGeofencesActivity addgeocerca = (MapaGeofencesActivity) getActivity();
						
						addgeocerca.setResultadoCrearGeocerca(id_geocerca,
								ultimageocerca.latitude, ultimageocerca.longitude,
								(int) circle.getRadio(), nombre_geofence
										.getText().toString());
					} else {
						Log.d("Save in background geocerca", e.getMessage());
						btnGuardar.setEnabled(true);

					}
					// Dismissed on both outcomes, so the dialog never outlives the save.
					pdcg.dismiss();

				}
			});

		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Progress is used directly as meters, so 0 gives a circle of radius 0.
		circle.setRadio(progress);
		radio_geofence.setText(String.valueOf(progress) + " Metros");
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	private class DraggableCircle {
		private double radius;
		private final Marker centerMarker;
		private final Circle circle;

		public DraggableCircle(LatLng center, double radius) {
			// Clearing the map removes every earlier marker and circle, so only the newest
			// geofence is drawn. Older entries in mCircles keep markers that can no longer be
			// dragged.
			mMap.clear();
			this.radius = radius;
			centerMarker = mMap.addMarker(new MarkerOptions().position(center)
					.draggable(true));
			circle = mMap.addCircle(new CircleOptions().center(center).radius(
					radius));
		}

		public DraggableCircle(LatLng center, LatLng radiusLatLng) {
			mMap.clear();
			radius = toRadiusMeters(center, radiusLatLng);
			centerMarker = mMap.addMarker(new MarkerOptions().position(center)
					.draggable(true));

			circle = mMap.addCircle(new CircleOptions().center(center).radius(
					radius));

		}

		public boolean onMarkerMoved(Marker marker) {
			if (marker.equals(centerMarker)) {

				circle.setCenter(marker.getPosition());
				ultimageocerca = marker.getPosition();
				return true;
			}
			return false;
		}

		public void setRadio(int radio) {

			circle.setRadius(radio);
			radius = radio;
		}

		public double getRadio() { return this.radius; }

	}

	@Override
	public void onResume() {
		// A new receiver is registered on each resume, so every return to the tab recenters the
		// map on the next GPS fix.
		receiverLocator = new ReceiverLocator();
		getActivity().registerReceiver(receiverLocator,
				new IntentFilter("GPS_UPDATE"));
		super.onResume();
	}

	@Override
	public void onPause() {
		// The receiver may already have unregistered itself in onReceive. Unregistering twice
		// throws IllegalArgumentException, which is ignored here.
		try {
			getActivity().unregisterReceiver(receiverLocator);
		} catch (Exception e) {

		}
		super.onPause();
	}

	/**
	 * Broadcast que escucha las actualizaciones de tracking gps
	 * 
	 * */

	class ReceiverLocator extends BroadcastReceiver {

		public ReceiverLocator() {

		}

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();

			// Without a map the receiver stays registered until onPause.
			if (bundle != null && mMap != null) {

				// getDouble returns 0.0 for a missing key, so an intent without these extras
				// centers the map on 0,0.
				double latitud = bundle.getDouble("LATITUD");
				double longitud = bundle.getDouble("LONGITUD");
				LatLng latLng = new LatLng(latitud, longitud);

				// Set this map
				mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));

				// Animate the zoom
				mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng,
						17.0f));

				// Only the first fix moves the camera; later fixes are not received until the next
				// onResume.
				getActivity().unregisterReceiver(receiverLocator);
			}
		}

	}

}

/*
 * Shows a signed-in Parse user's own position and the positions of the people in their group as
 * photo markers on a Google map. It also draws the user's geofences and offers a drawer of
 * Facebook invite and share actions, group, geofence, settings and logout screens. A "GPS_UPDATE"
 * broadcast moves the user's own marker. A "GCM_UPDATE" broadcast carrying "REPORTE;<objectId>"
 * makes the activity fetch that user and pass it to setSeguidoralmapa. That method starts
 * RetrieveFacebookPhoto, whose onPostExecute calls setAvatar, which replaces the marker stored in
 * listamarcadores under that objectId. The follower list, the geofence list, a pending Facebook
 * request id and a fetch-in-progress flag live in the GlobalState application object, where other
 * screens can read them. Receivers are registered in onResume and unregistered in onPause, and
 * onCreate must build the drawer and the map before onLogIn runs.
 */
package com.dormedex.situo;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.ui.IconGenerator;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseGeoPoint;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;
import com.dormedex.situo.business.Constantes;
import com.dormedex.situo.business.GeocercaSituo;
import com.dormedex.situo.chat.ChatActivity;
import com.dormedex.situo.grupo.GrupoActivity;
import com.dormedex.situo.slidingmenu.adapter.NavDrawerListAdapter;
import com.dormedex.situo.slidingmenu.model.NavDrawerItem;
import com.dormedex.situo.sqllite.DataBase;
import com.dormedex.situo.trama.EnvioTramas;
import com.dormedex.situo.util.ClearableAutoCompleteTextView;
import com.dormedex.situo.util.ConnectionDetection;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most fields stay null unless onCreate finds a current user, a network and Play Services, so
 * lifecycle methods test adView, uiHelper and the receivers for null before using them.
 */
@SuppressWarnings("unused")
public class MainActivity extends FragmentActivity {
	
	/**
	 * Variables globales
	 */
	private static final String TAG = "SITUO";
	/**
	 * Passed as the request code to the Play Services error dialog in checkPlayServices;
	 * onActivityResult does not single it out and forwards every result to the Facebook session.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * Holds the application context, and onCreate casts that same object to GlobalState, so the
	 * application class must be GlobalState or the cast throws.
	 */
	private Context context;
	private GlobalState state;
	// Contendra los markers de los usuarios que reportaron
	private LinkedHashMap<String,Marker> listamarcadores = new LinkedHashMap<String,Marker>();
	// Para guardar las geocercas
	private LinkedHashMap<String,Circle> listacirculos = new LinkedHashMap<String,Circle>();
	// El receptor local
	private ReceiverLocator receiverLocator;
	/**
	 * Set by onResume and cleared by onPause together with receiverLocator; the null check in
	 * onPause relies on both being set and cleared as a pair.
	 */
	private ReceiverGcm receiverGcm;
	/**
	 * Assigned only after the network and Play Services checks pass; the receivers, geofence
	 * drawing, search and setAvatar all dereference it without a check.
	 */
	private GoogleMap mMap;
	private AdView adView;
	private Spinner maptypes;
	// Bloque de uso de Facebook
	private UiLifecycleHelper uiHelper;
	/**
	 * Every Facebook session change goes to onSessionStateChange, whose body is empty, so this
	 * activity itself does nothing when the session opens or closes.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};
	
	/**
	 * Only logs the outcome of a native Facebook dialog, success or error, and changes no state.
	 */
	private FacebookDialog.Callback dialogCallback = new FacebookDialog.Callback() {
		@Override
		public void onError(FacebookDialog.PendingCall pendingCall, Exception error,Bundle data) {
			Log.d("Situo facebook", String.format("Error: %s", error.toString()));
		}

		@Override
		public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
			Log.d("Situo facebook", "Success!");
		}
	};
	/**
	 * Comes from GlobalState; this activity reads only the "USUARIO" constant from it, as the
	 * caption of the share dialog.
	 */
	private DataBase sqlManager;
	/**
	 * The current user's own marker icon: set by ReceiverLocator.setAvatar after the first
	 * download and reused on every later GPS update, so the photo is downloaded only when no own
	 * marker exists.
	 */
	private Bitmap bitmapyo;
	// Slider menu options
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    // nav drawer title
    private CharSequence mDrawerTitle;
    // used to store app title
    private CharSequence mTitle;
    // slide menu items
    private String[] navMenuTitles;
    private TypedArray navMenuIcons;
    private ArrayList<NavDrawerItem> navDrawerItems;
    private NavDrawerListAdapter adapter;
    // Search action bar
	private ActionBar actionBar;
	/**
	 * The search icon and search box come from the custom action-bar view built in onLogIn; they
	 * stay null when onLogIn never ran, which is why getSeguidores checks searchBox first.
	 */
	private ImageView searchIcon;
	private ClearableAutoCompleteTextView searchBox;
	/**
	 * Replaced by each call to mostrarOpcionesInvitacion; every call still shows its own dialog.
	 */
	private AlertDialog.Builder dialogoinvitacion;
	private Menu menu;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// ParseFacebookUtils.getSession() is called and its result discarded before each
		// Session.getActiveSession() in this class; the active session then receives every
		// activity result, whatever its request code.
		super.onActivityResult(requestCode, resultCode, data);
		// Para la sesion de Facebook, damos prioridad nuestra
		ParseFacebookUtils.getSession();
		Session.getActiveSession().onActivityResult(this, requestCode,resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// All setup depends on a signed-in Parse user; without one no layout is set and the fields
		// stay null, and onResume then logs out and finishes the activity.
		if (ParseUser.getCurrentUser() != null) {
			setContentView(R.layout.activity_main);
			// Stores the current user on this device's push installation record and saves it
			// asynchronously; a failed save is not reported.
			ParseInstallation installation = ParseInstallation
					.getCurrentInstallation();
			installation.put("user", ParseUser.getCurrentUser());
			installation.saveInBackground();
			context = getApplicationContext();
			state = (GlobalState) context;
			sqlManager=state.getSqlManager();
			state.setMainactivity(this);
			
			// Initialise UiLifecycleHelper
			uiHelper = new UiLifecycleHelper(MainActivity.this, callback);
			uiHelper.onCreate(savedInstanceState);
			// Para recibir los request de facebook
			Bundle extras=getIntent().getExtras();
			if(extras!=null){
				String request=extras.getString("request_ids");
				if(request!=null){
					String [] arrayrequest=request.split(",");
					String request_realid=arrayrequest[0];
					state.setRequestId(request_realid);
				}	
			}
			// validamos si hay red
			ConnectionDetection cd = new ConnectionDetection(getApplicationContext());
			// The result is written to the shared static Constantes.isNetwork, so any code reading
			// it sees the value from the latest onCreate.
			Constantes.isNetwork = cd.isConnectingToInternet();
			if (Constantes.isNetwork) {
				// On false, checkPlayServices has already shown Google's dialog or called
				// finish(); the else branch below shows a second dialog of its own.
				if (checkPlayServices()) {
					// Llenando slider
					crearnavslider();
					// obteniendo el mapa
					mMap = ((SupportMapFragment) getSupportFragmentManager()
							.findFragmentById(R.id.map)).getMap();

					// The custom adapter reads the marker snippet to fill name, date, address and
					// battery; see CustomInfoWindow.
					mMap.setInfoWindowAdapter(new CustomInfoWindow());
					mMap.setMyLocationEnabled(true);
					mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
					mMap.setTrafficEnabled(true);
					// Manejo del evento del click
					mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
						@Override
						public void onInfoWindowClick(Marker marker) {
							// Only follower markers carry a snippet with ';'
							// ("name;objectId;address;event;battery;date"), while the own marker
							// has "Tu" and geofence labels have none, so only followers open the
							// chat. Example: "Ana;abc123;..." produces the message
							// "abc123;Ana;_;".
							String snippet=marker.getSnippet();
							if(snippet!=null){
								if(marker.getSnippet().indexOf(";")!=-1){
									String [] snm=marker.getSnippet().split(";");
									String id=snm[1];
									String msns=id+";"+snm[0]+";_;";
									// Ir al chat
									Intent intent=new Intent(MainActivity.this,ChatActivity.class);
									intent.putExtra("MENSAJE",msns);
									startActivity(intent);
								}								
							}
						}
					});

					// Para el spinner de los tipos de mapas
					maptypes = (Spinner) findViewById(R.id.spinnertipo);
					// Spinner labels come from R.array.maptypes; they must match the four Spanish
					// names tested below or the map type is not changed.
					ArrayAdapter<CharSequence> adapter = ArrayAdapter
							.createFromResource(this, R.array.maptypes,
									android.R.layout.simple_spinner_item);
					adapter.setDropDownViewResource(
							android.R.layout.simple_spinner_dropdown_item);
					maptypes.setAdapter(adapter);
					maptypes.setSelection(0);
					maptypes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int pos, long id) {
							String valor = parent.getItemAtPosition(pos)
									.toString();
							// The comparison ignores case, so "SATELITE" and "satelite" both
							// select the satellite view; any other label leaves the current type
							// as it is.
							if (valor.toUpperCase().equalsIgnoreCase("Normal")) {
								mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
							} else if (valor.toUpperCase().equalsIgnoreCase(
									"Satelite")) {
								mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
							} else if (valor.toUpperCase().equalsIgnoreCase(
									"Hibrido")) {
								mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
							} else if (valor.toUpperCase().equalsIgnoreCase(
									"Terreno")) {
								mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
					});
					// Starts the EnvioTramas service only when GlobalState reports it as not
					// running, so recreating the activity does not start it a second time.
					if(state.isServiceRunning()==false){
						Log.d("MainActivity","Arrancando servicio");
						startService(new Intent(getApplicationContext(), EnvioTramas.class));
					}else{
						Log.d("MainActivity","El servicio ya esta corriendo");
					}
					// onLogIn starts the follower and geofence loads, builds the search bar and
					// loads ads; getOverflowMenu then forces the action-bar overflow button.
					onLogIn();
					getOverflowMenu();
				} else {
					// Si el telefono no tiene soporte de Play Services se cierra la app
					new AlertDialog.Builder(MainActivity.this)
							.setTitle("Error")
							.setMessage(
									"Google Play Services no esta disponible o su dispositivo no esta soportado")
							.setPositiveButton("Aceptar",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											finish();
										}
									}).show();
				}
			} else {
				// Cierra la app si no hay conexion
				new AlertDialog.Builder(MainActivity.this)
				.setTitle("Error")
				.setMessage("No hay conexion de red detectada.")
				.setPositiveButton("Aceptar",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								finish();
							}
						}).show();
			}
		} else {
			// Si no hay user y estamos en esta pantalla
			// hacemos hard logout
			ParseUser.logOut();
		}
	}
	  
	// Para leer el overflow de las acciones
    private void getOverflowMenu() {

        // Uses reflection to set ViewConfiguration's private static flag sHasPermanentMenuKey to
        // false, so the action bar shows an overflow button even on devices with a hardware menu
        // key. Any reflection failure, such as the field not existing on a platform version, is
        // printed and ignored.
        try {
        	ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	// Opciones del Action Bar
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.menu=menu;
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // The drawer toggle sees each item first; the method returns true in every case, so items
	    // inflated from R.menu.main are consumed without any further action.
	    if (mDrawerToggle.onOptionsItemSelected(item)) {
	    }
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// adView and uiHelper are null when onCreate skipped its setup, so both are guarded here
		// and in onPause.
		if (adView != null) {
			adView.resume();
		}

		// Sin usuario onCreate no crea uiHelper
		if (uiHelper != null) {
			uiHelper.onResume();
		}
		// Registers both receivers on each resume, matching the unregistering in onPause.
		// getSeguidores sets the GlobalState flag before its queries start, and the next line
		// clears it. Trace: onCreate's onLogIn sets the flag to true, so the first onResume skips
		// a duplicate fetch and then resets the flag; later resumes fetch again.
		if (ParseUser.getCurrentUser() != null) {
			Log.d("onResume","Registrando receivers");
			// Para recibir las actualizaciones
			receiverLocator = new ReceiverLocator();
			registerReceiver(receiverLocator, new IntentFilter("GPS_UPDATE"));
			// Para recibir los push de GCM
			receiverGcm = new ReceiverGcm();
			registerReceiver(receiverGcm, new IntentFilter("GCM_UPDATE"));
			getSeguidores();
			state.setGettingSeguidores(false);
		} else {			
			// Without a user, the same teardown as the drawer logout runs: close the Facebook
			// session, log out of Parse, stop the tracking service, forget markers and finish.
			ParseFacebookUtils.getSession();
			Session sesionactiva = Session.getActiveSession();
			if (sesionactiva != null && sesionactiva.isOpened()) {
				sesionactiva.closeAndClearTokenInformation();
			}
			ParseUser.logOut();
			stopService(new Intent(this, EnvioTramas.class));
			listamarcadores.clear();
			finish();
		}
	}

	@Override
	protected void onPause() {
		Log.d("onPause","DeRegistrando receivers");
		// Unregisters both receivers and then nulls them, so a second onPause without a resume in
		// between does not unregister again; Android throws IllegalArgumentException for a
		// receiver that is not registered.
		if (receiverLocator != null && receiverGcm!=null) {
			unregisterReceiver(receiverLocator);
			unregisterReceiver(receiverGcm);
			// Un resume sin usuario no los registra de nuevo
			receiverLocator = null;
			receiverGcm = null;
		}
		if (adView != null) {
			adView.pause();
		}
		if (uiHelper != null) {
			uiHelper.onPause();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (uiHelper != null) {
			uiHelper.onDestroy();
		}
		super.onDestroy();
	}

	/**
	 * An empty override: the back key does nothing on this screen, and leaving goes through the
	 * drawer's logout item.
	 */
	@Override
	public void onBackPressed() {

	}

	/**
	 * Downloads a Facebook profile picture in the background and gives the bitmap, or null on any
	 * failure, to whichever target is non-null: a ReceiverLocator for the user's own marker (from
	 * ReceiverLocator.onReceive) or MainActivity for a follower marker (from setSeguidoralmapa).
	 * Each of these callers passes exactly one target.
	 */
	class RetrieveFacebookPhoto extends
			AsyncTask<String, Void, Bitmap> {

		private LatLng latLng;
		private ReceiverLocator receiverlocator;
		private MainActivity mainactivity;
		private String facebook_id;
		private String snippet;
		private String objectid;

		public RetrieveFacebookPhoto(LatLng latLng, String facebook_id, String snippet,String objectid,
			ReceiverLocator locator,MainActivity main) {
			this.latLng = latLng;
			this.receiverlocator=locator;
			this.mainactivity=main;
			this.facebook_id=facebook_id;
			this.snippet=snippet;
			this.objectid=objectid;
		}

		@Override
		protected Bitmap doInBackground(String... urls) {
			// The varargs urls are ignored and the address is built from facebook_id, e.g. id "42"
			// gives ".../42/picture?type=normal". BufferedHttpEntity reads the whole body into
			// memory before decoding, and decodeStream returns null when the body is not an image.
			Bitmap bitmap = null;
			try {
				String url_img_face = "http://graph.facebook.com/" + facebook_id + "/picture?type=normal";
				HttpGet httpRequest = new HttpGet(URI.create(url_img_face));
				HttpClient httpclient = new DefaultHttpClient();
				HttpResponse response = httpclient.execute(httpRequest);
				HttpEntity entity = response.getEntity();
				BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
				bitmap = BitmapFactory.decodeStream(bufHttpEntity.getContent());
				httpRequest.abort();
				httpclient.getConnectionManager().shutdown();
			} catch (Exception e) {
				e.printStackTrace();
				bitmap = null;
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// onPostExecute runs on the main thread, where map calls are allowed, so both
			// setAvatar methods can add markers directly.
			if(receiverlocator!=null){
				receiverlocator.setAvatar(bitmap, latLng);
			}
			if(mainactivity!=null){
				mainactivity.setAvatar(bitmap, latLng,snippet,objectid);
			}
		}
	}

	// Nuestro receptor de broadcast
	public class ReceiverLocator extends BroadcastReceiver {

		// Evita pedir la foto de nuevo mientras se esta descargando
		private boolean isBusy = false;

		@Override
		public void onReceive(Context context, Intent intent) {
			// While a photo download for the own marker is pending, isBusy makes each further
			// GPS_UPDATE broadcast be dropped, not queued. First update: no marker is stored under
			// the user's objectId, so the flag is set and a download starts; setAvatar later adds
			// the marker and clears it. Later updates remove the old marker and add one at the new
			// position with the cached bitmapyo.
			try {
				Log.d("ONRECEIVE",String.valueOf(isBusy));
				if (isBusy == false) {
					// Leyendo el look y lat del broadcast
					Bundle bundle = intent.getExtras();
					if (bundle != null) {
						// Missing extras read as 0.0 through getDouble, which would place the
						// marker at latitude 0, longitude 0.
						double latitud = bundle.getDouble("LATITUD");
						double longitud = bundle.getDouble("LONGITUD");
						// Seteando target
						LatLng latLng = new LatLng(latitud, longitud);
						// The own marker is stored under the user's Parse objectId, the same key
						// scheme used for follower markers, so listamarcadores holds one own
						// marker at a time.
						Marker marcador=listamarcadores.get(ParseUser.getCurrentUser().getObjectId());
						if(marcador==null){
							isBusy = true;
							// Traemos la imagen de facebook remota
							new RetrieveFacebookPhoto(latLng, ParseUser.getCurrentUser().getString("id_facebook"),null,null,this,null).execute();							
						}else{
							Log.d("ONRECEIVE","Marcador valido");
							marcador.remove();
							marcador = mMap.addMarker(new MarkerOptions()
										.position(latLng)
										.icon(BitmapDescriptorFactory.fromBitmap(bitmapyo))
										.title("Tu")
										.snippet("Tu"));
							listamarcadores.put(ParseUser.getCurrentUser().getObjectId(), marcador);
							isBusy = false;
						}
					} else {
						isBusy = false;
					}
				}
			} catch (Exception e) {
				Log.d("ReceiverLocator",e.toString());
			}
		}

		public void setAvatar(Bitmap bitmap, LatLng latLng) {
			// A downloaded photo is cached in bitmapyo and the camera jumps and then zooms to
			// level 17 on the position. A null bitmap falls back to the placeholder drawable
			// without moving the camera. isBusy is cleared on success and in the catch, so a
			// failure does not block all later GPS updates.
			try {
				if (bitmap != null) {
					bitmapyo=bitmap;
					mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
					mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17));
				} else {
					bitmapyo = BitmapFactory.decodeResource(getResources(),R.drawable.scringo_unknown_photo);
				}
				Marker marcador = mMap.addMarker(new MarkerOptions()
							.position(latLng)
							.icon(BitmapDescriptorFactory.fromBitmap(bitmapyo))
							.title("Tu")
							.snippet("Tu"));
				listamarcadores.put(ParseUser.getCurrentUser().getObjectId(), marcador);
				isBusy = false;
			} catch (Exception e) {	
				isBusy = false;
				Log.d("ReceiverLocator.setAvatar",e.getMessage());
			}
		}
	}

	// El intent para movernos de actividad
	public void vergrupo() {
		// Opens GrupoActivity only when the shared follower list has entries; otherwise it offers
		// to send Facebook app invites. It expects GlobalState to already hold the list loaded by
		// getSeguidores.
		List<ParseUser> seguidores = state.getSeguidoresList();
		if (seguidores.size() > 0) {
			Intent intentcontactos = new Intent(MainActivity.this,GrupoActivity.class);
			startActivity(intentcontactos);
		} else {
			AlertDialog.Builder dialogocontactos = new AlertDialog.Builder(
					MainActivity.this);
			dialogocontactos
					.setMessage(
							"Al parecer no tienes personas en tu grupo. Quieres empezar a agregar a tus amigos y familiares? ")
					.setTitle("Invitación")
					.setCancelable(false)
					.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int id) {
									dialog.dismiss();
								}
					}).setPositiveButton("Si",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int id) {
									sendRequestDialog();
									dialog.dismiss();
								}
					});
			AlertDialog alertcont = dialogocontactos.create();
			alertcont.show();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Keeps the drawer toggle's icon state in step with the new configuration.
		mDrawerToggle.onConfigurationChanged(newConfig);
	}
	
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// mDrawerToggle is null whenever the network or Play Services check failed, so the
		// resulting exception is swallowed here.
		try{
			mDrawerToggle.syncState();
		}catch(Exception ex){
			
		}
	}

	// Configurando Ads
	private void configurarAds() {
		// Look up the AdView as a resource and load a request.
		adView = (AdView) this.findViewById(R.id.adView);
		// Called from onLogIn, so adView stays null on any path that never reached onLogIn.
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
	}

	// verificando el estado de los servicios de google esto es
	// para soportar play services
	private boolean checkPlayServices() {
		// A recoverable error shows Google's resolution dialog with
		// PLAY_SERVICES_RESOLUTION_REQUEST; any other error logs and finishes. Both paths return
		// false, and onCreate then shows its own error dialog as well.
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.d("checkPlayServices","Este dispositivo no esta soportado.");
				finish();
			}
			return false;
		}
		return true;
	}

	private void onSessionStateChange(Session session, SessionState state,
			Exception exception) {
	}

	/**
	 * True only when an active session exists and its granted permissions include
	 * "publish_actions"; postStatusUpdate uses it to decide whether to post directly.
	 */
	private boolean hasPublishPermission() {
		ParseFacebookUtils.getSession();
		Session session = Session.getActiveSession();
		return session != null && session.getPermissions().contains("publish_actions");
	}

	/**
	 * Typed view over a Graph response, used by showPublishResult to read the id of the new post
	 * through GraphObject.cast.
	 */
	private interface GraphObjectWithId extends GraphObject {
		String getId();
	}

	public void onLogIn() {
		// Iniciando listas
		getSeguidores();
		getGeocercas(true);
		if(actionBar==null){
			actionBar = getActionBar();
			getActionBar().setDisplayShowCustomEnabled(true);
			LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = mInflater.inflate(R.layout.actionbar_search,null);
			searchBox = (ClearableAutoCompleteTextView) v.findViewById(R.id.search_box);
			actionBar.setCustomView(v);
			searchIcon = (ImageView) v.findViewById(R.id.imageView1);
		}

		// AD BANNERS
		configurarAds();
	}

	private class SlideMenuClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			FragmentManager fm = getSupportFragmentManager();
			// The positions follow the order of R.array.nav_drawer_items as built in
			// crearnavslider: 0 invite, 1 share, 2 group, 3 geofences, 4 settings, 5 help, 6
			// about, 7 logout. The drawer closes after each choice.
			switch (position) {
			case 0:
				sendRequestDialog();
				break;
			case 1:
				postStatusUpdate();
				break;
			case 2:
				vergrupo();
				break;
			case 3:
				// Ir al intent de las geocercas
				Intent intent=new Intent(MainActivity.this,MapaGeofencesActivity.class);
				startActivity(intent);
				break;
			case 4:
				Fragmentconfiguracion dialogo2 = new Fragmentconfiguracion();
				dialogo2.show(fm, "fragment_configuracion");
				break;
			case 5:
				Intent intentayuda=new Intent(MainActivity.this,AyudaActivity.class);
				startActivity(intentayuda);
				break;
			case 6:
				FragmentAbout dialogo = new FragmentAbout();
				dialogo.show(fm, "fragment_about");
				break;
			case 7:
				// The logout confirmation repeats the no-user teardown of onResume; finish() is
				// called before dismiss(), and the dialog is not cancelable, so the user must
				// answer.
				AlertDialog.Builder dialogosalir = new AlertDialog.Builder(MainActivity.this);
				dialogosalir
						.setMessage(
								"Al cerrar sesión tu grupo dejará de recibir tus reportes de posición. Solo verán la última registrada. Deseas cerrar la sesión?")
						.setTitle("Cerrar sesión")
						.setCancelable(false)
						.setNegativeButton("No",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int id) {
										dialog.dismiss();
									}
						}).setPositiveButton("Si",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int id) {
										// Hay que cerrar la session de FBOOK para deshacernos de ella
										ParseFacebookUtils.getSession();
										Session sesionactiva = Session.getActiveSession();
										if (sesionactiva != null && sesionactiva.isOpened()) {
											sesionactiva.closeAndClearTokenInformation();
										}
										ParseUser.logOut();
										stopService(new Intent(MainActivity.this,EnvioTramas.class));
										listamarcadores.clear();
										finish();
										dialog.dismiss();
									}
						});
				AlertDialog alertcont = dialogosalir.create();
				alertcont.show();
				break;
			default:
				break;
			}
			mDrawerLayout.closeDrawer(mDrawerList);
		}
	}

	public void getGeocercas(boolean grafica) {
		// The list is created before the query and filled inside the callback. Each row's latitud,
		// longitud, radio (read as int), nombre_geocerca and objectId become a GeocercaSituo. The
		// list replaces the GlobalState copy and is drawn only when grafica is true. On a query
		// error the old list and the map stay as they were.
		final ArrayList<GeocercaSituo> listaGeocercas = new ArrayList<GeocercaSituo>();
		ParseRelation<ParseObject> geocercas = ParseUser.getCurrentUser().getRelation("Geocercas");
		ParseQuery<ParseObject> querygc = geocercas.getQuery();
		querygc.findInBackground(new FindCallback<ParseObject>() {
			@Override
			public void done(List<ParseObject> geocercasList, ParseException e) {
				if (e != null) {
					Log.d("getGeocercas", e.getMessage());
					return;
				}
				for (ParseObject geocerca : geocercasList) {
					// Clase para guardar los datos de la geocerca
					GeocercaSituo geocercasituo=new GeocercaSituo();
					geocercasituo.setmLatitude(geocerca.getDouble("latitud"));
					geocercasituo.setmLongitude(geocerca.getDouble("longitud"));
					geocercasituo.setmRadius(geocerca.getInt("radio"));
					geocercasituo.setNombre(geocerca.getString("nombre_geocerca"));
					geocercasituo.setmId(geocerca.getObjectId());
					listaGeocercas.add(geocercasituo);
				}
				state.setGeocercasList(listaGeocercas);
				if (grafica == true) {
					setResultadogetGeocercas(listaGeocercas);
				}
			}
		});
	}
	
	public void setResultadogetGeocercas(ArrayList<GeocercaSituo> resultado) {
		// For each geofence, adds a circle with the stored radius in metres and a blue label
		// marker anchored by IconGenerator. Both are stored under the geofence name, in the same
		// marker map that uses objectIds for people, so a repeated name keeps only the last circle
		// and label in the maps. Label markers have no snippet, so CustomInfoWindow shows
		// "Geocerca" and a click on the info window does nothing.
		if (resultado != null) {
			// Recorriendo y graficando las geocercas
			for (final GeocercaSituo geocerca : resultado) {
				// dibuja la geocerca
				LatLng posicion = new LatLng(geocerca.getmLatitude(),geocerca.getmLongitude());
				// Instantiates a new CircleOptions object + center/radius
				CircleOptions circleOptions = new CircleOptions().center(posicion).radius(geocerca.getmRadius())
						.fillColor(0x40FF0000);
				// Get back the mutable Circle
				Circle circle = mMap.addCircle(circleOptions);
				listacirculos.put(geocerca.getNombre(), circle);
				// Ahora dibuja el nombre de la geocerca
				IconGenerator iconFactory = new IconGenerator(this);
				iconFactory.setStyle(IconGenerator.STYLE_BLUE);
				MarkerOptions markerOptions = new MarkerOptions()
						.icon(BitmapDescriptorFactory
								.fromBitmap(iconFactory.makeIcon(geocerca
										.getNombre()))).position(posicion)
						.title("Geocerca")
						.anchor(iconFactory.getAnchorU(),iconFactory.getAnchorV());
				Marker nombregeocerca = mMap.addMarker(markerOptions);
				listamarcadores.put(geocerca.getNombre(), nombregeocerca);
			}
		}
	}

	public void addGeocercaalMapa(GeocercaSituo geocerca) {
		// Wraps one geofence in a list to reuse the drawing code, then confirms with a dialog; the
		// GlobalState geofence list is not updated here.
		ArrayList<GeocercaSituo> geocercasituo = new ArrayList<GeocercaSituo>();
		geocercasituo.add(geocerca);
		setResultadogetGeocercas(geocercasituo);
		new AlertDialog.Builder(this)
				.setTitle("Geocerca creada")
				.setMessage(
						"Tu geocerca ha sido creada. Ahora cuando entres o salgas de la geocerca llegará una notificación a tus familiares o amigos")
				.setPositiveButton("Aceptar", null).show();
	}

	public void eliminaGeocerca(String nombregeocerca) {
		// Removes the circle and the label stored under the name. An unknown name makes get return
		// null, and the resulting exception is logged; the circle is removed before the label is
		// looked up.
		try {
			Circle circulo = listacirculos.get(nombregeocerca);
			circulo.remove();
			listacirculos.remove(nombregeocerca);
			Marker marcador = listamarcadores.get(nombregeocerca);
			marcador.remove();
			listamarcadores.remove(nombregeocerca);
		} catch (Exception e) {
			Log.e("Eliminageocerca", e.getMessage());
		}
	}

	// Para obtener la info del snippet
	private class CustomInfoWindow implements GoogleMap.InfoWindowAdapter {

		/**
		 * getInfoWindow returns null, so the Maps library keeps its default frame and asks
		 * getInfoContents for the inside view.
		 */
		@Override
		public View getInfoContents(Marker marker) {
			View view = getLayoutInflater().inflate(R.layout.info_window_layout,null);
			TextView tvNombre = (TextView) view.findViewById(R.id.nombrer);
			TextView tvFecha = (TextView) view.findViewById(R.id.fechar);
			TextView tvVelocidad = (TextView) view.findViewById(R.id.velor);
			TextView tvUbicacion = (TextView) view.findViewById(R.id.ubicacion);
			ImageButton ib=(ImageButton)view.findViewById(R.id.imageMessage);
			ImageView iview=(ImageView)view.findViewById(R.id.imageBateria);
			TextView tvbateria=(TextView)view.findViewById(R.id.txtbateria);
			
			String snippet=marker.getSnippet();
			// A snippet split on ';' uses index 0 for the name, 2 for the address, 4 for the
			// battery and 5 for the date; index 3 is not shown, and the speed line always reads "0
			// Km/h". Name and date are set before the battery is parsed, so a non-numeric battery
			// only skips the battery part.
			if(snippet!=null){
				if(marker.getSnippet().indexOf(";")!=-1){
					try{
						ib.setVisibility(View.VISIBLE);
						String[] snm = marker.getSnippet().split(";");
						tvNombre.setText(snm[0]);
						tvFecha.setText("Fecha" + ":" + snm[5]);
						tvVelocidad.setText("Velocidad" + ":" + "0"+ " Km/h");
						tvUbicacion.setText(snm[2]);
						// Battery ranges: below 0 hides the icon and text; 0-5, 6-10, 11-25,
						// 26-50, 51-75 and over 75 pick the matching icon. Example "30" falls in
						// 26-50, so the icon is battery_50 and the text is "30%".
						int baterial=Integer.parseInt(snm[4]);
						if(baterial<0){
							iview.setVisibility(View.GONE);
							tvbateria.setVisibility(View.GONE);
						}else if(baterial>=0 && baterial<=5){
							iview.setImageResource(R.drawable.battery_0);
							iview.setVisibility(View.VISIBLE);
							tvbateria.setVisibility(View.VISIBLE);
						}else if(baterial>5 && baterial<=10){
							iview.setImageResource(R.drawable.battery_10);
							iview.setVisibility(View.VISIBLE);
							tvbateria.setVisibility(View.VISIBLE);
						}else if(baterial>10 && baterial<=25){
							iview.setImageResource(R.drawable.battery_25);
							iview.setVisibility(View.VISIBLE);
							tvbateria.setVisibility(View.VISIBLE);
						}else if(baterial>25 && baterial<=50){
							iview.setImageResource(R.drawable.battery_50);
							iview.setVisibility(View.VISIBLE);
							tvbateria.setVisibility(View.VISIBLE);
						}else if(baterial>50 && baterial<=75){
							iview.setImageResource(R.drawable.battery_75);
							iview.setVisibility(View.VISIBLE);
							tvbateria.setVisibility(View.VISIBLE);
						}else if(baterial>75){
							iview.setImageResource(R.drawable.battery_full);
							iview.setVisibility(View.VISIBLE);
							tvbateria.setVisibility(View.VISIBLE);
						}
						tvbateria.setText(baterial + "%");						
					}catch(Exception ex){
						
					}
				}else{
					// A snippet without ';' is the own marker, whose snippet is "Tu"; date, speed
					// and the message button are hidden.
					tvNombre.setText("Tu");
					tvFecha.setVisibility(View.GONE);
					tvVelocidad.setVisibility(View.GONE);
					ib.setVisibility(View.GONE);
				}
			}else{
				// A null snippet means a geofence label marker, as drawn by
				// setResultadogetGeocercas.
				tvNombre.setText("Geocerca");
				tvFecha.setVisibility(View.GONE);
				tvVelocidad.setVisibility(View.GONE);
				ib.setVisibility(View.GONE);				
			}
			return view;
		}

		@Override
		public View getInfoWindow(Marker marker) {
			return null;
		}

	}

	// Funcion que se activara con cada reporte nuevo del gps iniciara un asyn
	// task para recuperar la imagen del face
	// de su respectivo reportante
	public void setSeguidoralmapa(ParseUser usuarioreporta){
		try{
			// Builds the snippet "name;objectId;direccion;evento;bateria;fecha" from the user's
			// Parse fields, e.g. "Ana;abc123;Calle 1;PANICO;80;<date>", and starts the photo
			// download; the marker appears only when setAvatar runs after the download. Any
			// exception, such as a user with no location, is swallowed, so that user is simply not
			// drawn.
			ParseGeoPoint userLocation = (ParseGeoPoint)usuarioreporta.get("location");
			double lat = userLocation.getLatitude();
			double lon = userLocation.getLongitude();
			LatLng latLng = new LatLng(lat, lon);
			String evento=usuarioreporta.getString("evento");
			int batterylife=usuarioreporta.getInt("bateria");
			String name = usuarioreporta.getString("name");
			String address = usuarioreporta.getString("direccion");
			String id_face=usuarioreporta.getString("id_facebook");
			String fecha =  usuarioreporta.getUpdatedAt().toLocaleString();
			Location mLocation = new Location("situoprovider");
			mLocation.setLatitude(lat);
			mLocation.setLongitude(lon);
			String snippet = name + ";" + usuarioreporta.getObjectId() + ";" + address + ";"+ evento +";" + batterylife +";" +fecha;
			Log.d("SNIPPET",snippet);
			// dispara el async task para traer las imagenes
			new RetrieveFacebookPhoto(latLng, id_face, snippet, usuarioreporta.getObjectId(),null,this).execute();
			// A "PANICO" event, in any case, moves the camera to zoom 17 on the user and shows an
			// alert built from R.layout.alert; a Timer dismisses it after 7000 ms and then cancels
			// itself.
			if(evento!=null && evento.equalsIgnoreCase("PANICO")){
				mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
				mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17));
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				LayoutInflater factory = LayoutInflater.from(MainActivity.this);
			    final View view = factory.inflate(R.layout.alert, null);
			    builder.setView(view);
			    builder.setTitle("Alerta!!");
			    TextView text=(TextView)view.findViewById(R.id.txtalerta);
			    text.setText(evento + " en " + name);
			    final AlertDialog dlg = builder.create();
			    dlg.show();
			    final Timer t = new Timer();
			    t.schedule(new TimerTask() {
			    	public void run() {
			    		dlg.dismiss(); // Cierra la alerta
			    		t.cancel(); // Finaliza el timer
			    	}
			    }, 7000);				
			}
		}catch(Exception e){
			
		}
	}

	public void setAvatar(Bitmap bitmap, LatLng latLng, String snippet,String objectid) {
		// Removes any marker already stored for objectid before adding the new one, so each person
		// has one marker. The title is the first snippet field, e.g. "Ana" from "Ana;abc123;...",
		// and doSearch compares typed text against that title; a null bitmap uses the placeholder
		// photo.
		Marker marcador=listamarcadores.get(objectid);
		if(marcador!=null){
			marcador.remove();
		}
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.scringo_unknown_photo);
		}
		// Agrega un marcador al mapa
		marcador = mMap.addMarker(new MarkerOptions()
					.position(latLng)
					.icon(BitmapDescriptorFactory.fromBitmap(bitmap))
					.title(snippet.split(";")[0])
					.snippet(snippet));
		listamarcadores.put(objectid, marcador);
	}

	// ---------------Funciones para recibir los pushes--
	public class ReceiverGcm extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The sync toast shows for every broadcast, even ones that are then ignored. Only
			// messages whose first ';' field is "REPORTE" are handled: "REPORTE;abc123" fetches
			// user abc123 in the background and draws them. A missing "MENSAJE" or a "REPORTE"
			// with no id throws inside the try and is only logged.
			try {
				showImageToast();
				// Leyendo el objectId del usuario del broadcast
				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					if(ParseUser.getCurrentUser()!=null){
						String mensaje = bundle.getString("MENSAJE");
						Log.d("ONRECEIVE",mensaje);
						String [] temp=mensaje.split(";");
						// Leyendo el mensaje
						if(temp.length>0){
							if(temp[0].equalsIgnoreCase("REPORTE")){
								String objectid=temp[1];
								ParseQuery<ParseUser> query = ParseUser.getQuery();
								// Se consulta fuera del hilo principal
								query.getInBackground(objectid, new GetCallback<ParseUser>() {
									@Override
									public void done(ParseUser usuarioreporta, ParseException e) {
										if (e == null) {
											setSeguidoralmapa(usuarioreporta);
										} else {
											Log.d("ReceiverGcm", e.getMessage());
										}
									}
								});
							}
						}						
					}
				}
			} catch (Exception e) {
				Log.d("ReceiverGcm",e.getMessage());
			}
		}
	}

	// Para traerme los seguidores
	private void getSeguidores() {
		// The GlobalState flag is set to true before any query starts and is not cleared here;
		// onResume clears it. Two independent background queries follow: the follower list, then
		// the "Aborrar" rows addressed to this user.
		try {
			if (state.isGettingSeguidores() == false) {
				state.setGettingSeguidores(true);
				ParseRelation<ParseUser> seguidores = ParseUser.getCurrentUser().getRelation("Seguidores");
				ParseQuery<ParseUser> query = seguidores.getQuery();
				query.findInBackground(new FindCallback<ParseUser>() {
					@Override
					public void done(List<ParseUser> seguidoresList,ParseException e) {
						if (e != null) {
							Log.d("getSeguidores", e.getMessage());
							return;
						}
						// On success the list replaces the GlobalState copy. Each follower is
						// drawn, and the search suggestions are filled when the search box exists.
						// With no followers the search bar is reset and a toast explains it. The
						// invitation check runs in both cases.
						state.setSeguidoresList(seguidoresList);
						if (seguidoresList.size() > 0) {
							for (ParseUser seguidor : seguidoresList) {
								setSeguidoralmapa(seguidor);
							}
							// Sin red o sin Play Services no se llamo a onLogIn y no hay busqueda
							if (searchBox != null) {
								searchpersona(seguidoresList);
							}
						} else {
							// Nada de seguidores se ponen, no reportes
							toggleSearch(true);
							Toast.makeText(MainActivity.this,getResources().getString(R.string.mensajenoreportes),Toast.LENGTH_LONG).show();
						}
						// Ahora obtenemos las invitaciones de facebook
						getInvitacionesFace();
					}
				});
				// Borrando usuarios de mi grupo
				// Voy a la lista aborrar y borro los usuarios de mi relacion
				ParseQuery<ParseObject> queryborrar = ParseQuery.getQuery("Aborrar");
				// Each "Aborrar" row whose "to" is this user's objectId names, in "from", a user
				// to drop. That user is fetched with a blocking get, removed from the "Seguidores"
				// relation (saved in the background), removed from the cached list and the map,
				// and then the row is deleted with a blocking call. A ParseException on one row
				// shows a toast, and the loop continues.
				queryborrar.whereEqualTo("to",ParseUser.getCurrentUser().getObjectId());
				queryborrar.findInBackground(new FindCallback<ParseObject>() {
					@Override
					public void done(List<ParseObject> listaaborrar,
							ParseException e) {
						if (e == null) {
							ParseRelation<ParseUser> seguidores = ParseUser.getCurrentUser().getRelation("Seguidores");
							ParseQuery<ParseUser> query = seguidores.getQuery();
							for (ParseObject aborrar : listaaborrar) {
								try {
									ParseUser usuarioaeliminar = query.get(aborrar.getString("from"));
									seguidores.remove(usuarioaeliminar);
									ParseUser.getCurrentUser().saveInBackground();
									// Ahora quitarlo de las lista de seguidores
									for (int i = 0; i <= state.getSeguidoresList().size() - 1; i++) {
										if (state.getSeguidoresList().get(i).getObjectId().equalsIgnoreCase(aborrar.getString("from"))) {
											state.getSeguidoresList().remove(i);
											i--;
										}
									}
									// Ahora quitar el pin del mapa
									removerMarcadorMapa(aborrar.getString("from"));
									aborrar.delete();								
								} catch (ParseException error) {
									Toast.makeText(MainActivity.this,"Error quitando el usuario:"+ error.toString(), Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				});		
			}
		} catch (Exception e) {
		}
	}

	// Para quitar el marcador del mapa cuando se elimina un usuario de mi
	// grupo
	public void removerMarcadorMapa(String objectidusuario) {
		// Removes only the visible marker; the entry stays in listamarcadores until setAvatar
		// replaces it for the same objectId.
		try {
			Marker marcador = listamarcadores.get(objectidusuario);
			if (marcador != null) {
				marcador.remove();
			}
		} catch (Exception er) {
			Toast.makeText(MainActivity.this,"Error quitando el usuario del mapa:" + er.toString(),Toast.LENGTH_LONG).show();
		}
	}

	// Para los botones de itemclick del search
	public void searchpersona(List<ParseUser> seguidores) {
		// The suggestion array holds each follower's "name" in list order. The search box starts
		// invisible: a tap on the icon opens it, the clear button closes it, and picking a
		// suggestion runs doSearch and hides the keyboard. This runs on each follower reload, so
		// the listeners are set again each time.
		final String[] dispositivosarrayname = new String[seguidores.size()];
		for (int i = 0; i <= seguidores.size() - 1; i++) {
			dispositivosarrayname[i] = seguidores.get(i).getString("name");
		}
		ArrayAdapter<String> optionsAdapter = new ArrayAdapter<String>(context,R.layout.search_item, dispositivosarrayname);
		searchBox.setAdapter(optionsAdapter);
		searchBox.setVisibility(View.INVISIBLE);

		searchIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleSearch(false);
			}
		});

		searchBox.setOnClearListener(new ClearableAutoCompleteTextView.OnClearListener() {
			public void onClear() {
				toggleSearch(true);
			}
		});

		searchBox.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				doSearch();
				//hide the keyboard
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
			}
		});
		actionBar.show();
	}

	// Codigo para leer el search de la action bar
	protected void toggleSearch(boolean reset) {
		// reset=true clears and hides the box, shows the icon and hides the keyboard; false does
		// the reverse and asks for the keyboard. Exceptions, e.g. null views when onLogIn never
		// ran, are logged and ignored.
		try {

			if (reset) {
				// hide search box and show search icon
				searchBox.setText("");
				searchBox.setVisibility(View.GONE);
				searchIcon.setVisibility(View.VISIBLE);
				// hide the keyboard
				InputMethodManager imm = (InputMethodManager) getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
			} else {
				// hide search icon and show search box
				searchIcon.setVisibility(View.GONE);
				searchBox.setVisibility(View.VISIBLE);
				searchBox.requestFocus();
				// show the keyboard
				InputMethodManager imm = (InputMethodManager) getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(searchBox, InputMethodManager.SHOW_IMPLICIT);
			}
		} catch (Exception e) {
			Log.d("togglesearch", e.toString());
		}
	}
	
	// Busca a la persona por nombre y mueve la camara a su marcador
	private void doSearch() {
		// Compares the typed text, ignoring case, with the marker title of each follower that
		// already has a marker; the first match animates the camera to zoom 15 with a 30-degree
		// tilt. Example: "ana" matches the title "Ana". A follower whose photo download has not
		// finished has no marker and is reported as not found.
		boolean encontrado = false;
		Marker dispox;
		List<ParseUser> seguidores = state.getSeguidoresList();
		String name;
		String query = searchBox.getEditableText().toString();
		for (ParseUser usuario : seguidores) {
			String key = usuario.getObjectId();
			dispox = listamarcadores.get(key);
			if (dispox != null) {
				name = dispox.getTitle();
				if (name.equalsIgnoreCase(query)) {
					// Ahora obtenemos el punto y le movemos la camara
					LatLng latLng = dispox.getPosition();
					CameraPosition cameraPosition = new CameraPosition.Builder()
							.zoom(15).target(latLng).tilt(30).build();
					mMap.animateCamera(CameraUpdateFactory
							.newCameraPosition(cameraPosition));
					encontrado = true;
					break;
				}
			}else{
				encontrado=false;
			}
		}
		if (encontrado == false) {
			Toast toast = Toast.makeText(MainActivity.this,"Lo siento," + query + " no fué encontrado.",Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
		toggleSearch(true);
	}

	// Para el slide menu
	private void crearnavslider() {
		// Exactly eight entries, indices 0-7, are read, so both resource arrays need at least
		// eight items or indexing throws. A missing icon id reads as -1. The TypedArray is
		// recycled once its ids are copied, since it must not be used after recycle.
		mTitle = mDrawerTitle = getTitle();
		navMenuTitles = getResources().getStringArray(R.array.nav_drawer_items);
		navMenuIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.list_slidermenu);
		navDrawerItems = new ArrayList<NavDrawerItem>();
		navDrawerItems.add(new NavDrawerItem(navMenuTitles[0], navMenuIcons.getResourceId(0, -1),true));
		navDrawerItems.add(new NavDrawerItem(navMenuTitles[1], navMenuIcons.getResourceId(1, -1),true));
		navDrawerItems.add(new NavDrawerItem(navMenuTitles[2], navMenuIcons.getResourceId(2, -1),true));
		navDrawerItems.add(new NavDrawerItem(navMenuTitles[3], navMenuIcons.getResourceId(3, -1),true));
		navDrawerItems.add(new NavDrawerItem(navMenuTitles[4], navMenuIcons.getResourceId(4, -1),true));
		navDrawerItems.add(new NavDrawerItem(navMenuTitles[5], navMenuIcons.getResourceId(5, -1),true));
		navDrawerItems.add(new NavDrawerItem(navMenuTitles[6], navMenuIcons.getResourceId(6, -1),true));
		navDrawerItems.add(new NavDrawerItem(navMenuTitles[7], navMenuIcons.getResourceId(7, -1),true));
		navMenuIcons.recycle();
		
		adapter = new NavDrawerListAdapter(getApplicationContext(),navDrawerItems);
		mDrawerList.setAdapter(adapter);
	
		// Para habilitar boton del app icon en action bar
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		
		// Para habilitar el drawer toggle
	    mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,R.drawable.ic_drawer, R.string.app_name, R.string.app_name) {
	        public void onDrawerClosed(View view) {
	            getActionBar().setTitle(mTitle);
	            invalidateOptionsMenu();
	        }
	 
	        public void onDrawerOpened(View drawerView) {
	            getActionBar().setTitle(mDrawerTitle);
	            invalidateOptionsMenu();
	        }
	    };
		
		 mDrawerLayout.setDrawerListener(mDrawerToggle);
		 mDrawerList.setOnItemClickListener(new SlideMenuClickListener());
	}

	/**
	 * Builds the link-share dialog; its caption is the "USUARIO" constant from the local database,
	 * and its link points to the app's store listing.
	 */
	private FacebookDialog.ShareDialogBuilder createShareDialogBuilderForLink() {
		return new FacebookDialog.ShareDialogBuilder(this)
				.setName("Unete a mis contactos")
				.setCaption(sqlManager.getConstante("USUARIO"))
				.setDescription("Te invito a que te compartas tu ubicación conmigo. Descarga ya la App!")
				.setPicture("http://images.example/media/compartir.png")
				.setLink("https://play.google.com/store/apps/details?id=com.dormedex.situo");
	}

	private void postStatusUpdate() {
		// Uses the native Facebook share dialog when it can be shown and hands the pending call to
		// uiHelper. Otherwise it posts a status update only when a graph user is known and the
		// session has publish permission; in any other case nothing happens.
		if (FacebookDialog.canPresentShareDialog(this,
				FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
			FacebookDialog shareDialog = createShareDialogBuilderForLink()
					.build();
			uiHelper.trackPendingDialogCall(shareDialog.present());

		} else if (state.getGraphUser() != null && hasPublishPermission()) {
			// The text comes from R.string.status_update, filled with the graph user's first name
			// and the current date's default string form.
			final String message = getString(R.string.status_update,
					state.getGraphUser().getFirstName(), (new Date().toString()));
			ParseFacebookUtils.getSession();
			Request request = Request
					.newStatusUpdateRequest(
							Session.getActiveSession(),
							message,
							null,
							null,
							new Request.Callback() {
								@Override
								public void onCompleted(Response response) {
									showPublishResult(message,
											response.getGraphObject(),
											response.getError());
								}
							});
			request.executeAsync();
		}
	}

		

	private void showPublishResult(String message, GraphObject result,
			FacebookRequestError error) {
		// On success the new post's id is read through GraphObjectWithId and put into the success
		// text; on failure the Facebook error message is shown as it is.
		String title = null;
		String alertMessage = null;
		if (error == null) {
			title = getString(R.string.success);
			String id = result.cast(GraphObjectWithId.class).getId();
			alertMessage = getString(R.string.successfully_posted_post,
					message, id);
		} else {
			title = getString(R.string.error);
			alertMessage = error.getErrorMessage();
		}

		new AlertDialog.Builder(MainActivity.this).setTitle(title)
				.setMessage(alertMessage).setPositiveButton(R.string.ok, null)
				.show();
	}

	private void showImageToast() {
		// A long toast whose view is a horizontal layout with the sync icon and an empty text
		// view; it is used as a silent "data arrived" signal by ReceiverGcm.
		Toast imageToast = new Toast(this);
		LinearLayout layout = new LinearLayout(getBaseContext());
		layout.setOrientation(LinearLayout.HORIZONTAL);
		TextView txt = new TextView(getBaseContext());
		txt.setText("");
		ImageView img = new ImageView(getBaseContext());
		img.setImageResource(R.drawable.sync);
		layout.addView(img);
		layout.addView(txt);
		imageToast.setView(layout);
		imageToast.setDuration(Toast.LENGTH_LONG);
		imageToast.show();
	}

	private void sendRequestDialog() {
		try {
			Bundle params = new Bundle();
			params.putString("message", "Invitacion a probar Situo GPS");
			// The "data" payload carries this user's Parse objectId under both "email" and "id";
			// getRequestData on the receiving side reads "id" as the inviter. Example: objectId
			// "abc123" gives {"email":"abc123","id":"abc123"}.
			params.putString(
					"data",
					"{\"email\":\""
							+ ParseUser.getCurrentUser().getObjectId()
							+ "\",\"id\":\""
							+ ParseUser.getCurrentUser().getObjectId() + "\"}");
			ParseFacebookUtils.getSession();
			
			WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(
					this, Session.getActiveSession(), params))
					.setOnCompleteListener(new WebDialog.OnCompleteListener() {

						@Override
						public void onComplete(final Bundle values,FacebookException error) {
							// Both error branches show the same "cancelled" toast, so a
							// cancellation and a real failure look the same to the user.
							if (error != null) {
								if (error instanceof FacebookOperationCanceledException) {
									Toast.makeText(context,"Invitacion cancelada",Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(context,"Invitacion cancelada",Toast.LENGTH_SHORT).show();
								}
							} else {
								final String requestId = values.getString("request");
								if (requestId != null) {
									
									// Invitacion enviada
									Set<String> keys = values.keySet();
									// After a successful send, every result key except "request"
									// is taken as a recipient id. An "Invitacion" row from this
									// user to that id is created only when the background query
									// finds none; getInvitacionesFace reads these rows by "to".
									for(final String key : keys){
										if(!key.equalsIgnoreCase("request")){
											final ParseQuery<ParseObject> query = ParseQuery.getQuery("Invitacion");
											query.whereEqualTo("from", ParseUser.getCurrentUser().getObjectId());
											query.whereEqualTo("to", values.getString(key));
											query.findInBackground(new FindCallback<ParseObject>() {
											    public void done(List<ParseObject> invitaciones, ParseException e) {
											        if (e == null) {
											            if(invitaciones.size() == 0){
											            	ParseObject invitacion=new ParseObject("Invitacion");
											            	invitacion.put("from", ParseUser.getCurrentUser().getObjectId());
											            	invitacion.put("to", values.getString(key));
											            	invitacion.saveInBackground();
											            }
											            
											        } else {
											            Log.d("Query invitaciones", "Error: " + e.getMessage());
											        }
											    }
											});
										}
									}
									Toast.makeText(context,"Invitacion enviada",Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(context,"Invitacion cancelada",Toast.LENGTH_SHORT).show();
								}
							}
						}
					}).build();
			requestsDialog.show();
		} catch (FacebookException e) {
			// A FacebookException while building the dialog is treated as having no open Facebook
			// session.
			new AlertDialog.Builder(MainActivity.this).setTitle("Error")
					.setMessage("No hay una sesion abierta de Facebook")
					.setPositiveButton(R.string.ok, null).show();
		}
	}

	private void getRequestData(final String inRequestId) {
		ParseFacebookUtils.getSession();
		// Fetches the incoming app request. Its "data" string is parsed as JSON for "id", the
		// inviter's Parse objectId, and the "from" name gives the sender. JSON or Graph errors are
		// toasted. A known follower gets a toast, anyone else an accept prompt. Whenever a
		// response holds either data or an error, the request is deleted afterwards, so it is
		// handled once.
		Request request = new Request(Session.getActiveSession(), inRequestId,
				null, HttpMethod.GET, new Request.Callback() {
					public void onCompleted(Response response) {
						GraphObject graphObject = response.getGraphObject();
						FacebookRequestError error = response.getError();
						// Procesa la data si no hay error
						String message = "Request de entrada";
						String sender = "";
						String object_id = "";
						boolean processError = false;
						boolean isUserExist=false;
						if (graphObject != null || error != null) {
							if (graphObject != null && graphObject.getProperty("data") != null) {
								try {
									JSONObject json_obj = new JSONObject( (String) graphObject.getProperty("data"));
									object_id = json_obj.getString("id");
									sender = ((JSONObject) graphObject.getProperty("from")).getString("name");
								} catch (JSONException e) {
									message = "Error trayendo la informacion:"+ e.toString() + " ,"+ graphObject.getProperty("data").toString();
									processError = true;
								}
							} else if (error != null) {
								message = "Error trayendo la informacion:"+ error.getErrorMessage();
								processError = true;
							}

							if (processError) {
								Toast.makeText(context, message, Toast.LENGTH_LONG).show();
							}else{
								// Vemos si el usuario ya existe en nuestro esquema.
								isUserExist=isUserExistente(object_id);
								if(isUserExist){
									Toast.makeText(context,sender + " ya existe en el sistema",Toast.LENGTH_LONG).show();	
								}else{
									mostrarOpcionesInvitacion(object_id,sender+" desea compartir contigo su ubicacion. Lo aceptas?");
								}
							}
							// Borramos la invitación de facebook
							// recibida.
							deleteRequest(inRequestId);
						}
					}
				});
		Request.executeBatchAsync(request);
	}

	private void deleteRequest(String inRequestId) {
		// Fire-and-forget DELETE of the app request; the response, error or not, is ignored.
		ParseFacebookUtils.getSession();
		Request request = new Request(Session.getActiveSession(), inRequestId,
				null, HttpMethod.DELETE, new Request.Callback() {
					public void onCompleted(Response response) {
					}
				});
		Request.executeBatchAsync(request);
	}

	// Funcion que verifica por su objectid sino existente el usuario en nuestro
	// conjunto
	private boolean isUserExistente(String objectid) {
		// Runs a blocking find() on the "Seguidores" relation on the calling thread and compares
		// objectIds ignoring case. Any exception yields false, so a failed query counts as "not a
		// follower".
		boolean existe = false;
		try {
			ParseRelation<ParseUser> seguidores = ParseUser.getCurrentUser().getRelation("Seguidores");
			ParseQuery<ParseUser> query = seguidores.getQuery();
			List<ParseUser> listausuarios = query.find();
			for (ParseUser usuario : listausuarios) {
				if (usuario.getObjectId().equalsIgnoreCase(objectid)) {
					existe = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("isUserExistente", e.toString());
		}
		return existe;
	}

	public void mostrarOpcionesInvitacion(final String objectidusuarioqueinvita,
			String mensaje) {
		// The dialog cannot be cancelled: "No" only dismisses it, and "Si" links the inviter
		// through enviarRespuestaInvitacion.
		dialogoinvitacion = new AlertDialog.Builder(MainActivity.this);
		dialogoinvitacion.setMessage(mensaje)
				.setTitle("Invitación")
				.setCancelable(false)
				.setNegativeButton("No",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						})
				.setPositiveButton("Si", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						enviarRespuestaInvitacion(objectidusuarioqueinvita);
						dialog.dismiss();
					}
				});
		AlertDialog alertinvitacion = dialogoinvitacion.create();
		alertinvitacion.show();
	}

	public void enviarRespuestaInvitacion(String objectidusuarioqueinvita) {
		// Fetches the inviter with a blocking get and draws them at once. It then adds them to the
		// "Seguidores" relation (saved in the background), appends them to the cached list, and
		// calls the "enviarPushes" cloud function with the inviter as recipient. If the fetch
		// fails, the catch shows a toast and nothing is linked.
		try {
			// Set the relation
			ParseQuery<ParseUser> query = ParseUser.getQuery();
			ParseUser usuarioinvita = query.get(objectidusuarioqueinvita);
			
			//Luego del OK agregarlo al mapa para que no haga falta un refresh
			setSeguidoralmapa(usuarioinvita);
			
			ParseRelation<ParseUser> seguidores = ParseUser.getCurrentUser().getRelation("Seguidores");
			seguidores.add(usuarioinvita);
			ParseUser.getCurrentUser().saveInBackground();
			state.getSeguidoresList().add(usuarioinvita);

			HashMap<String, Object> params = new HashMap<String, Object>();
			// The message-type code is passed unchanged to the cloud function.
			params.put("tipomensaje", 11983);
			// Para el push de la respuesta GCM
			params.put("recipientUserId", objectidusuarioqueinvita);
			ParseCloud.callFunctionInBackground("enviarPushes", params,new FunctionCallback<String>() {
				@Override
				public void done(String success, ParseException e) {
					if (e != null) {
						Log.d("enviarRespuestaInvitacion","Error enviando la respuesta de la invitación:"+ e.getMessage());
						Toast.makeText(context,"Error enviando la respuesta de la invitación:"+ e.getMessage(),Toast.LENGTH_LONG).show();
					}
				}
			});
		} catch (Exception e) {
			Log.d("enviarRespuestaInvitacion","Error relacionando el usuario:" + e.getMessage());
			Toast.makeText(context,"Error relacionando el usuario::" + e.getMessage(),Toast.LENGTH_LONG).show();
		}
	}

	private void getInvitacionesFace() {
		// Aqui verificamos si hay invitaciones de Facebook a App Requests
		if (state.getRequestId() != null) {
			ParseFacebookUtils.getSession();
			Session sesionactiva = Session.getActiveSession();
			if (sesionactiva != null && sesionactiva.isOpened()) {
				// Conectado proceder a sacar info de request
				getRequestData(state.getRequestId());
				state.setRequestId(null);
			}
		} else {
			// Leer la tabla invitacions
			final ParseQuery<ParseObject> query = ParseQuery.getQuery("Invitacion");
			query.whereEqualTo("to", ParseUser.getCurrentUser().getString("id_facebook"));
			query.findInBackground(new FindCallback<ParseObject>() {
			    public void done(List<ParseObject> invitaciones, ParseException e) {
			        if (e == null) {
			            if(invitaciones.size() > 0){
			            	for(ParseObject invitacion : invitaciones){
			            		// An invitation from an existing follower is just deleted. For any
			            		// other, the inviter is fetched with a blocking get, prompted for,
			            		// and the row is deleted at once, before the user answers, so a
			            		// declined prompt is not shown again. A failed fetch leaves the
			            		// row for the next check.
			            		if(isUserExistente(invitacion.getString("from"))){
			            			try {
										invitacion.delete();
									} catch (ParseException e1) {
										Log.d("getInvitacionesFace x tabla invitaciones delete invitacion",e1.toString());
									}
			            		}else{
			            			try{
			            				ParseUser usuarioinvita = ParseUser.getQuery().get(invitacion.getString("from"));
			            				mostrarOpcionesInvitacion(invitacion.getString("from"),usuarioinvita.getString("name")+ " desea compartir contigo su ubicacion. Lo aceptas?");
				            			invitacion.delete();
			            			}catch(ParseException e1){
			            				Log.d("getInvitacionesFace x tabla invitaciones",e1.toString());
							}
			            		}
			            	}
			            }
			        } else {
			            Log.d("getInvitacionesFace else", "Error: " + e.getMessage());
			        }
			    }
			});
		}
	}
}

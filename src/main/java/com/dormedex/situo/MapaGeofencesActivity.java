package com.dormedex.situo;

import android.app.Activity;
import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.widget.Toast;

import com.google.android.gms.location.Geofence;
import com.dormedex.situo.business.GeocercaSituo;
import com.dormedex.situo.geofence.GeofenceRemover;
import com.dormedex.situo.geofence.GeofenceRequester;
import com.dormedex.situo.geofence.GeofenceUtils;
import com.dormedex.situo.geofence.SimpleGeofence;
import com.dormedex.situo.geofence.tabs.TabsPagerAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Two tabs backed by a ViewPager. Geofence add and remove outcomes come back as local broadcasts
 * handled by GeofenceSampleReceiver.
 */
public class MapaGeofencesActivity extends FragmentActivity implements
		ActionBar.TabListener {

	private Context context;

	private GlobalState state;
	private ViewPager viewPager;
	private TabsPagerAdapter mAdapter;
	private ActionBar actionBar;
	/**
	 * Tab order must match the page order of TabsPagerAdapter, since tab positions and pager items
	 * map one to one in both directions.
	 */
	private String[] tabs = { "Agrega una geocerca", "Tus geocercas" };
	private List<String> mGeofenceIdsToRemove;
	// Store the list of geofence remove requests
	private GeofenceUtils.REMOVE_TYPE mRemoveType;
	
	// Use to track and manage remove requests
	private GeofenceRemover mGeofenceRemover;
	
	private GeofenceSampleReceiver mBroadcastReceiver;

	private List<Geofence> mCurrentGeofences;
	
	// Intent filter for incoming broadcasts from the IntentService.
	private IntentFilter mIntentFilter;
	
	private GeocercaSituo geocercasituo;

	/**
	 * Name of the geofence being removed, kept so it can also be deleted on the server.
	 */
	private String nombreborrar;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mapa_geofences);
		
		context = getApplicationContext();
		// The cast requires GlobalState to be the app's Application class, or it throws
		// ClassCastException.
		state = (GlobalState) context;

		// Initialize the ViewPager and set an adapter
		viewPager = (ViewPager) findViewById(R.id.pager);

		// Inicia Action Bar y tabs
		actionBar = getActionBar();
		mAdapter = new TabsPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(mAdapter);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// Adding Tabs
		for (String tab_name : tabs) {
			actionBar.addTab(actionBar.newTab().setText(tab_name)
					.setTabListener(this));

		}

		/**
		 * on swiping the viewpager make respective tab selected
		 * */
		viewPager
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					@Override
					public void onPageScrollStateChanged(int scrollState) {
					}

					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

					}

					@Override
					public void onPageSelected(int pagina) {
						// Keeps the selected tab in step with swipes; onTabSelected does the
						// reverse.
						actionBar.setSelectedNavigationItem(pagina);
					}
				});

		
		// Empty list for holding geofences.
        mCurrentGeofences = new ArrayList<Geofence>();
       
        // Both helpers must exist before any create, remove or retry path runs, because
        // setResultadoCrearGeocerca, unregisterGeofence and onActivityResult use them without null
        // checks.
        mGeofenceRequester = new GeofenceRequester(this);
        mGeofenceRemover = new GeofenceRemover(this);
        
     // Create a new broadcast receiver to receive updates from the listeners and service
        mIntentFilter = new IntentFilter();
        
        // Action for broadcast Intents that report successful addition of geofences
        mIntentFilter.addAction(GeofenceUtils.ACTION_GEOFENCES_ADDED);
        
        // Action for broadcast Intents that report successful removal of geofences
        mIntentFilter.addAction(GeofenceUtils.ACTION_GEOFENCES_DELETED);
        
        // Action for broadcast Intents containing various types of geofencing errors
        mIntentFilter.addAction(GeofenceUtils.ACTION_GEOFENCES_ERROR);
        
        // All Location Services sample apps use this category
        mIntentFilter.addCategory(GeofenceUtils.CATEGORY_LOCATION_SERVICES);
        
        // Instantiates a new Geofence broadcast receiver
        mBroadcastReceiver = new GeofenceSampleReceiver();
	}

	/**
	 * Create the actionbar menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Manejo de las tabs del action bar
	 */
	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// on tab selected
		// show respected fragment view
		viewPager.setCurrentItem(tab.getPosition());
		
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		
	}
	
    /**
     * Only local broadcasts carrying one of the three actions added in onCreate and the
     * location-services category reach the receiver, so those strings must match what the senders
     * put on their intents.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Register the broadcast receiver to receive status updates
        LocalBroadcastManager.getInstance(context).registerReceiver(
                mBroadcastReceiver, mIntentFilter);
    }

    @Override
    public void onPause() {
        // Registered again on resume
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mBroadcastReceiver);
        super.onPause();
    }
	
	/**
	 * ADDED closes the activity, DELETED shows a toast and then closes it, and ERROR shows the
	 * status text; any other action is logged and reported as invalid.
	 */
	public class GeofenceSampleReceiver extends BroadcastReceiver {

        /*
         * Define the required method for broadcast receivers
         * This method is invoked when a broadcast Intent triggers the receiver
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            // Check the action code and determine what to do
            String action = intent.getAction();

            // Intent contains information about errors in adding or removing geofences
            if (TextUtils.equals(action, GeofenceUtils.ACTION_GEOFENCES_ERROR)) {

                handleGeofenceError(context, intent);
            
            // Intent contains information about successful addition or removal of geofences
            } else if (TextUtils.equals(action, GeofenceUtils.ACTION_GEOFENCES_ADDED)) {
            	
            	// Cerramos el mapa
            	finish();
			} else if (TextUtils.equals(action, GeofenceUtils.ACTION_GEOFENCES_DELETED)) {
				
				Toast.makeText(context,	"Tu geocerca ha sido eliminada",
						Toast.LENGTH_LONG).show();
				
				finish();
				
			} else if (TextUtils.equals(action, "com.example.android.geofence.ACTION_GEOFENCE_TRANSITION")) {
				
				handleGeofenceTransition(context, intent);
            
            // The Intent contains an invalid action
            } else {
                Log.e("Geofence Detection", getString(R.string.invalid_action_detail, action));
                Toast.makeText(context, R.string.invalid_action, Toast.LENGTH_LONG).show();
            }
        }

		private void handleGeofenceTransition(Context context, Intent intent) {
			
		}

		private void handleGeofenceError(Context context, Intent intent) {
			
			// The error text travels in the EXTRA_GEOFENCE_STATUS extra and is both logged and
			// shown to the user.
			String msg = intent.getStringExtra(GeofenceUtils.EXTRA_GEOFENCE_STATUS);
            
			Log.e("Geofence Detection", msg);
            
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
		}

    }

	// Store the current request
	private GeofenceUtils.REQUEST_TYPE mRequestType;

	// Add geofences handler
	private GeofenceRequester mGeofenceRequester;

	/*
	 * Handle results returned to this Activity by other Activities started with
	 * startActivityForResult(), such as an Activity that resolves Google Play
	 * services problems.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		// Choose what to do based on the request code
		switch (requestCode) {

		// If the request code matches the connection failure resolution request
		case 9000:

			// On success, the last add or remove request is sent again. mRequestType chooses which
			// one, and for removals mRemoveType chooses between the PendingIntent and the stored
			// ID list.
			switch (resultCode) {
			// If Google Play services resolved the problem
			case Activity.RESULT_OK:

				// If the request was to add geofences
				if (GeofenceUtils.REQUEST_TYPE.ADD == mRequestType) {

					// Toggle the request flag and send a new request
					mGeofenceRequester.setInProgressFlag(false);

					// Restart the process of adding the current geofences
					mGeofenceRequester.addGeofences(mCurrentGeofences);

					// If the request was to remove geofences
				} else if (GeofenceUtils.REQUEST_TYPE.REMOVE == mRequestType) {

					// Toggle the removal flag and send a new removal request
					mGeofenceRemover.setInProgressFlag(false);

					// If the removal was by Intent
					if (GeofenceUtils.REMOVE_TYPE.INTENT == mRemoveType) {

						// Restart the removal of all geofences for the
						// PendingIntent
						mGeofenceRemover.removeGeofencesByIntent(mGeofenceRequester.getRequestPendingIntent());

						// If the removal was by a List of geofence IDs
					} else {

						// Restart the removal of the geofence list
						mGeofenceRemover.removeGeofencesById(mGeofenceIdsToRemove);
					}
				}
				break;

			// If any other result was returned by Google Play services
			default:

				// Report that Google Play services was unable to resolve the
				// problem.
				Log.d("Geofence Detection", getString(R.string.no_resolution));
			}
			break;

			// If any other request code was received
		default:

			// Report that this Activity received an unknown requestCode
			Log.d("Geofence Detection", getString(R.string.unknown_activity_request_code, requestCode));

			break;
			
			
		}
	}
	
	/**
	 * Does nothing when idgeocerca is null. The geofence never expires and fires on both entry and
	 * exit.
	 */
	public void setResultadoCrearGeocerca(String idgeocerca, double latitud, double longitud, int radio, String nombre){
		
		if(idgeocerca!=null){
			// Instantiate a Geofence object
			geocercasituo = new GeocercaSituo();
			
			geocercasituo.setmLatitude(latitud);
			
			geocercasituo.setmLongitude(longitud);
			
			geocercasituo.setmRadius(radio);
			
			geocercasituo.setNombre(nombre);
	
			// Set the request type to add
			mRequestType = GeofenceUtils.REQUEST_TYPE.ADD;
			
			SimpleGeofence geofence = new SimpleGeofence(idgeocerca,
					latitud, longitud,
					radio,
					Geofence.NEVER_EXPIRE,
					Geofence.GEOFENCE_TRANSITION_ENTER |
					Geofence.GEOFENCE_TRANSITION_EXIT);
			// mCurrentGeofences is never cleared in this class, so each call sends every geofence
			// added since onCreate, and a retry in onActivityResult resends that whole list.
			mCurrentGeofences.add(geofence.toGeofence());

			
			
			try {
	            /*
	             * Send a request to add the current geofences.
	             * Pass the list to avoid a timing issue in which the POIs list
	             * is cleared before the request is sent.
	             */
	            mGeofenceRequester.addGeofences(mCurrentGeofences);
	            	
	            // Actualizamos las geofences registradas desde el servidor
	            MainActivity mainactivity = state.getMainactivity();
	            	
	            // The server reload and the map drawing run as soon as the request is handed off,
	            // not when ACTION_GEOFENCES_ADDED arrives.
	            mainactivity.getGeocercas(false);
	            	
	            // Pinta geofences
		        mainactivity.addGeocercaalMapa(geocercasituo);
	        	
	        } catch (UnsupportedOperationException e) {
	            // Notify user that  previous request hasn't finished.
	            Toast.makeText(this, R.string.add_geofences_already_requested_error,
	                        Toast.LENGTH_LONG).show();
	        }
		}
		
	}
	
	
	
	/**
	 * Removes one geofence by request ID. mRemoveType and mGeofenceIdsToRemove are stored first so
	 * that a retry after Google Play services resolution repeats the same removal.
	 */
	public void unregisterGeofence(String requestId, String nombre) {

		// Registro el nombre a eliminar, para enviarlo cuando se borre del servidor
		nombreborrar = nombre;
		
		// Add the geofences to the list
		mGeofenceIdsToRemove = Collections.singletonList(requestId);

		// Indicate that geofence data must be removed by a list of geofence IDs
		mRemoveType = GeofenceUtils.REMOVE_TYPE.LIST;

		// So that a retry after a resolved connection failure removes them
		mRequestType = GeofenceUtils.REQUEST_TYPE.REMOVE;

		try {

			mGeofenceRemover.removeGeofencesById(mGeofenceIdsToRemove);
				
			// Reached only if removeGeofencesById did not throw. The server deletion and reload
			// then run at once, without waiting for ACTION_GEOFENCES_DELETED.
			MainActivity mainactivity = state.getMainactivity();
				
	        // Eliminando geofence del servidor
	        mainactivity.eliminaGeocerca(nombreborrar);
	        	
	        // Actualizamos las geofences registradas desde el servidor
	        mainactivity.getGeocercas(false);
			

		} catch (IllegalArgumentException e) {
			// An IllegalArgumentException skips the server deletion and is only printed.
			e.printStackTrace();

			// Catch errors reported by geofence remover and handlers
		} catch (UnsupportedOperationException e) {
			// Notify user that previous request hasn't finished.
			Toast.makeText(this, R.string.remove_geofences_already_requested_error, Toast.LENGTH_LONG).show();
		}
	}

}

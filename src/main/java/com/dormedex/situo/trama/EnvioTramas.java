/*
 * Keeps the device's position reported to a Parse backend from a background service, and shows
 * floating overlay buttons for a panic alert and a no-location warning. When started with internet
 * access, it downloads the user's geofences once and registers them. It then listens to the GPS or
 * network provider and starts a fixed-rate timer that sends "REPORTE" reports. Each report reads
 * the shared lastLocation, starts an address lookup, calls the "enviarPushes" cloud function and
 * queries nearby followers; with no fix yet it sets enCola so the next location update sends it.
 * Broadcasts restart the timer, request immediate reports or update the battery level stored with
 * each report.
 */
package com.dormedex.situo.trama;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.location.Geofence;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;
import com.dormedex.situo.GlobalState;
import com.dormedex.situo.Manifest;
import com.dormedex.situo.R;
import com.dormedex.situo.business.GeocercaSituo;
import com.dormedex.situo.geofence.GeofenceRequester;
import com.dormedex.situo.geofence.SimpleGeofence;
import com.dormedex.situo.sqllite.DataBase;
import com.dormedex.situo.task.GetAddressTask;
import com.dormedex.situo.util.ConnectionDetection;
import com.dormedex.situo.util.ProgressWheel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Started service and location listener in one object: the provider calls land here, and the
 * overlays, timers and receivers all share the fields below.
 */
public class EnvioTramas extends Service implements LocationListener {
	
	/**
	 * Assigned only in onStartCommand when a connection exists; dialogs, toasts, the address task
	 * and the geofence requester all use it, so those paths depend on a connected start.
	 */
	private Context mContext;
	
	// DEFINIMOS LOS DIALOGOS PARA PANICO Y GPS TEMPORIZADOS
	private AlertDialog dialogpanico;
	/**
	 * Rebuilt on every showSettingsAlert call; the button, checkbox and countdown task all dismiss
	 * whichever instance is current.
	 */
	private AlertDialog dialoggps;
	
	// DEFINIMOS LOS ELEMENTOS DE AMBOS DIALOGOS
	private CheckBox chknomas;
	private Button botonpanico;
	private Button botongps;
	private ProgressWheel progpanico;
	private ProgressWheel proggps;
	
	// VARIABLE DE CONTROL PARA EVITAR MULTIPLES CLICKS PARA PANICO
	private boolean enPanico = false;
	
	// VARIABLE PARA CONTROL DE ENVIO DE REPORTE POR PRIMERA VEZ SIN LOCATION
	private boolean enCola = false;
	
	// TIMERS DE CUENTA REGRESIVA PARA PANICO Y PARA GPS
	private Timer timerpanico = new Timer();
	/**
	 * A cancelled java.util.Timer cannot schedule again, so both dialogs cancel and replace their
	 * timer before scheduling a new countdown.
	 */
	private Timer timergps = new Timer();

	// TEXTVIEW FLOTANTE PARA MOSTRAR BOTOM PANICO Y NO GPS
	private TextView textHead;
	/**
	 * Warning overlay for missing location, created hidden and shown when no provider is enabled
	 * or an update arrives without a location.
	 */
	private TextView textG;
	
	private GlobalState state;
	
	// HANDLER PARA ACTUALIZAR LA INTERFAZ DESDE LOS TIMERS
	private Handler handler;
	
	// LAYOUT PARAMS PARA CADA CASO
	private WindowManager.LayoutParams params;
	/**
	 * The panic overlay's params are mutated while dragging and passed back to updateViewLayout;
	 * the warning overlay's params stay fixed.
	 */
	private WindowManager.LayoutParams paramsgps;
	
	// LOCAL MANAGER DE LOCALIZACION
	private LocationManager locationManager;
	
	// VARIABLE DE LOCALIZACION
	private Location lastLocation;
	
	// SPANNABLE PARA ICONO MAS TEXTO EN TEXTVIEW
	private SpannableString spanabletext;
	
	// IMAGESPAN PARA COLOCAR ICONOS EN TEXTVIEW
	private ImageSpan no_gps;
	private ImageSpan alerta_verde;
	private ImageSpan alerta_roja;
	
	// WINDOW MANAGER PARA DIBUJAR EN LA PANTALLAS
	private WindowManager windowManager;
	
	// VALIDAR SQLite
	private DataBase sqlManager;
	
	// VARIABLE ESTADO DE BATERIA
	private int estadobateria = -1;
	
	// TEXTOS QUE SE MUESTRAN FLOTANTES
	private String textoamostrar = "P ";
	/**
	 * The icon span covers only the last character: in "P " it replaces the trailing space,
	 * leaving "P" beside the icon; in "G" it replaces the whole text.
	 */
	private String textonogps = "G";
	
	// VARIABLES TIMER CAMBIO DE CONFIGURACION Y TIMER REPORTES
	private int delay;
	/**
	 * Null means no report timer is running; TimerEnvio creates one only then, and the config
	 * receiver nulls it to force a rebuild.
	 */
	private Timer timer;
	private TimerTask doAsynchronousTask;
	
	@Override
	public IBinder onBind(Intent intent) {
		// Started-only service: binding is not supported, so clients drive it through startService
		// and broadcasts.
		return null;
		
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// SIN CONEXION TAMBIEN SE PREPARA EL SERVICIO: onStartCommand ENVIA CUANDO LA HAY
		
		// HANDLER PARA TASKS REPETITIVOS
		handler = new Handler();
		
		// BROADCAST RECEIVER PARA LA RECEPCION DE CAMBIO DE CONFIGURACION DE REPORTES
		// SOLO QUIEN TIENE EL PERMISO DE LA APP PUEDE ENVIARLOS
		registerReceiver(receiverNewConfig, new IntentFilter("NEW_CONFIG"), Manifest.permission.REPORTES, null);

		// BROADCAST RECEIVER PARA LA RECEPCION DE REPORTES INMEDIATOS
		registerReceiver(receiverSendReporte, new IntentFilter("SEND_REPORTE"), Manifest.permission.REPORTES, null);
		
		// BROADCAST RECEIVER PARA LA RECEPCION DE CAMBIO DE ESTADO DE LA BATERIA
		registerReceiver(receiverBateria, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		
		// VARIABLE STATE CON VALORES DEFINIDOS
		state = (GlobalState) getApplicationContext();

		// VARIABLE SQL MANAGER INICIALIZADA
		sqlManager = state.getSqlManager();
		
		windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		
	}
	
	// AL QUITAR LA TAREA SE PROGRAMA EL REINICIO DEL SERVICIO
	@Override
    public void onTaskRemoved(Intent rootIntent){
		// Reschedules this same service one second after its task is swiped away, using a one-shot
		// PendingIntent with request code 1; ELAPSED_REALTIME does not wake the device, so the
		// alarm fires once it is awake.
		Log.e("FLAGX : ", "1");
		Intent restartServiceIntent = new Intent(this.getApplicationContext(), this.getClass());
        restartServiceIntent.setPackage(this.getPackageName());
        PendingIntent restartServicePendingIntent = PendingIntent.getService(this.getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager) this.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, restartServicePendingIntent);
        
        super.onTaskRemoved(rootIntent);
    }
	
	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		// Everything below runs only with a connection; otherwise the service does nothing, but
		// START_STICKY still asks the system to recreate it after being killed.
		ConnectionDetection cd = new ConnectionDetection(getApplicationContext());
		if(cd.isConnectingToInternet()) {
			
			state.setServiceRunning(true);
			
			mContext = this.getBaseContext();
			
			Log.d("EnvioTramas", "onStartCommand EnvioTramas");
			
			//---------------------
			//DESCARGA DE GEOCERCAS
			//---------------------
			if(!sqlManager.getConstante("GEOCERCAS_REGISTRADAS").equalsIgnoreCase("ND")) {
				if(sqlManager.getConstante("GEOCERCAS_REGISTRADAS").equalsIgnoreCase("FALSE")) {
					sqlManager.updateRegistroGeocercas("TRUE");
					getGeocercas();
				}
			} else {
				sqlManager.setRegistroGeocercas("TRUE");
				getGeocercas();
			}
			
			//----------------------------------
			//ACCIONES SEGUN EL ESTADO DE LA APP
			//----------------------------------
			if(sqlManager.getConstante("VER_PANICO").equalsIgnoreCase("TRUE")) {
				// The panic overlay depends on the VER_PANICO setting, but the no-location overlay
				// is always created (hidden), because the provider code below shows or hides it.
				crearOtroPanicoFlotante();
			}
			crearNoGps();
			
			// GPS is preferred, then network, each requested at 1000 ms and 0 m minimum distance;
			// with neither enabled, both are requested so onProviderEnabled fires and starts the
			// report timer, which this branch does not start.
			locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
			if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				Log.d("GPS","Usando la localización por GPS");
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
				TimerEnvio();
			} else
				if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
					Log.d("NETWORK","Usando la localización por RED");
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, this);
					TimerEnvio();
					// The enable-location dialog is offered only while the AVISOGPS constant is
					// TRUE; ticking its checkbox calls setNoMasGps.
					if(sqlManager.getConstante("AVISOGPS").equalsIgnoreCase("TRUE")) {
						showSettingsAlert();
					}
				} else {
					// ASI onProviderEnabled AVISA CUANDO EL USUARIO HABILITA UNO
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, this);
					textG.setVisibility(View.VISIBLE);
					Log.d("NO HAY LOCALIZACION","No hay localización disponible para utilizar");
					if(sqlManager.getConstante("AVISOGPS").equalsIgnoreCase("TRUE")) {
						showSettingsAlert();
					}
				}
		}
				
		return START_STICKY;
	}
	
	/**
	 * Period comes from the TIMER constant in milliseconds, with the first run immediate; for
	 * example "300000" reports every five minutes and logs "Timer cada 5". A non-numeric value
	 * makes parseInt throw.
	 */
	public void TimerEnvio() {
		if(timer == null) {
			timer = new Timer();
			doAsynchronousTask = new TimerReportes();
			delay = Integer.parseInt(sqlManager.getConstante("TIMER"));
			Log.d("Timer","Timer cada "+delay / 60000);
			timer.scheduleAtFixedRate(doAsynchronousTask, 0, delay);
		}
	}
	
	/**
	 * Builds the enable-location dialog with a 10-second countdown wheel; the button opens
	 * location settings, the checkbox stops future prompts, and TimerGps closes it when the
	 * countdown ends.
	 */
	public void showSettingsAlert(){
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        LayoutInflater li = LayoutInflater.from(mContext);
        View layoutxml = li.inflate(R.layout.alertagpstemporizado, null);
        builder.setView(layoutxml);
        builder.setTitle("GPS no habilitado");
        proggps = (ProgressWheel) layoutxml.findViewById(R.id.progresogpst);
        botongps = (Button) layoutxml.findViewById(R.id.oktemporizado);
        chknomas = (CheckBox) layoutxml.findViewById(R.id.checknomostrarmas);
	          
        botongps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            
            	//Cancelamos el Timer
            	timergps.cancel();
            	
            	// Abrir la configuracion
         		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
         		// NEW_TASK is required because the activity is started from a service context
         		// rather than an activity.
         		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
                dialoggps.dismiss();
                
            }
        });
        	  
        chknomas.setOnClickListener(new View.OnClickListener() {
        	  
            @Override
            public void onClick(View view) {
                
                // Only the checked state acts; unchecking does nothing and the dialog stays open.
                boolean checked = ((CheckBox) view).isChecked();
    			
                if(checked) {            	
                	
                	//Cancelamos el Timer
                	timergps.cancel();
                	
                	//Seteo en sqlite el No Más GPS
                	sqlManager.setNoMasGps();
                	
                	dialoggps.dismiss();
                }
            }
        });
	        
	    dialoggps = builder.create();
	    //DIALOGOS POR ENCIMA DE TODO
	    dialoggps.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
	    // TYPE_SYSTEM_ALERT is what lets a service show a dialog over other apps; it needs the
	    // system-alert-window permission.
	    dialoggps.show();
	    // The previous countdown is cancelled and replaced, so reopening the dialog restarts from
	    // 10 instead of running two tasks.
	    timergps.cancel();
	    timergps = new Timer();
		timergps.scheduleAtFixedRate(new TimerGps(), 0, 1000);
	}
	
	/**
	 * Ticks every second from time zero on the Timer thread and posts UI changes through the
	 * handler. The counter drops before the check, so ticks show 9 down to 1, and the tenth tick,
	 * about nine seconds in, reaches 0 and closes the dialog.
	 */
	private class TimerGps extends TimerTask {
		 
		private int contador = 10;
		
		@Override
		public void run() {
	        try {
	        	
	        	contador--;
	        	Log.i("TimerGps", String.valueOf(contador));
	        	if (contador <= 0) {
	                dialoggps.dismiss();
	                timergps.cancel();
	            } else {
	            	handler.post(new Runnable() {
		                public void run() {
		                	//Actualizamos la circular
		                	botongps.setText("Habilitar GPS");
		                	proggps.incrementProgress();
		                	proggps.setText(String.valueOf(contador));
		                }
		            });
	            }
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }
	}
	
	//ON LOCATION LISTENER METHODS
	@Override
    public void onLocationChanged(Location location) {
    	// Every fix is rebroadcast as "GPS_UPDATE" with double extras LATITUD and LONGITUD, and it
    	// replaces lastLocation, which all later reports read.
    	if(location != null) {
    		lastLocation = location;
    		
    		// Creamos el Intent de Broadcast
    		Intent intent = new Intent("GPS_UPDATE");
    		
    		// Agregamos el mismo la Latitud y Logitud actualizadas
    		intent.putExtra("LATITUD", lastLocation.getLatitude());
    		intent.putExtra("LONGITUD", lastLocation.getLongitude());
    		
    		// Hacer Broadcast con el Intent
    		sendBroadcast(intent);
    		
    		if(enCola) {
    			// Code 11984 marks timer, panic and deferred reports; reports requested by
    			// broadcast use 11982.
    			sendReporte("REPORTE", 11984);
    		}
    		
    		textG.setVisibility(View.GONE);
    	}
    	else {
    		textG.setVisibility(View.VISIBLE);
    	}
    }
	
	@Override
    public void onProviderDisabled(String provider) {
		// Re-requests updates from whichever provider is still enabled, GPS first; with none left,
		// only the warning overlay is shown.
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
		} else if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, this);
		} else {
			textG.setVisibility(View.VISIBLE);
			Log.d("NETWORK", "SIN PROVEEDOR EN DISABLED");
		}
    }
	
	@Override
    public void onProviderEnabled(String provider) {
		// TimerEnvio is a no-op when the timer already exists, so only the first usable provider
		// starts reporting.
		textG.setVisibility(View.GONE);
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
			TimerEnvio();
		} else if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, this);
			TimerEnvio();
		} else {
			Log.d("NETWORK", "SIN PROVEEDOR EN ENABLED");
		}
    }
	
	@Override
    public void onStatusChanged(String provider, int status, Bundle extra) {
    }
	//ON LOCATION LISTENER METHODS END
	
	private void crearOtroPanicoFlotante() {
		
		// SI LA INSTANCIA ANTERIOR NO SE CERRO
		if(textHead != null) {
			// onStartCommand can run again on a live service, so any earlier overlay is removed
			// before a new one is added, keeping only one on screen.
			windowManager.removeView(textHead);
		}
		
		alerta_verde = new ImageSpan(this, R.drawable.otropanico);
		alerta_roja = new ImageSpan(this, R.drawable.otropanico_no);
		
		//-------------------------
		//LAYOUT PARA TEXTVIEW FLOTATE PANICO
		//LAYOUTPARAMS Y WINDOWMANAGER
		
		//--------------------
		//TEXTVIEW Y ESTILO
		//--------------------
		textHead = new TextView(this);
		textHead.setBackgroundColor(getResources().getColor(R.color.negro_alpha));
		textHead.setTextColor(Color.WHITE);
		textHead.setGravity(Gravity.CENTER);
		spanabletext = new SpannableString(textoamostrar);
		spanabletext.setSpan(alerta_verde, textoamostrar.length() - 1, textoamostrar.length(), 0);
		textHead.setText(spanabletext);
			
		//--------------------
		//WINDOWMANAGER PARAMS
		//--------------------
		params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
		WindowManager.LayoutParams.WRAP_CONTENT,
		WindowManager.LayoutParams.TYPE_PHONE,
		WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
		PixelFormat.TRANSLUCENT);
			
		//--------------------
		//LAYOUT PARAMS POSITION
		//--------------------
		params.gravity = Gravity.TOP | Gravity.LEFT;
		params.x = 0;
		// Top-left gravity with y at half the display height places the button at the left edge,
		// about mid-screen.
		params.y = windowManager.getDefaultDisplay().getHeight() / 2;
		
		//--------------------
		//WINDOWMANAGER ADDVIEW
		//--------------------
		windowManager.addView(textHead, params);
		
		//--------------------
		//TOUCH LISTENER 
		//ON LONG CLICK PARA QUE NO INTERFIERA CON UN CLICK CUALQUIERA
		textHead.setOnLongClickListener(new View.OnLongClickListener() {
			
			// Dragging is armed only by a long press, so a plain tap still reaches the panic click
			// listener; releasing removes the touch listener until the next long press.
			@Override
			public boolean onLongClick(View v) {
				//--------------------
				//TOUCH LISTENER 
				//ON TOUCH
				textHead.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						
					boolean echo = false;
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					echo = true;
					break;
					case MotionEvent.ACTION_UP:
					textHead.setOnTouchListener(null);
					echo = true;
					break;
					case MotionEvent.ACTION_MOVE:
					// The view follows the finger's raw screen Y offset by 48 pixels and stays
					// pinned to x 0; a finger at rawY 600 puts the top at 552.
					params.y = (int) event.getRawY() - 48;
					params.x = 0;
					windowManager.updateViewLayout(textHead, params);
					echo = true;
					break;
					}
					return echo;
					}
				});
				
				return false;
			}
		});
		
		//--------------------
		//CLICK LISTENER PANICO
		//--------------------
		textHead.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Only the first tap while no panic is pending opens the dialog and starts the
				// countdown.
				if(!enPanico) {
					enPanico = true;
					
					// INICIAR PANICO
					// INICIO CUENTA REGRESIVA PARA DISPARAR PANICO
						
					//Armamos el Dialog Alert
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
						
			        LayoutInflater li = LayoutInflater.from(mContext);
			        View layoutxml = li.inflate(R.layout.panicotemporizado, null);
			        builder.setView(layoutxml);
			        builder.setTitle("Envío de Pánico");
			        
			        progpanico = (ProgressWheel) layoutxml.findViewById(R.id.progresopanico);
			        botonpanico = (Button) layoutxml.findViewById(R.id.canceltemporizado);

				        botonpanico.setOnClickListener(new View.OnClickListener() {
				            @Override
				            public void onClick(View view) {
				            	//Cancelamos el Timer
				            	timerpanico.cancel();
				            	//Cerramos el Dialogo
				                dialogpanico.dismiss();
				                enPanico = false;
				            }
					        });
					        	  
					        // Same overlay window type as the location dialog, so the countdown
					        // shows above any app.
					        dialogpanico = builder.create();
					        //DIALOGOS POR ENCIMA DE TODO
					        dialogpanico.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
					        dialogpanico.show();
					        timerpanico.cancel();
					        timerpanico = new Timer();
							timerpanico.scheduleAtFixedRate(new TimerPanico(), 0, 1000);
							// Thirty seconds after the dialog opens, the icon returns to green and
							// enPanico clears, whether the panic was sent or cancelled.
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
					            public void run() {
					               spanabletext = new SpannableString(textoamostrar);
									spanabletext.setSpan(alerta_verde, textoamostrar.length() - 1, textoamostrar.length(), 0);
									textHead.setText(spanabletext);
									enPanico = false;
					            }
					        }, 30000);
						}
					
					}
				});
		
	}
	
	private void crearNoGps() {
		
		// SI LA INSTANCIA ANTERIOR NO SE CERRO
		if(textG != null) {
			windowManager.removeView(textG);
		}
		
		no_gps = new ImageSpan(this, R.drawable.nogps);
		//-------------------------
		//LAYOUT PARA TEXTVIEW FLOTATE NOGPS
		//LAYOUTPARAMS Y WINDOWMANAGER
		
		//--------------------
		//TEXTVIEW Y ESTILO
		//--------------------
		textG = new TextView(this);
		textG.setBackgroundColor(getResources().getColor(R.color.negro_alpha));
		textG.setTextColor(Color.WHITE);
		textG.setGravity(Gravity.CENTER);
		textG.setVisibility(View.GONE);
		SpannableString spantext = new SpannableString(textonogps);
		spantext.setSpan(no_gps, textonogps.length() - 1, textonogps.length(), 0);
		textG.setText(spantext);
			
		//--------------------
		//WINDOWMANAGER PARAMS
		//--------------------
		paramsgps = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
		WindowManager.LayoutParams.WRAP_CONTENT,
		WindowManager.LayoutParams.TYPE_PHONE,
		WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
		PixelFormat.TRANSLUCENT);
			
		//--------------------
		//LAYOUT PARAMS POSITION
		//--------------------
		paramsgps.gravity = Gravity.TOP | Gravity.RIGHT;
		paramsgps.y = windowManager.getDefaultDisplay().getHeight() / 2;
		
		//--------------------
		//WINDOWMANAGER ADDVIEW
		//--------------------
		windowManager.addView(textG, paramsgps);
		
		// ON CLICK MOSTRAMOS EL DIALOG TEMPORIZADO PARA HABILITAR GPS
		textG.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				showSettingsAlert();
			}
			
		});
		
	}
	
	/**
	 * Same ten-tick countdown as TimerGps, but sends only when the counter equals 0, on the tenth
	 * tick, about nine seconds after opening. It then posts the red icon swap and closes the
	 * dialog.
	 */
	private class TimerPanico extends TimerTask {
		 
		private int contador = 10;
		
		@Override
		public void run() {
	        try {
	        	
	        	contador--;
	        	Log.i("TimerPanico", String.valueOf(contador));
	        	if (contador == 0) {
	            	Log.d("Panicoo!!!", "Panico!!");
	            	sendReporte("PANICO", 11984);
				 	handler.post(new Runnable() {
			                public void run() {
			               // Applies the red span over the same final character of the text built
			               // at click time; the 30-second reset later rebuilds it with the green
			               // span.
			               spanabletext.setSpan(alerta_roja, textoamostrar.length() - 1, textoamostrar.length(), 0);
								textHead.setText(spanabletext);
			                }
			            });
				 	dialogpanico.dismiss();
	                timerpanico.cancel();
	            } else {
	            	handler.post(new Runnable() {
		                public void run() {
		                	//Actualizamos la circular
		                	botonpanico.setText("Cancelar");
		                	progpanico.incrementProgress();
		                	progpanico.setText(String.valueOf(contador));
		                }
		            });
	            }
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }
	}
	
	/**
	 * Called from the Timer thread, the main thread and receivers alike. With a location, it sends
	 * the address lookup, push call and nearby query; without one, it only sets enCola so the next
	 * fix retries.
	 */
	private void sendReporte(String mensaje, int codigo) {
		try {
			if(lastLocation != null) {
				// Copies only latitude and longitude into a new Location under a fixed provider
				// label, and that copy is handed to the address task.
				Location mLocation = new Location("situoprovider");
				mLocation.setLatitude(lastLocation.getLatitude());
				mLocation.setLongitude(lastLocation.getLongitude());
				// The task receives this service and the event name; resultadoGetAddress is the
				// method here that takes an address and event and writes them to the user.
				new GetAddressTask(mContext, this, mensaje).execute(mLocation);
						
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("tipomensaje", codigo);
				params.put("mensaje", mensaje);
				
				// The cloud function gets the numeric code as "tipomensaje" and the event as
				// "mensaje"; failures are only logged and do not block the rest.
				ParseCloud.callFunctionInBackground("enviarPushes", params,
						new FunctionCallback<String>() {
							@Override
							public void done(String success, ParseException e) {
								if (e != null) {
									Log.d("sendReporte", "Error enviando el reporte:"+e.getMessage());
								}
							}
						});
				
				//QUERY DE USUARIOS CERCANOS
				ParseRelation<ParseUser> seguidores = ParseUser.getCurrentUser().getRelation("Seguidores");
        		// The search centre is the "location" already stored on the user by an earlier
        		// save, not lastLocation, since the new point is saved asynchronously.
        		ParseGeoPoint userLocation = (ParseGeoPoint) ParseUser.getCurrentUser().get("location");
        		
        		ParseQuery<ParseUser> query = seguidores.getQuery();
        		query.whereWithinKilometers("location", userLocation, 1.0);
        		// At most five followers within one kilometre are returned.
        		query.setLimit(5);
        		query.findInBackground(new FindCallback<ParseUser>(){

					@Override
					public void done(List<ParseUser> userList,
							ParseException e) {
						if(e == null) {
							String mensaje = "Amigos cercanos:";
							for(ParseUser usuario : userList) {
								mensaje+= "\n" + usuario.getString("name");
							}
							// The toast appears only when at least one follower was found; the
							// header alone is never shown.
							if(userList.size() > 0) {
								Toast toast = Toast.makeText(mContext, mensaje, Toast.LENGTH_LONG);
		                    	toast.setGravity(Gravity.CENTER, 0, 0);
		                    	toast.show();
							}
						} else {
							Log.d("NEAR", e.getMessage());
						}
					}
	        		
	        	});
				// Cleared only after all sends were started, so a deferred report fires once on
				// the next fix.
				enCola = false;
			} else {
				enCola = true;
			}
			
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	private void getGeocercas() {
		
		// Without a logged-in Parse user the service stops itself, since both the geofence and
		// report paths read the current user.
		if(ParseUser.getCurrentUser() != null) {
			final ArrayList<GeocercaSituo> listaGeocercas = new ArrayList<GeocercaSituo>();
			ParseRelation<ParseObject> geocercas = ParseUser.getCurrentUser().getRelation("Geocercas");
			ParseQuery<ParseObject> querygc = geocercas.getQuery();
			querygc.findInBackground(new FindCallback<ParseObject>() {
		  		public void done(List<ParseObject> geocercasList, ParseException e) {
		  			if(e != null) {
		  				// SE DESCARGAN DE NUEVO EN EL PROXIMO INICIO DEL SERVICIO
		  				Log.d("getGeocercas", e.getMessage());
		  				sqlManager.updateRegistroGeocercas("FALSE");
		  				return;
		  			}
		  			// Each object's "latitud", "longitud", "radio" and "nombre_geocerca" map onto
		  			// a GeocercaSituo whose id is the Parse objectId.
		  			if(geocercasList != null) {
			  			for(ParseObject geocerca : geocercasList) {
					  		GeocercaSituo geocercasituo = new GeocercaSituo();
					  		geocercasituo.setmLatitude(geocerca.getDouble("latitud"));
					  		geocercasituo.setmLongitude(geocerca.getDouble("longitud"));
					  		geocercasituo.setmRadius(geocerca.getInt("radio"));
					  		geocercasituo.setNombre(geocerca.getString("nombre_geocerca"));
					  		geocercasituo.setmId(geocerca.getObjectId());
					  		listaGeocercas.add(geocercasituo);
			  			}
		  			}
			  		// The global list is replaced even when empty; registrarGeocercas then skips
			  		// the request if there is nothing to add.
			  		state.setGeocercasList(listaGeocercas);
			  		registrarGeocercas(listaGeocercas);
			  	}
			});
		} else {
			stopSelf();
		}
	}
	
	private void registrarGeocercas(ArrayList<GeocercaSituo> listaGeocercas) {
		List<Geofence> mCurrentGeofences = new ArrayList<Geofence>();
		for(GeocercaSituo geocerca : listaGeocercas) {
			// Each fence never expires and fires on both entry and exit, with the Parse objectId
			// as its request id.
			SimpleGeofence geofence = new SimpleGeofence(
					geocerca.getmId(),
					geocerca.getmLatitude(),
					geocerca.getmLongitude(),
					geocerca.getmRadius(),
					Geofence.NEVER_EXPIRE,
					Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT);
			mCurrentGeofences.add(geofence.toGeofence());
		}
		if(mCurrentGeofences.size() > 0) {
			// Registration errors are shown to the user in a centred toast instead of being
			// rethrown.
			try {
				GeofenceRequester mGeofenceRequester = new GeofenceRequester(mContext);
				mGeofenceRequester.addGeofences(mCurrentGeofences);
			} catch(Exception e) {
				Toast toast = Toast.makeText(mContext, "ERROR CREANDO GEOCERCAS DESDE EL BOOT:"+e.getMessage(), Toast.LENGTH_LONG);
		    	toast.setGravity(Gravity.CENTER, 0, 0);
		    	toast.show();
			}
		}
	}
	
	public void resultadoGetAddress(String address, String evento) {
		try {
			// Saves lastLocation as read at callback time, with the battery level current at that
			// moment and the event tag; exceptions, such as having no current user, are only
			// logged.
			ParseGeoPoint point = new ParseGeoPoint(lastLocation.getLatitude(),
					lastLocation.getLongitude());
			ParseUser.getCurrentUser().put("location", point);
			ParseUser.getCurrentUser().put("direccion", address);
			ParseUser.getCurrentUser().put("bateria", estadobateria);
			// TAGS DE PARSE
			ParseUser.getCurrentUser().put("evento", evento);
			ParseUser.getCurrentUser().saveInBackground();
		} catch (Exception e) {
			Log.e("resultadoGetAddress", "Reporte no guardado", e);
		}
	}

	/* --------------------------------------------
	 * 
	 * --------------------------------------------
	 * TASK DE REPORTES AUTOMATICOS LANZADOS POR EL TIMER
	 * --------------------------------------------
	 * --------------------------------------------
	 */
	private class TimerReportes extends TimerTask {
		/**
		 * Runs on the report Timer's thread once per period, starting immediately.
		 */
		@Override
		public void run() {
			// CADA VEZ QUE EL TIMER HACE TICK SE ENVIA UN REPORTE
			// CON EL LASTLOCATION
			sendReporte("REPORTE", 11984);
		}
	}

	/* --------------------------------------------
	 * 
	 * --------------------------------------------
	 * TASK DE RECTIFICAR CONFIGURACION DE TIMER PARA REPORTES
	 * --------------------------------------------
	 * --------------------------------------------
	 */
	private BroadcastReceiver receiverNewConfig = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Intents without extras are ignored; the extras themselves are not read, because the
			// new period is read from the TIMER constant when TimerEnvio rebuilds the timer.
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				Log.d("TimerReportes", "CAMBIO DE TIMER DE REPORTES");
				if (timer != null) {
					timer.cancel();
					timer = null;
				}
				TimerEnvio();
			}
		}
	};

	/* --------------------------------------------
	 * 
	 * --------------------------------------------
	 * TASK RECEPTOR DE REPORTES INMEDIATOS
	 * --------------------------------------------
	 * --------------------------------------------
	 */
	private BroadcastReceiver receiverSendReporte = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				try {
					String evento = bundle.getString("EVENTO");
					// Uses the "EVENTO" extra as the event name with code 11982.
					sendReporte(evento, 11982);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	/* --------------------------------------------
	 * 
	 * --------------------------------------------
	 * TASK ESTADO DE LA BATERIA
	 * --------------------------------------------
	 * --------------------------------------------
	 */
	private BroadcastReceiver receiverBateria = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				try {
					// Stores the raw "level" extra as sent, with 0 when it is absent.
					estadobateria = intent.getIntExtra("level", 0);
				} catch (Exception e) {
					estadobateria = -1;
					e.printStackTrace();
				}
			}
		}
	};

	@Override
	public void onDestroy() {
		// Undoes onStartCommand and onCreate: removes both overlays, stops location updates and
		// the report timer, unregisters the three receivers and clears the running flag.
		if (textHead != null) {
			windowManager.removeView(textHead);
		}
		if (textG != null) {
			windowManager.removeView(textG);
		}
		if (locationManager != null) {
			locationManager.removeUpdates(this);
		}
		if (timer != null) {
			timer.cancel();
		}
		unregisterReceiver(receiverNewConfig);
		unregisterReceiver(receiverSendReporte);
		unregisterReceiver(receiverBateria);
		state.setServiceRunning(false);
		super.onDestroy();
	}
}

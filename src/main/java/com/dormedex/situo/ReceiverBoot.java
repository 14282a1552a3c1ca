package com.dormedex.situo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.parse.ParseUser;
import com.dormedex.situo.sqllite.DataBase;
import com.dormedex.situo.trama.EnvioTramas;

/**
 * BroadcastReceiver para ejecutar el servicio de envio de tramas
 * después de iniciar el sistema.
 *
 */
public class ReceiverBoot extends BroadcastReceiver {

	
	/*
	 * (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		
		// Only start the service when a user is logged in
        if (ParseUser.getCurrentUser() != null) {
		
        	DataBase sqlManager = new DataBase(context);
        	// Inicia el servicio de envio de tramas parse
        	Intent serviceIntent = new Intent(context, EnvioTramas.class);
	        
        	// start the service
        	context.startService(serviceIntent);
	        
        	/**
        	 * Estatus de las Geocercas.TRUE cuando se encuentran ya registradas en el dispositivo.
        	 * FALSE cuando aun no se encuentran registradas.
        	*/
        	// Si las posee marca como falso para que se registren automaticamente.
        	if(!sqlManager.getConstante("GEOCERCAS_REGISTRADAS").equalsIgnoreCase("ND")){
        		// Geofences registered on the device do not survive a reboot, so the flag always
        		// goes back to FALSE. A stored value of ND takes setRegistroGeocercas instead of
        		// updateRegistroGeocercas.
        		sqlManager.updateRegistroGeocercas("FALSE");
           	}else{
           		sqlManager.setRegistroGeocercas("FALSE");
           	}
        	
        	
        } else {

            // no user is logged in, go to the login activity
        	Intent i = new Intent(context, DispatchActivity.class);        
        	// Required because a BroadcastReceiver has no activity task to start DispatchActivity
        	// in.
        	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	context.startActivity(i);
 
        	
        }

		
		
	}

}

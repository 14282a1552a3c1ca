/*
 * Handles Parse pushes whose alert text is a semicolon-separated frame; the first field picks the
 * case: MENSAJE, GEOFENCE, ACEPTAINVITACION or REPORTE. Cases that need a user's data look that
 * user up by objectId in the background, calling goAsync first so the receiver stays alive until
 * the callback calls finish. Results go out as in-app broadcasts (MESSAGE_UPDATE, GCM_UPDATE), as
 * changes to the shared GlobalState, or as system notifications. Three send methods build those
 * notifications and differ in target activity, extras and notification id.
 */
package com.dormedex.situo.push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParsePushBroadcastReceiver;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;
import com.dormedex.situo.GlobalState;
import com.dormedex.situo.MainActivity;
import com.dormedex.situo.PosicionActivity;
import com.dormedex.situo.R;
import com.dormedex.situo.chat.ChatActivity;
import com.dormedex.situo.chat.ChatMessage;

import java.util.Calendar;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class ParsePushBroadcastReceiverSituo extends ParsePushBroadcastReceiver {

	/**
	 * Application state, fetched on the first broadcast and reused for later ones.
	 */
	private GlobalState state;

	/**
	 * Does not call super.onReceive, so this method does all handling of the push.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
	
		if(state == null){
			state = (GlobalState)context.getApplicationContext();
		}
		
		 Bundle extras = intent.getExtras();
	        // A bundle with no extras is ignored without logging.
	        if (!extras.isEmpty()) {
	            // Parse puts the payload under this key as a JSON string; its alert field carries
	            // the frame.
	            String jsonData = extras.getString("com.parse.Data");
	            if (jsonData != null) {
	                try {
	                    JSONObject data = new JSONObject(jsonData);
	                    String tramamensaje = data.getString("alert");
	                    // For example, MENSAJE;abc;Hola gives [MENSAJE, abc, Hola]; split drops
	                    // trailing empty fields, so a frame ending in ; yields no empty last
	                    // entry.
	                    String[] mensaje = tramamensaje.split(";");
	                    
	                    if(mensaje.length > 0){
	            				
	            		// Types are compared ignoring case; an unknown type matches no branch and
	            		// nothing happens.
	            		String tipomensaje = mensaje[0]; //MENSAJE, GEOFENCE, ACEPTAINVITACION, REPORTE
	                			//SI RECIBE UN NUEVO MENSAJE
	            			if(tipomensaje.equalsIgnoreCase("MENSAJE") && mensaje.length > 2){          
	            				final Intent comunicaMensaje = new Intent();
	            				comunicaMensaje.setAction("MESSAGE_UPDATE");
	            				final String objectid = mensaje[1];
	            				final String cuerpomensaje = mensaje[2];
	            				//EL NOMBRE SE CONSULTA FUERA DEL HILO PRINCIPAL; EL RECEIVER VIVE HASTA QUE LLEGA
	            				final PendingResult pendiente = goAsync();
	            			    ParseQuery<ParseUser> query = ParseUser.getQuery();
	            			    query.getInBackground(objectid, new GetCallback<ParseUser>() {
	            			    	public void done(ParseUser usuarioenvia, ParseException e) {
	            			    		// If the lookup fails, the name stays empty and the
	            			    		// message is still delivered.
	            			    		String nombre = "";
	            			    		if(e == null){
	            			    			nombre = usuarioenvia.getString("name");
	            			    		}else{
	            			    			Log.d("ParsePushBroadcastReceiverSituo MENSAJE", e.getMessage());
	            			    		}
	            			
	            			    		// Listeners receive id;body;name, for example
	            			    		// abc;Hola;Ana.
	            			    		comunicaMensaje.putExtra("MENSAJE", objectid + ";" + cuerpomensaje + ";" + nombre);
	            			    		context.sendBroadcast(comunicaMensaje);
	            			
	            			    		//MUESTRA LA NOTIFICACION
	            			    		if(!ChatActivity.active){
	            			    			//AGREGA EL MENSAJE COMO UN MENSAJE RECIBIDO
	            			    			state.addMessage(objectid, new ChatMessage(cuerpomensaje, Calendar.getInstance().getTime(), true));
	            			    			// Only while the chat screen is not active is the
	            			    			// message stored in GlobalState as received and shown
	            			    			// as a notification, whose tap opens ChatActivity with
	            			    			// id;name.
	            			    			sendNotificationMensajes(cuerpomensaje, nombre, objectid + ";"+nombre, context);
	            			    		}
	            			    		pendiente.finish();
	            			    	}
	            			    });
	            			
	            			}else if(tipomensaje.equalsIgnoreCase("GEOFENCE") && mensaje.length > 2){    
	            				//SI ES UN EVENTO DE GEOCERCA
	            				String mensajegeocerca = mensaje[2];
	            				// The third field is the notification text, and the title is
	            				// fixed; a tap opens MainActivity.
	            				sendNotification(mensajegeocerca, "Evento de Geocerca",  mensajegeocerca,  context);
	            			}
	            			else if(tipomensaje.equalsIgnoreCase("ACEPTAINVITACION")){             		
	            				
	            		
	            				try{	
	            					
	            					// A frame with no second field throws here, before goAsync is
	            					// called, and the outer catch logs it.
	            					String objectidusuarioaceptoinvita = mensaje[1];
		            				ParseQuery<ParseUser> query = ParseUser.getQuery();
		            				final PendingResult pendiente = goAsync();
		                            query.getInBackground(objectidusuarioaceptoinvita, new GetCallback<ParseUser>() {
		                            	public void done(ParseUser usuarioaceptoinvita, ParseException error) {
		                            		try{
		                            			// Rethrowing sends a failed lookup to the catch
		                            			// below, so finish still runs.
		                            			if(error != null) throw error;
		                         
		                            			ParseRelation<ParseUser> seguidores = ParseUser.getCurrentUser().getRelation("Seguidores");
		              			   
		                            			// Adds the accepting user to the current user's
		                            			// Seguidores relation and saves without waiting; the
		                            			// local list is updated straight away, whatever the
		                            			// save's outcome.
		                            			seguidores.add(usuarioaceptoinvita);
		                      
		                            			ParseUser.getCurrentUser().saveInBackground();
		                            
		                            			//ACTUALIZA LA LISTA DE SEGUIDORES
		                            			state.getSeguidoresList().add(usuarioaceptoinvita);
		                            			//NOTIFICA AL USUARIO
		                            			sendNotification(usuarioaceptoinvita.getString("name") + " acepto tu invitación", "Confirmación", usuarioaceptoinvita.getString("name") + " acepto tu invitación", context);
		                            		}catch(Exception e){
		                            			Log.d("ParsePushBroadcastReceiverSituo ACEPTAINVITACION", e.getMessage());
		                            		}
		                            		pendiente.finish();
		                            	}
		                            });
		                           
	            				}catch(Exception e){
	            					Log.d("ParsePushBroadcastReceiverSituo ACEPTAINVITACION", e.getMessage());
	            				}
	            			}else if(tipomensaje.equalsIgnoreCase("REPORTE")){ 
	            			
	            				   try{
	            					   // The index is read before goAsync, so a short frame fails
	            					   // without leaving a pending result open.
	            					   String objectid = mensaje[1];
	            						
	            					   ParseQuery<ParseUser> query = ParseUser.getQuery();
	            					   final PendingResult pendiente = goAsync();
	                                   query.getInBackground(objectid, new GetCallback<ParseUser>() {
	                                	   public void done(ParseUser usuarioreporta, ParseException error) {
	                                		   try{
	                                			   if(error != null) throw error;
	                                			   String name = usuarioreporta.getString("name");
	                                			   // The reporting user's stored evento decides the
	                                			   // outcome; with none set, nothing is shown or
	                                			   // broadcast.
	                                			   String evento = usuarioreporta.getString("evento");

	                                			   if (evento != null) {
	                                				   if (evento.equalsIgnoreCase("PANICO")) {
	                                					   // Only PANICO raises a notification; its tap opens
	                                					   // PosicionActivity with the whole raw frame.
	                                					   sendNotificationeventos(evento+" en "+name, "Alerta", tramamensaje, context);
	                                				   }

	                                				   // Any non-null event is broadcast as GCM_UPDATE with
	                                				   // the whole frame, whether or not a notification was
	                                				   // shown.
	                                				   Intent comunicarlo = new Intent();
	                                				   comunicarlo.setAction("GCM_UPDATE");
	                                				   comunicarlo.putExtra("MENSAJE", tramamensaje);
	                                				   context.sendBroadcast(comunicarlo);
	                                			   }
	                                		   }catch(Exception e){
	                                			   Log.d("ParsePushBroadcastReceiverSituo REPORTE", "Reporte no mostrado", e);
	                                		   }
	                                		   // Runs after both success and failure, releasing the
	                                		   // broadcast held open by goAsync.
	                                		   pendiente.finish();
	                                	   }
	                                   });
	                               }catch(Exception e){
	                            	   Log.d("ParsePushBroadcastReceiverSituo REPORTE", "Reporte no mostrado", e);
	                               }
	            			}
	            			
	            		}
	                } catch (JSONException e) {
	                    // A payload with invalid JSON or no alert field ends here.
	                    Log.e("onReceive", "Error parsing json data", e);
	                }
	            } else {
	                Log.w("onReceive", "cannot find notification data");
	            }
	        }
	}

	
	/**
	 * Notification for reported events; its fixed id makes each new alert replace the one still
	 * shown.
	 */
	private void sendNotificationeventos(String msg, String titulo, String mensaje, Context context) {
		Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent comunicarlo = new Intent(context, PosicionActivity.class);	
		comunicarlo.putExtra("MENSAJE", mensaje);	
		// FLAG_CANCEL_CURRENT replaces any earlier pending intent for the same activity, so the
		// new MENSAJE extra is the one delivered.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, comunicarlo, PendingIntent.FLAG_CANCEL_CURRENT);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).
				                                  setSmallIcon(R.drawable.situo).
				                                  setContentTitle(titulo).
				                                  setStyle(new NotificationCompat.BigTextStyle().bigText(msg)).
				                                  setSound(soundUri).
				                                  setContentText(msg);
		mBuilder.setAutoCancel(true);		
		mBuilder.setContentIntent(contentIntent);
		
		int mId = 901;
		mNotificationManager.notify(mId, mBuilder.build());
	}
	
	/**
	 * Chat notification; its fixed id keeps a single message notification, replaced by each newer
	 * message.
	 */
	private void sendNotificationMensajes(String msg, String titulo, String mensaje, Context context) {
		Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent comunicarlo = new Intent(context, ChatActivity.class);	
		comunicarlo.putExtra("MENSAJE", mensaje);	
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, comunicarlo, PendingIntent.FLAG_CANCEL_CURRENT);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).
				                                  setSmallIcon(R.drawable.situo).
				                                  setContentTitle(titulo).
				                                  setStyle(new NotificationCompat.BigTextStyle().bigText(msg)).
				                                  setSound(soundUri).
				                                  setContentText(msg);
		mBuilder.setAutoCancel(true);		
		mBuilder.setContentIntent(contentIntent);
		
		int mId = 999;
		mNotificationManager.notify(mId, mBuilder.build());
	}
	
	
	
	/**
	 * General notification that opens MainActivity without extras.
	 */
	private void sendNotification(String msg, String titulo, String mensaje, Context context) {
		Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent comunicarlo = new Intent(context, MainActivity.class);			
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, comunicarlo, PendingIntent.FLAG_CANCEL_CURRENT);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).
				                                  setSmallIcon(R.drawable.situo).
				                                  setContentTitle(titulo).
				                                  setStyle(new NotificationCompat.BigTextStyle().bigText(msg)).
				                                  setSound(soundUri).
				                                  setContentText(msg);
		mBuilder.setAutoCancel(true);		
		mBuilder.setContentIntent(contentIntent);
		
		Random rand = new Random();
		// The id is drawn from 0 to 999, so several notifications can be shown at once, but two
		// that draw the same id replace each other.
		int mId = rand.nextInt(1000);

		mNotificationManager.notify(mId, mBuilder.build());
	}

}

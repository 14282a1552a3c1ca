/*
 * Feeds GrupoActivity's contact list from a list of ParseUser, one row per user showing name and
 * email, with a delete icon and a chat icon. Listeners are attached once, when a row is inflated,
 * and read the row's current position from the icon tag that getView resets on every bind.
 * Deleting first asks for confirmation. quitarcontacto then removes the user from the current
 * user's Seguidores relation and, only after the save succeeds, hands the user to
 * GrupoActivity.setResultadoquitarcontacto, which updates the list and refreshes this adapter.
 */
package com.dormedex.situo.grupo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.dormedex.situo.R;
import com.dormedex.situo.chat.ChatActivity;

import java.util.List;

public class BinderDataContactos extends BaseAdapter {

	/**
	 * Caches a row's views so a recycled row skips findViewById; it is stored as the row view's
	 * tag.
	 */
	static class ViewHolder {
		TextView tvNombre;
		TextView tvEmail;
		ImageView imgBorrar;
		ImageView imgChat;
	}

	private List<ParseUser> seguidores;
	private LayoutInflater inflater;
	/**
	 * Holds the holder of the row being bound; getView reassigns it on every call before using it.
	 */
	private ViewHolder holder;
	private Context context;
	private GrupoActivity activity;

	public BinderDataContactos() {
	}

	/**
	 * The list is kept by reference, and getCount and getView read it on every call, so changes to
	 * it show after notifyDataSetChanged.
	 */
	public BinderDataContactos(GrupoActivity act, List<ParseUser> seguidoresLista) {
		this.activity = act;
		this.context = act.getApplicationContext();
		this.seguidores = seguidoresLista;
		inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return seguidores.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		if (convertView == null) {
			// Only a newly inflated row gets its listeners; recycled rows keep theirs and rely on
			// the tags set further down.
			vi = inflater.inflate(R.layout.lista_grupo_row, null);
		
			ImageView imgBorrar = (ImageView) vi.findViewById(R.id.imgEliminarcontacto);
			
			imgBorrar.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					// la fila se recicla, la posicion actual viaja en el tag del boton
					final int posicionactual = (Integer) v.getTag();
			        // The id and position are taken when the icon is tapped, before the dialog
			        // opens, so the confirm button acts on the tapped user.
			        final String objectidaborrar = seguidores.get(posicionactual).getObjectId();
					
			        AlertDialog.Builder dialogoquitar = new AlertDialog.Builder(activity);
		   			// Not cancelable, so the dialog closes only through Si or No.
		   			dialogoquitar.setMessage("En realidad deseas eliminar este contacto?")
		   			.setTitle("Confirmar Eliminacion")
		   			.setCancelable(false)
		   			
		   			.setNegativeButton("No",
		   			    		new DialogInterface.OnClickListener() {
		   			    		public void onClick(DialogInterface dialog,
		   			    		int id) {
		   			    		dialog.dismiss();
		   			    		}
		   			    		})
		   			    		
		   			    		.setPositiveButton("Si", new DialogInterface.OnClickListener() {
		   			    			public void onClick(DialogInterface dialog,
		   			    		    int id) {
		   			    	
		   			    				quitarcontacto(objectidaborrar, posicionactual);
		   			    			
		   			    				dialog.dismiss();
		   			    		    }		
		   			    		});
		   			
		   			AlertDialog alertquitar = dialogoquitar.create();
		   			alertquitar.show();
					
									
				}
				
			});

			ImageView imgChat = (ImageView) vi.findViewById(R.id.imgChat);
			imgChat.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The tag holds the bound position; the chat screen receives objectId;name;_;
					// built from that user.
					ParseUser seguidor = seguidores.get((Integer) v.getTag());
					Intent intent = new Intent(activity, ChatActivity.class);
					intent.putExtra("MENSAJE", seguidor.getObjectId() + ";" + seguidor.getString("name") + ";_;");
					activity.startActivity(intent);
				}
			});

			holder = new ViewHolder();
			holder.tvNombre = (TextView) vi.findViewById(R.id.tvNombreContacto);
			holder.tvEmail = (TextView) vi.findViewById(R.id.tvEmailContacto);
			holder.imgBorrar = imgBorrar;
			holder.imgChat = imgChat;
			vi.setTag(holder);
		} else {
			holder = (ViewHolder) vi.getTag();
		}

		// Resetting both tags on every bind keeps a recycled row's listeners pointing at its
		// current position: a row first shown at 0 and reused at 12 reports 12.
		holder.imgBorrar.setTag(position);
		holder.imgChat.setTag(position);

		holder.tvNombre.setText(seguidores.get(position).getString("name"));
		
		// A user without an email gets an empty string, otherwise a recycled row would still show
		// the previous user's email.
		if(seguidores.get(position).getEmail() != null){
			holder.tvEmail.setText(seguidores.get(position).getEmail());
		} else {
			holder.tvEmail.setText("");
		}
		
		

		return vi;
	}
	
	
	
	public void quitarcontacto(String objectidaborrar, int laposicion){
		
		try{
			// Inside this method, seguidores is the current user's relation and hides the list
			// field of the same name.
			final ParseRelation<ParseUser> seguidores = ParseUser.getCurrentUser().getRelation("Seguidores");
			ParseQuery<ParseUser> query = seguidores.getQuery();
				
			// La consulta y el guardado van fuera del hilo principal; solo un guardado
			// confirmado quita el contacto de la lista
			query.getInBackground(objectidaborrar, new GetCallback<ParseUser>() {
				public void done(final ParseUser usuarioaeliminar, ParseException e) {
					// A failed lookup, such as an id not in the relation, only shows the message;
					// the list is left as it is.
					if (e != null) {
						toastie(e.getMessage());
						return;
					}
					final String nombre = usuarioaeliminar.getString("name");
			
					// The removal stays local until the save below completes.
					seguidores.remove(usuarioaeliminar);
					ParseUser.getCurrentUser().saveInBackground(new SaveCallback() {
						public void done(ParseException e) {
							if (e == null) {
								toastie("Ya no sigues a " + nombre);
								// The activity updates the list, the map and the adapter only
								// after the server has accepted the save.
								activity.setResultadoquitarcontacto(usuarioaeliminar);
							} else {
								// Sin esto el cambio pendiente se guardaria con el proximo guardado
								seguidores.add(usuarioaeliminar);
								toastie(e.getMessage());
							}
						}
					});
				}
			});
			
		} catch (Exception e){
			// Catches failures raised before any background work starts, such as having no current
			// user.
			toastie(e.getMessage());
		}
		
	}
	
	/**
	 * Shows a long toast centered on screen, built from the application context.
	 */
	public void toastie(String mensaje){
		Toast toast = Toast.makeText(activity.getApplicationContext(), mensaje, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
		
	}
}

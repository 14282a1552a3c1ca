/*
 * Shows who sent a position report. The launching intent's MENSAJE extra holds semicolon-separated
 * fields, and the second field is a Parse user ID. That user's name, event, email, last update
 * time and address are fetched in the background and written into five text views.
 */
package com.dormedex.situo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

public class PosicionActivity extends Activity {

	private TextView evento,nombre, email, fyh,posicion1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_posicion);
		
		evento = (TextView)findViewById(R.id.eventoEvt);
		nombre = (TextView)findViewById(R.id.nombreEvt);
		email = (TextView)findViewById(R.id.correoEvt);
		fyh = (TextView)findViewById(R.id.fyh);
		posicion1 = (TextView)findViewById(R.id.posicion1);
		
		Intent i = getIntent();

		String id_objeto = i.getStringExtra("MENSAJE");
		
		// For example, "aviso;abc123" splits into ["aviso", "abc123"], and "abc123" is the ID
		// queried below.
		String[] temp = id_objeto.split(";");

		if(temp.length>0){
			
			// A message without a second field, an unknown ID or a server error leave the views
			// unset and are shown in a toast.
			try {
				
				id_objeto = temp[1];
				
				// Consulta el id
				ParseQuery<ParseUser> query = ParseUser.getQuery();
				
				// The views are filled in when the server answers, off the main thread.
				query.getInBackground(id_objeto, new GetCallback<ParseUser>() {
					public void done(ParseUser usuarioreporta, ParseException e) {
						if (e != null) {
							Log.d(PosicionActivity.class.getSimpleName(), e.getMessage());
							Toast.makeText(PosicionActivity.this, "No se pudo consultar la posición", Toast.LENGTH_LONG).show();
							// The early return keeps the code below from reading usuarioreporta
							// after a failed query.
							return;
						}
				
						// Custom keys on the user record; a missing key gives null.
						String name = usuarioreporta.getString("name");
				
						String eventor = usuarioreporta.getString("evento");
				
						nombre.setText(name);
				
						evento.setText(eventor);
				
						// Email is set only when present; otherwise the view keeps its layout
						// text.
						if(usuarioreporta.getEmail()!=null)
							email.setText(usuarioreporta.getEmail());
				
						// The time shown is when the record was last updated, formatted for the
						// device locale.
						fyh.setText(usuarioreporta.getUpdatedAt().toLocaleString());
				
						posicion1.setText(usuarioreporta.getString("direccion"));
					}
				});
				
			} catch (Exception e) {
				Log.d(PosicionActivity.class.getSimpleName(), e.getMessage());
				Toast.makeText(this, "No se pudo consultar la posición", Toast.LENGTH_LONG).show();
			}
			
		}
		
		
		
		
	}

}

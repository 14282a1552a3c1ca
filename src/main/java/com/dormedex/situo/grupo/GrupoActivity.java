/*
 * Shows the people the current user follows, taken from the list in GlobalState, and reacts when
 * BinderDataContactos confirms a removal. After a removal it drops that user from the list,
 * removes their map marker through MainActivity and saves an Aborrar record. It then refreshes the
 * list and closes the screen when nobody is left.
 */
package com.dormedex.situo.grupo;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.ListView;

import com.parse.ParseObject;
import com.parse.ParseUser;
import com.dormedex.situo.GlobalState;
import com.dormedex.situo.MainActivity;
import com.dormedex.situo.R;

public class GrupoActivity extends Activity{

	private BinderDataContactos bindingData;
	private ListView list_contactos;
	private Context context;
	private GlobalState state;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_grupo);
		
		context = getApplicationContext();
		state = (GlobalState)context;
		
		//rellena la tabla con usuarios que estas siguiendo
		bindingData = new BinderDataContactos(this, state.getSeguidoresList());
		list_contactos = (ListView) findViewById(R.id.lista_grupo);

		list_contactos.setAdapter(bindingData);
		
	}

	public void setResultadoquitarcontacto(ParseUser usuarioeliminado) {
		

		// Removes every entry whose objectId matches, ignoring case; i-- undoes the shift after a
		// removal, so with [A,B,B], removing B at index 1 leaves [A,B] and index 1 is checked
		// again.
		for(int i = 0; i <= state.getSeguidoresList().size()- 1; i++){
			if(state.getSeguidoresList().get(i).getObjectId().equalsIgnoreCase(usuarioeliminado.getObjectId())){
				state.getSeguidoresList().remove(i);
				i--;
			}
		}
		

		//REMUEVO EL MARCADOR DEL MAPA
		MainActivity mainactivity = state.getMainactivity();
		mainactivity.removerMarcadorMapa(usuarioeliminado.getObjectId());
		
		//MANDO NOTIFICACIONA ABORRAR
		ParseObject aborrar = new ParseObject("Aborrar");
		aborrar.put("from", ParseUser.getCurrentUser().getObjectId());
		aborrar.put("to", usuarioeliminado.getObjectId());
		aborrar.saveInBackground();
		
		
		// Must follow the list change so the adapter redraws with the new count.
		bindingData.notifyDataSetChanged();

		// With no contacts left, the screen closes instead of showing an empty list.
		if(state.getSeguidoresList().size() == 0){
			finish();
		}
		
	}

	protected void onPause() {
        super.onPause();
    }
	
	protected void onResume() {
        super.onResume();        
    }
}

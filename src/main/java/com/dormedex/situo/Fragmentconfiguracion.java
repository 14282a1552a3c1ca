package com.dormedex.situo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.NumberPicker;

import com.dormedex.situo.sqllite.DataBase;

/**
 * Settings dialog: how often the position is reported (TIMER, in milliseconds, chosen in minutes)
 * and whether the panic button shows. Saving stores both and broadcasts NEW_CONFIG, on which
 * EnvioTramas reschedules its reports; cancel closes the dialog unchanged.
 */
public class Fragmentconfiguracion extends DialogFragment {

	private static final int MINUTO = 60000;

	private NumberPicker minutos;
	private CheckBox verPanico;

	public Fragmentconfiguracion() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragmentconfiguracion, container, false);
		getDialog().setTitle("Configuración");

		final DataBase sqlManager = ((GlobalState) getActivity().getApplicationContext()).getSqlManager();

		minutos = (NumberPicker) v.findViewById(R.id.numberPicker1);
		minutos.setMinValue(1);
		minutos.setMaxValue(60);
		minutos.setValue(Integer.parseInt(sqlManager.getConstante("TIMER")) / MINUTO);

		verPanico = (CheckBox) v.findViewById(R.id.checkverpanico);
		verPanico.setChecked(sqlManager.getConstante("VER_PANICO").equalsIgnoreCase("TRUE"));

		v.findViewById(R.id.btn_salvar).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				int timer = minutos.getValue() * MINUTO;
				sqlManager.setDelayTimer(timer);
				sqlManager.setVerPanico(verPanico.isChecked() ? "TRUE" : "FALSE");
				// EnvioTramas only reschedules on a NEW_CONFIG that carries extras
				Intent nuevaConfig = new Intent("NEW_CONFIG");
				nuevaConfig.putExtra("TIMER", timer);
				getActivity().sendBroadcast(nuevaConfig);
				dismiss();
			}
		});

		v.findViewById(R.id.btn_cancelar).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dismiss();
			}
		});

		return v;
	}

}

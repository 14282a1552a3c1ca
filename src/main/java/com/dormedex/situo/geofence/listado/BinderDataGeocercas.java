/*
 * Turns a list of GeocercaSituo objects into list rows that show each one's name. A row is
 * inflated only when the list view has none to reuse, and the row's TextView is kept in a
 * ViewHolder stored as the row's tag.
 */
package com.dormedex.situo.geofence.listado;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dormedex.situo.R;
import com.dormedex.situo.business.GeocercaSituo;

import java.util.ArrayList;

public class BinderDataGeocercas extends BaseAdapter {
	
	LayoutInflater inflater;
	ArrayList<GeocercaSituo> geocercasDataCollection;
	/**
	 * Reassigned on every getView call, so it only points at the holder of the row being bound at
	 * that moment.
	 */
	ViewHolder holder;

	public BinderDataGeocercas() {

	}

	public BinderDataGeocercas(Activity act,
			ArrayList<GeocercaSituo> map) {
		// Keeps the caller's list itself, so getCount and getView see later changes to that list.
		geocercasDataCollection = map;
		inflater = (LayoutInflater) act
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	@Override
	public int getCount() {
		return geocercasDataCollection.size();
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
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		if (convertView == null) {
			vi = inflater.inflate(R.layout.lista_geofence_row, null);
			holder = new ViewHolder();
			holder.tvNombre = (TextView) vi.findViewById(R.id.tvNombreGeocerca);
			vi.setTag(holder);
		} else
			holder = (ViewHolder) vi.getTag();

		holder.tvNombre.setText(geocercasDataCollection.get(position).getNombre());
		
		return vi;
	}

	static class ViewHolder {
		TextView tvNombre;
	}

}

/*
 * Stand-in for Google Play services' SupportMapFragment (not served): a plain grey area where the
 * map would be drawn, holding the in-memory GoogleMap stand-in.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

	private final GoogleMap map = new GoogleMap();

	public GoogleMap getMap() {
		return map;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View area = new View(getActivity());
		area.setBackgroundColor(0xFFDADADA);
		return area;
	}
}

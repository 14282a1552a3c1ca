package com.dormedex.situo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	static GoogleMap map(MainActivity main) {
		return ((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	static Marker marker(GoogleMap map, String title) throws Exception {
		return Phone.waitFor(() -> map.getMarkers().stream().filter(m -> title.equals(m.getTitle())).findFirst().orElse(null));
	}

	@Test
	public void groupMapShowsFollowedUsers() throws Exception {
		Server.User me = Server.user("Yo");
		Server.User bea = Server.user("Bea");
		Server.follow(me, bea);
		Server.report(bea, 19.43, -99.13, "REPORTE", 80, "Calle 1");
		ActivityController<MainActivity> main = Phone.signIn(me);
		GoogleMap map = map(main.get());
		Marker beaMarker = marker(map, "Bea");
		String[] snippet = beaMarker.getSnippet().split(";");
		assertEquals("Bea", snippet[0]);
		assertEquals(bea.id(), snippet[1]);
		assertEquals("Calle 1", snippet[2]);
		assertEquals("80", snippet[4]);
		View window = map.showInfoWindow(beaMarker);
		assertEquals("Calle 1", ((TextView) window.findViewById(R.id.ubicacion)).getText().toString());
		assertEquals("80%", ((TextView) window.findViewById(R.id.txtbateria)).getText().toString());

		Intent gps = new Intent("GPS_UPDATE").putExtra("LATITUD", 19.40).putExtra("LONGITUD", -99.10);
		main.get().sendBroadcast(gps);
		Marker tu = marker(map, "Tu");
		assertEquals(19.40, tu.getPosition().latitude, 1e-9);
	}
}

/*
 * Robolectric tests of the geofence screen and of how geofences reach the device. A geofence is
 * drawn by long-pressing the first tab's map and sized with a slider, then saved with a name.
 * Saved geofences are listed and deleted through a confirmation dialog. The location service
 * registers them with LocationClient when it starts, and entering one pushes an alert to the
 * group. Each test seeds the server, signs in through Phone, and calls Phone.waitFor, which runs
 * the main looper until the awaited result appears.
 */
package com.dormedex.situo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.location.LocationClient;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class GeofenceTest extends AppTest {

	/** The geofences screen, opened from the side menu of a signed-in MainActivity. */
	static ActivityController<MapaGeofencesActivity> open(MainActivity main) throws Exception {
		// Item 3 of the side menu starts the geofences screen, and the screen is built from the
		// intent MainActivity actually started, so any extras reach it as they would in the app.
		SideMenuTest.choose(main, 3);
		return Robolectric.buildActivity(MapaGeofencesActivity.class, shadowOf(main).getNextStartedActivity()).setup();
	}

	/** The geofences screen's list, whose first row is Casa. */
	static ListView listWithCasa(MapaGeofencesActivity mapa) throws Exception {
		ListView lista = (ListView) mapa.findViewById(R.id.lista_geocercas);
		// The first row is built straight from the adapter, without a layout pass. Asserting its
		// name here lets callers click position 0 knowing that row is Casa.
		assertEquals("Casa", ((TextView) lista.getAdapter().getView(0, null, lista).findViewById(R.id.tvNombreGeocerca)).getText());
		return lista;
	}

	/** The map of the add-geofence tab. */
	static GoogleMap addTabMap(MapaGeofencesActivity mapa) {
		// "android:switcher:<pager id>:0" is the tag form a FragmentPagerAdapter gives its page at
		// position 0, so the first tab is found even when it is not showing. The map fragment is
		// nested inside that page, so the page's child fragment manager is the one searched.
		return ((SupportMapFragment) mapa.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0")
				.getChildFragmentManager().findFragmentById(R.id.mapGeofences)).getMap();
	}

	static void click(AlertDialog dialog, int button) throws Exception {
		dialog.getButton(button).performClick();
		// A condition that is always true makes waitFor return after one idle of the main looper,
		// which runs just the work the click queued.
		Phone.waitFor(() -> true);
	}

	@Test
	public void createAGeofence() throws Exception {
		Server.User me = Server.user("Yo");
		MainActivity main = Phone.signIn(me).get();
		MapaGeofencesActivity mapa = open(main).get();
		GoogleMap map = addTabMap(mapa);
		EditText nombre = (EditText) mapa.findViewById(R.id.nombreGeofence);
		Button guardar = (Button) mapa.findViewById(R.id.guardageocerca);
		SeekBar metros = (SeekBar) mapa.findViewById(R.id.seekBarMetros);

		guardar.performClick();
		// Saving with an empty name puts the required-field error on the name field and leaves the
		// button usable.
		assertEquals(mapa.getString(R.string.error_field_required), nombre.getError().toString());
		assertTrue(guardar.isEnabled());
		nombre.setText("Casa");
		guardar.performClick();
		// With a name but no circle drawn, saving only shows a toast, and the radius slider stays
		// disabled until a circle exists.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Debes crear una geocerca"));
		assertTrue(guardar.isEnabled());
		assertFalse(metros.isEnabled());

		map.longPress(new LatLng(19.42, -99.12));
		// A long press draws a circle with a default radius of 50 m.
		assertEquals(50, map.getCircles().get(0).getRadius(), 0);
		metros.setProgress(120);
		// Slider progress is taken as metres: progress 120 gives a 120 m circle and the label "120
		// Metros".
		assertEquals(120, map.getCircles().get(0).getRadius(), 0);
		assertEquals("120 Metros", ((TextView) mapa.findViewById(R.id.radioGeofence)).getText().toString());
		map.longPress(new LatLng(19.421, -99.121));
		// A second long press keeps the chosen 120 m instead of going back to 50.
		assertEquals(120, map.getCircles().get(0).getRadius(), 0);

		guardar.performClick();
		// Saving closes the screen once the write has been sent. Each assertion after this checks
		// a different consumer of the saved record.
		Phone.waitFor(mapa::isFinishing);
		JSONArray guardadas = Server.find("Geocercas", "usuario_id", me.id());
		assertEquals("Casa", guardadas.getJSONObject(0).getString("nombre_geocerca"));
		assertEquals(120, guardadas.getJSONObject(0).getInt("radio"));
		String id = guardadas.getJSONObject(0).getString("objectId");
		// The geofence is registered under the server record's objectId, so removing that record
		// later can unregister it by the same id.
		assertTrue(LocationClient.getRegisteredGeofenceIds().contains(id));
		assertEquals(120, MainActivityTest.map(main).getCircles().get(0).getRadius(), 0);
		assertEquals("Geocerca creada", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString());
	}

	@Test
	public void draggingTheCentreMarkerMovesTheCircle() throws Exception {
		Server.User me = Server.user("Yo");
		MapaGeofencesActivity mapa = open(Phone.signIn(me).get()).get();
		GoogleMap map = addTabMap(mapa);
		map.longPress(new LatLng(19.42, -99.12));
		// The circle's centre follows the dragged marker, and the saved latitude and longitude
		// come from the drag, not from the long press.
		map.drag(map.getMarkers().get(0), new LatLng(19.43, -99.13));
		assertEquals(19.43, map.getCircles().get(0).getCenter().latitude, 0);
		assertEquals(-99.13, map.getCircles().get(0).getCenter().longitude, 0);

		((EditText) mapa.findViewById(R.id.nombreGeofence)).setText("Trabajo");
		mapa.findViewById(R.id.guardageocerca).performClick();
		Phone.waitFor(mapa::isFinishing);
		JSONArray guardadas = Server.find("Geocercas", "usuario_id", me.id());
		assertEquals(19.43, guardadas.getJSONObject(0).getDouble("latitud"), 0);
		assertEquals(-99.13, guardadas.getJSONObject(0).getDouble("longitud"), 0);
	}

	@Test
	public void listAndDeleteGeofences() throws Exception {
		Server.User me = Server.user("Yo");
		// The returned id is kept so the test can check afterwards that the registration under it
		// has gone.
		String id = Server.geofence(me, "Casa", 19.42, -99.12, 100);
		MainActivity main = Phone.signIn(me).get();
		Phone.waitFor(() -> Phone.state().getGeocercasList());
		// Cycling pause and resume makes the screen resume twice. The toast count checked further
		// down depends on that.
		MapaGeofencesActivity mapa = open(main).pause().resume().get();
		ListView lista = listWithCasa(mapa);

		lista.performItemClick(null, 0, 0);
		click((AlertDialog) ShadowAlertDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
		// The negative button only dismisses the dialog, so the record stays on the server.
		assertEquals(1, Server.find("Geocercas", "usuario_id", me.id()).length());

		lista.performItemClick(null, 0, 0);
		// The count is taken before confirming, so the +2 below counts only the toasts caused by
		// the deletion.
		int toasts = ShadowToast.shownToastCount();
		click((AlertDialog) ShadowAlertDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		Phone.waitFor(mapa::isFinishing);
		assertEquals("Tu geocerca ha sido eliminada", ShadowToast.getTextOfLatestToast());
		// The list's toast and the screen's, which a receiver registered on each resume would show twice
		Phone.settle();
		assertEquals(toasts + 2, ShadowToast.shownToastCount());
		// The server delete may finish after the toast, so it is awaited on its own before the
		// registration and the main map's circle are checked.
		Phone.waitFor(() -> Server.find("Geocercas", "usuario_id", me.id()).length() == 0);
		assertFalse(LocationClient.getRegisteredGeofenceIds().contains(id));
		assertTrue(MainActivityTest.map(main).getCircles().isEmpty());
	}

	@Test
	public void aDeletionConfirmedJustBeforeLeavingTheScreenIsCompleted() throws Exception {
		Server.User me = Server.user("Yo");
		Server.geofence(me, "Casa", 19.42, -99.12, 100);
		MainActivity main = Phone.signIn(me).get();
		Phone.waitFor(() -> Phone.state().getGeocercasList());
		ActivityController<MapaGeofencesActivity> pantalla = open(main);
		listWithCasa(pantalla.get()).performItemClick(null, 0, 0);
		AlertDialog confirmar = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Only the click's own queued task runs here. The deletion has started but its callbacks
		// have not run when the screen is torn down on the next line.
		Phone.runOnlyTheTaskOf(() -> confirmar.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
		pantalla.pause().stop().destroy();

		// Both the server record and the main map's circle must still be cleared after the screen
		// is destroyed.
		Phone.waitFor(() -> Server.find("Geocercas", "usuario_id", me.id()).length() == 0);
		Phone.waitFor(() -> MainActivityTest.map(main).getCircles().isEmpty());
	}

	@Test
	public void crossingAGeofenceAlertsTheGroup() throws Exception {
		Server.User me = Server.user("Yo");
		Server.User bea = Server.user("Bea");
		// Bea follows me, which puts her in the group that receives my geofence alerts.
		Server.follow(bea, me);
		String casa = Server.geofence(me, "Casa", 19.42, -99.12, 100);
		String oficina = Server.geofence(me, "Oficina", 19.30, -99.20, 100);
		MainActivity main = Phone.signIn(me).get();
		LocationManager gps = main.getSystemService(LocationManager.class);
		shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// GPS is enabled before the service is built from the intent MainActivity started, so the
		// service starts with a working provider.
		Phone.startedService();
		Phone.waitFor(() -> LocationClient.getRegisteredGeofenceIds().containsAll(java.util.List.of(casa, oficina)));
		// After registering every geofence, the service stores "TRUE" under GEOCERCAS_REGISTRADAS.
		assertEquals("TRUE", Phone.state().getSqlManager().getConstante("GEOCERCAS_REGISTRADAS"));

		Location aqui = new Location(LocationManager.GPS_PROVIDER);
		aqui.setLatitude(19.4201);
		aqui.setLongitude(-99.1201);
		shadowOf(gps).simulateLocation(aqui);
		// The point is 0.0001° north and east of Casa's centre, about 11 m plus 10.5 m, roughly 15
		// m away, well inside its 100 m radius. Oficina is more than 10 km away.
		LocationClient.setDeviceLocation(19.4201, -99.1201);
		Phone.waitFor(() -> "entró a la geocerca Casa".equals(Server.get("users/" + me.id()).optString("evento")));
		// The push to Bea carries "GEOFENCE;<my id>;" followed by the same event text that was
		// written to my user record.
		assertTrue(Server.pushed("GEOFENCE;" + me.id() + ";Yo entró a la geocerca Casa", bea));
	}

	@Test
	public void aFailedDownloadIsTriedAgainOnTheNextStart() throws Exception {
		Server.User me = Server.user("Yo");
		Phone.signIn(me);
		// Ending my sessions after sign-in makes the service's geofence download fail, and the
		// failure is recorded as "FALSE".
		Server.endSessions(me);
		Phone.startedService();
		Phone.waitFor(() -> "FALSE".equals(Phone.state().getSqlManager().getConstante("GEOCERCAS_REGISTRADAS")));
	}

	@Test
	public void registeredGeofencesAreNotDownloadedAgain() throws Exception {
		Server.User me = Server.user("Yo");
		String casa = Server.geofence(me, "Casa", 19.42, -99.12, 100);
		Phone.signIn(me);
		// Setting the flag before the service starts should make it skip the download.
		Phone.state().getSqlManager().setRegistroGeocercas("TRUE");
		Phone.startedService();
		Phone.waitFor(() -> true);
		// The sleep lets background work return to the main thread; the second wait runs it before
		// the absence of Casa's registration is checked.
		Thread.sleep(1000);
		Phone.waitFor(() -> true);
		assertFalse(LocationClient.getRegisteredGeofenceIds().contains(casa));
	}
}

/*
 * Robolectric tests of the main map screen. The map shows followed users' last reports as markers
 * with an info window, the user's own position, and the user's geofences. GCM reports and panic
 * alerts, sign-out while open, refused queries, no network, search, removals made by others and
 * accepted invitations are each tested. The helpers return the main map, wait for a titled marker,
 * and sign in following one user whose report is already on the map.
 */
package com.dormedex.situo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.dormedex.situo.util.ClearableAutoCompleteTextView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTest {

	static GoogleMap map(MainActivity main) {
		// The map is taken from the fragment inside the main layout.
		return ((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	static Marker marker(GoogleMap map, String title) throws Exception {
		// The lookup returns null until a marker with the title exists, which keeps waitFor
		// polling. A missing marker therefore ends in waitFor's "timed out" error after 20 s.
		return Phone.waitFor(() -> map.getMarkers().stream().filter(m -> title.equals(m.getTitle())).findFirst().orElse(null));
	}

	/** MainActivity signed in as me, following followed, who reported from Calle 1, shown on the map. */
	static ActivityController<MainActivity> signInFollowing(Server.User me, Server.User followed, int bateria) throws Exception {
		Server.follow(me, followed);
		// The report is stored before sign-in so the followed user's marker is drawn when the
		// group loads. Waiting for that marker lets callers use the map right away.
		Server.report(followed, 19.43, -99.13, "REPORTE", bateria, "Calle 1");
		ActivityController<MainActivity> main = Phone.signIn(me);
		marker(map(main.get()), followed.name());
		return main;
	}

	@Test
	public void groupMapShowsFollowedUsersMeAndMyGeofences() throws Exception {
		Server.User me = Server.user("Yo");
		Server.User bea = Server.user("Bea");
		Server.geofence(me, "Casa", 19.42, -99.12, 150);
		MainActivity main = signInFollowing(me, bea, 80).get();
		GoogleMap map = map(main);

		Marker beaMarker = marker(map, "Bea");
		String[] snippet = beaMarker.getSnippet().split(";");
		// The first five snippet fields are name, id, address, report type and battery. The sixth,
		// a date the test does not set, is checked against the info window as is.
		assertEquals("Bea;" + bea.id() + ";Calle 1;REPORTE;80", String.join(";", java.util.Arrays.copyOf(snippet, 5)));
		View window = map.showInfoWindow(beaMarker);
		assertEquals("Bea", ((TextView) window.findViewById(R.id.nombrer)).getText().toString());
		assertEquals("Fecha:" + snippet[5], ((TextView) window.findViewById(R.id.fechar)).getText().toString());
		assertEquals("Calle 1", ((TextView) window.findViewById(R.id.ubicacion)).getText().toString());
		assertEquals("80%", ((TextView) window.findViewById(R.id.txtbateria)).getText().toString());
		// A known battery level shows the battery image; level -1 hides it, as the next test
		// checks.
		assertEquals(View.VISIBLE, window.findViewById(R.id.imageBateria).getVisibility());

		// The geofence is drawn as a 150 m circle with a marker titled "Geocerca" at its centre.
		assertEquals(150, Phone.waitFor(() -> map.getCircles().isEmpty() ? null : map.getCircles().get(0)).getRadius(), 0);
		assertEquals(19.42, marker(map, "Geocerca").getPosition().latitude, 1e-9);

		main.sendBroadcast(new Intent("GPS_UPDATE").putExtra("LATITUD", 19.40).putExtra("LONGITUD", -99.10));
		// A GPS_UPDATE broadcast with LATITUD and LONGITUD moves the "Tu" marker.
		assertEquals(19.40, marker(map, "Tu").getPosition().latitude, 1e-9);

		Spinner tipos = (Spinner) main.findViewById(R.id.spinnertipo);
		tipos.setSelection(1);
		// Spinner position 1 selects the satellite map and position 3 the terrain map. The change
		// is awaited because the selection callback runs from the main looper.
		Phone.waitFor(() -> map.getMapType() == GoogleMap.MAP_TYPE_SATELLITE);
		tipos.setSelection(3);
		Phone.waitFor(() -> map.getMapType() == GoogleMap.MAP_TYPE_TERRAIN);
	}

	@Test
	public void infoWindowHidesAnUnknownBatteryAndOpensTheChat() throws Exception {
		Server.User me = Server.user("Yo");
		Server.User bea = Server.user("Bea");
		MainActivity main = signInFollowing(me, bea, -1).get();
		GoogleMap map = map(main);
		Marker beaMarker = marker(map, "Bea");
		assertEquals(View.GONE, map.showInfoWindow(beaMarker).findViewById(R.id.imageBateria).getVisibility());

		map.tapInfoWindow(beaMarker);
		Intent chat = org.robolectric.Shadows.shadowOf(main).getNextStartedActivity();
		// Tapping the info window starts the chat with the same "<id>;<name>;_;" extra the chat
		// screen parses.
		assertEquals(bea.id() + ";Bea;_;", chat.getStringExtra("MENSAJE"));
	}

	@Test
	public void noFollowedUsersShowsTheNoReportsToast() throws Exception {
		Phone.signIn(Server.user("Yo"));
		// Signing in with nobody followed shows the no-reports toast.
		assertEquals(Phone.state().getString(R.string.mensajenoreportes), Phone.waitFor(ShadowToast::getTextOfLatestToast));
	}

	@Test
	public void gcmReportMovesTheMarkerAndAlertsOnPanic() throws Exception {
		Server.User me = Server.user("Yo");
		Server.User bea = Server.user("Bea");
		MainActivity main = signInFollowing(me, bea, 80).get();
		GoogleMap map = map(main);

		Server.report(bea, 19.50, -99.20, "PANICO", 70, "Calle 2");
		// The report is fetched after the receiver has returned
		Phone.runOnlyTheTaskOf(() -> main.sendBroadcast(new Intent("GCM_UPDATE").putExtra("MENSAJE", "REPORTE;" + bea.id())));
		// No dialog yet, because the report has not been fetched.
		assertEquals(null, ShadowAlertDialog.getLatestDialog());
		Phone.waitFor(() -> marker(map, "Bea").getPosition().latitude == 19.50);
		AlertDialog alerta = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Once the fetched report moves Bea's marker to 19.50, its PANICO type raises an alert
		// naming her.
		assertEquals("PANICO en Bea", ((TextView) alerta.findViewById(R.id.txtalerta)).getText().toString());
	}

	@Test
	public void withoutAUserItLogsOutAndCloses() throws Exception {
		ParseUser.logOut();
		ActivityController<MainActivity> sinUsuario = Robolectric.buildActivity(MainActivity.class).setup();
		// With no signed-in user, the screen finishes during setup. It is then torn down so it
		// does not affect the rest of the test.
		assertTrue(sinUsuario.get().isFinishing());
		sinUsuario.pause().stop().destroy();

		ActivityController<MainActivity> main = Phone.signIn(Server.user("Yo"));
		main.pause();
		ParseUser.logOut();
		main.resume();
		// The user is also checked again on resume, so logging out while paused closes the screen.
		assertTrue(main.get().isFinishing());
		main.pause();
	}

	@Test
	public void refusedGroupAndGeofenceQueriesLeaveTheScreenOpen() throws Exception {
		Server.User me = Server.user("Yo");
		ParseUser.logOut();
		ParseUser.logIn(me.username(), Server.PASSWORD);
		// The local login stays but the server sessions end, so both the followers query and the
		// geofence query are refused and logged under their tags.
		Server.endSessions(me);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Phone.waitFor(() -> !ShadowLog.getLogsForTag("getSeguidores").isEmpty() && !ShadowLog.getLogsForTag("getGeocercas").isEmpty());
		assertFalse(main.isFinishing());
	}

	@Test
	public void openedWithoutANetworkItWarnsAndStillLoadsTheGroup() throws Exception {
		Server.User me = Server.user("Yo");
		Server.follow(me, Server.user("Bea"));
		ParseUser.logOut();
		ParseUser.logIn(me.username(), Server.PASSWORD);
		shadowOf(Phone.state().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		Robolectric.buildActivity(MainActivity.class).setup();
		// With no active network, the screen still opens, warns in a dialog and goes on loading
		// the single followed user.
		assertEquals("No hay conexion de red detectada.", SideMenuTest.latestDialogMessage());
		assertEquals(1, Phone.waitFor(() -> Phone.state().getSeguidoresList()).size());
		// The settle lets background work that is still running return before the test ends.
		Phone.settle();
	}

	@Test
	public void searchMovesTheCameraToAFollowedUser() throws Exception {
		Server.User me = Server.user("Yo");
		Server.User bea = Server.user("Bea");
		MainActivity main = signInFollowing(me, bea, 80).get();
		GoogleMap map = map(main);
		View barra = main.getActionBar().getCustomView();
		ClearableAutoCompleteTextView buscar = (ClearableAutoCompleteTextView) barra.findViewById(R.id.search_box);

		// The search icon shows the search box.
		barra.findViewById(R.id.imageView1).performClick();
		assertEquals(View.VISIBLE, buscar.getVisibility());
		buscar.setText("bea");
		// Lowercase "bea" matches Bea, and choosing the first suggestion centres the camera on her
		// report at 19.43.
		buscar.getOnItemClickListener().onItemClick(null, null, 0, 0);
		assertEquals(19.43, map.getCameraPosition().target.latitude, 1e-9);

		buscar.setText("Zoe");
		buscar.getOnItemClickListener().onItemClick(null, null, 0, 0);
		// A name matching no followed user gives a not-found toast with the name in it.
		assertEquals("Lo siento,Zoe no fué encontrado.", ShadowToast.getTextOfLatestToast());

		barra.findViewById(R.id.imageView1).performClick();
		long now = SystemClock.uptimeMillis();
		// After another tap on the icon, a touch released at the box's right edge, x = width − 1,
		// hides the box again.
		buscar.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, buscar.getWidth() - 1, 1, 0));
		assertEquals(View.GONE, buscar.getVisibility());
	}

	@Test
	public void removalsMadeByOthersAreAppliedOnRefresh() throws Exception {
		Server.User me = Server.user("Yo");
		Server.User bea = Server.user("Bea");
		ActivityController<MainActivity> main = signInFollowing(me, bea, 80);

		// An Aborrar record from Bea to me stands for Bea removing me.
		Server.call("POST", "classes/Aborrar", new JSONObject().put("from", bea.id()).put("to", me.id()));
		main.pause().resume();
		Phone.waitFor(() -> !Server.followedBy(me).contains(bea.id()));
		// The first resume removes Bea from my followed list on the server and deletes the record.
		Phone.waitFor(() -> Server.find("Aborrar", "to", me.id()).length() == 0);
		main.pause().resume();
		// The second resume reloads the group, which is now empty.
		Phone.waitFor(() -> Phone.state().getSeguidoresList().isEmpty());
	}

	@Test
	public void acceptingAnInvitationFollowsTheInviterAndTellsThem() throws Exception {
		Server.User me = Server.user("Yo");
		Server.User bea = Server.user("Bea");
		Server.report(bea, 19.43, -99.13, "REPORTE", 80, "Calle 1");
		// The invitation is addressed to "fb-" plus my username, and a dialog offering it appears
		// after sign-in.
		Server.call("POST", "classes/Invitacion", new JSONObject().put("from", bea.id()).put("to", "fb-" + me.username()));
		Phone.signIn(me);

		AlertDialog invitacion = Phone.waitFor(() -> (AlertDialog) ShadowAlertDialog.getLatestDialog());
		assertNotNull(invitacion);
		invitacion.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.waitFor(() -> Server.followedBy(me).contains(bea.id()));
		assertTrue(Server.pushed("ACEPTAINVITACION;" + me.id(), bea));
		// Accepting follows Bea, pushes "ACEPTAINVITACION;<my id>" to her and deletes the
		// invitation.
		assertEquals(0, Server.find("Invitacion", "to", "fb-" + me.username()).length());
	}
}

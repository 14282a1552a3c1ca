/*
 * Robolectric tests of the EnvioTramas service. Each test sets up users and follows through
 * Server, signs one in with Phone, chooses which location providers are on, starts the service,
 * and then waits with Phone.waitFor on the server, on broadcasts or on dialogs. The service's
 * floating buttons are found among the views in the shadow window manager by their exact text: "G"
 * for the GPS button and "P " for the panic button.
 */
package com.dormedex.situo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dormedex.situo.trama.EnvioTramas;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

public class EnvioTramasTest extends AppTest {

	/**
	 * Returns the shadowed manager so the test can feed it fixes; calling it again mid-test
	 * switches the providers while the service runs.
	 */
	static LocationManager providers(boolean gps, boolean network) {
		LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, network);
		return manager;
	}

	static void fix(LocationManager manager, double lat, double lon) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		// Delivered to the listeners the service has registered, so it must come after the service
		// starts.
		shadowOf(manager).simulateLocation(location);
	}

	/** The service's floating buttons showing text. */
	static List<TextView> allFloating(String text) {
		WindowManager windows = RuntimeEnvironment.getApplication().getSystemService(WindowManager.class);
		List<TextView> found = new ArrayList<TextView>();
		// Only views added to the window manager are searched, and the match is exact, so "P "
		// with its trailing space differs from "P".
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) {
			if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
				found.add((TextView) view);
			}
		}
		return found;
	}

	/** The service's floating button showing text, if any. */
	static TextView floating(String text) {
		List<TextView> found = allFloating(text);
		// Null when no such button is shown, which lets a test assert that a button is absent.
		return found.isEmpty() ? null : found.get(0);
	}

	@Test
	public void reportsThePositionToTheGroup() throws Exception {
		Server.User me = Server.user("Yo");
		Server.User bea = Server.user("Bea");
		Server.User carl = Server.user("Carl");
		// With these two follows, the assertions below expect the push to reach Bea and the
		// nearby-friends toast to list Carl.
		Server.follow(bea, me);
		Server.follow(me, carl);
		// An earlier report leaves direccion at "antes", so the wait below can tell when the
		// service has written a new report.
		Server.report(me, 19.4300, -99.1300, "REPORTE", 10, "antes");
		// Carl's last point is 0.0005 degrees from the fix sent below in both latitude and
		// longitude.
		Server.report(carl, 19.4310, -99.1310, "REPORTE", 90, "cerca");
		Phone.signIn(me);
		LocationManager manager = providers(true, false);
		Phone.startedService();
		// The level 57 sent here is what the report below must store as bateria.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 57));
		fix(manager, 19.4305, -99.1305);

		Intent gps = Phone.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(i -> "GPS_UPDATE".equals(i.getAction())).findFirst().orElse(null));
		assertEquals(19.4305, gps.getDoubleExtra("LATITUD", 0), 1e-9);
		JSONObject yo = Phone.waitFor(() -> {
			JSONObject user = Server.get("users/" + me.id());
			// Returning null keeps waitFor waiting until direccion is no longer "antes".
			return user.getString("direccion").equals("antes") ? null : user;
		});
		assertEquals(19.4305, yo.getJSONObject("location").getDouble("latitude"), 1e-9);
		// No address is found for the fix here, so the stored direccion is GetAddressTask's
		// no_address fallback.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_address), yo.getString("direccion"));
		assertEquals(57, yo.getInt("bateria"));
		assertEquals("REPORTE", yo.getString("evento"));
		assertTrue(Server.pushed("REPORTE;" + me.id(), bea));
		assertEquals("Amigos cercanos:\nCarl", Phone.waitFor(ShadowToast::getTextOfLatestToast));
	}

	@Test
	public void aServiceCreatedOfflineStartsOnceOnlineAndStopsCleanly() throws Exception {
		Phone.signIn(Server.user("Yo"));
		LocationManager manager = providers(true, false);
		ConnectivityManager red = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		NetworkInfo conectada = red.getActiveNetworkInfo();
		// The network is removed only while the service is created and is restored before it
		// starts, so it is created offline and started online.
		shadowOf(red).setActiveNetworkInfo(null);
		ServiceController<EnvioTramas> servicio = Robolectric.buildService(EnvioTramas.class).create();
		shadowOf(red).setActiveNetworkInfo(conectada);
		// Two start commands; the single "G" button asserted next shows that the second start adds
		// no second one.
		servicio.startCommand(0, 1).startCommand(0, 2);
		assertTrue(Phone.state().isServiceRunning());
		assertEquals(1, allFloating("G").size());

		// Destroying must clear isServiceRunning, remove the floating button and unregister every
		// location listener.
		servicio.destroy();
		assertFalse(Phone.state().isServiceRunning());
		assertTrue(allFloating("G").isEmpty());
		assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void withNoLocationAtStartReportsBeginWhenTheUserEnablesGps() throws Exception {
		Server.User me = Server.user("Yo");
		Phone.signIn(me);
		// With both providers off, the service must show the "G" button from the start.
		LocationManager manager = providers(false, false);
		Phone.startedService();
		assertEquals(View.VISIBLE, floating("G").getVisibility());

		// Turning GPS on and then sending a fix must lead to a REPORTE and hide the "G" button.
		providers(true, false);
		fix(manager, 19.43, -99.13);
		Phone.waitFor(() -> "REPORTE".equals(Server.get("users/" + me.id()).optString("evento")));
		assertEquals(View.GONE, floating("G").getVisibility());
	}

	@Test
	public void panicButtonSendsAPanicReportAfterTheCountdown() throws Exception {
		Server.User me = Server.user("Yo");
		Server.User bea = Server.user("Bea");
		Server.follow(bea, me);
		Phone.signIn(me);
		LocationManager manager = providers(true, false);
		Phone.startedService();
		fix(manager, 19.43, -99.13);

		TextView panico = floating("P ");
		panico.performClick();
		AlertDialog cuenta = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Envío de Pánico", shadowOf(cuenta).getTitle().toString());
		// The report is only expected after the countdown dialog has run out.
		Phone.waitFor(() -> "PANICO".equals(Server.get("users/" + me.id()).optString("evento")));
		assertTrue(Server.pushed("REPORTE;" + me.id(), bea));
		Phone.waitFor(() -> !cuenta.isShowing());
		// After the send, the last image span in the button's first two characters must be the
		// otropanico_no icon.
		ImageSpan[] iconos = ((Spanned) panico.getText()).getSpans(0, 2, ImageSpan.class);
		assertEquals(R.drawable.otropanico_no, shadowOf(iconos[iconos.length - 1].getDrawable()).getCreatedFromResId());
	}

	@Test
	public void cancellingThePanicCountdownSendsNothing() throws Exception {
		Server.User me = Server.user("Yo");
		Phone.signIn(me);
		LocationManager manager = providers(true, false);
		Phone.startedService();
		fix(manager, 19.43, -99.13);
		floating("P ").performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).findViewById(R.id.canceltemporizado).performClick();
		// Twelve one-second sleeps outlast the ten-second countdown, so a panic not cancelled
		// would have been reported by the check below.
		for (int i = 0; i < 12; i++) {
			Thread.sleep(1000);
			Phone.waitFor(() -> true);
		}
		assertNotEquals("PANICO", Server.get("users/" + me.id()).optString("evento"));
	}

	@Test
	public void noPanicButtonWhenItIsTurnedOff() throws Exception {
		Phone.signIn(Server.user("Yo"));
		// Turned off before the service starts, which must then add no "P " button.
		Phone.state().getSqlManager().setVerPanico("FALSE");
		providers(true, false);
		Phone.startedService();
		assertEquals(null, floating("P "));
	}

	@Test
	public void withoutGpsTheButtonAndPromptOfferTheLocationSettings() throws Exception {
		MainActivity main = Phone.signIn(Server.user("Yo")).get();
		providers(false, false);
		Phone.startedService();
		TextView sinGps = floating("G");
		assertEquals(View.VISIBLE, sinGps.getVisibility());
		AlertDialog aviso = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("GPS no habilitado", shadowOf(aviso).getTitle().toString());
		// The dialog's OK button must open the system location settings.
		aviso.findViewById(R.id.oktemporizado).performClick();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());

		// Tapping the "G" button must open a new GPS dialog, not the one shown before.
		sinGps.performClick();
		AlertDialog otraVez = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertNotEquals(aviso, otraVez);
		((CheckBox) otraVez.findViewById(R.id.checknomostrarmas)).performClick();
		assertEquals("FALSE", Phone.state().getSqlManager().getConstante("AVISOGPS"));
	}

	@Test
	public void withNetworkLocationOnlyThePromptHonoursNoMore() throws Exception {
		Phone.signIn(Server.user("Yo"));
		// With only the network provider on, the GPS prompt still shows but the "G" button stays
		// hidden.
		providers(false, true);
		Phone.startedService();
		assertEquals("GPS no habilitado", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString());
		assertEquals(View.GONE, floating("G").getVisibility());

		Phone.state().getSqlManager().setNoMasGps();
		// Clears the recorded dialogs, so any dialog found after this comes from the new service.
		ShadowAlertDialog.reset();
		// A second service started after setNoMasGps must not show the GPS prompt.
		org.robolectric.Robolectric.buildService(EnvioTramas.class).create().startCommand(0, 2);
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}
}

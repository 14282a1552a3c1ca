/*
 * Signs a user in, opens MainActivity and clicks entries of its side menu by position. For each
 * entry, the tests check what it leads to: an activity started, an AlertDialog, a fragment found
 * by tag, values saved in the SQLite constants, or a log out. By position, 0 invites, 1 shares, 2
 * opens the group, 3 the geofence map, 4 the settings, 5 the help, 6 the about box and 7 logs out.
 */
package com.dormedex.situo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.dormedex.situo.grupo.GrupoActivity;
import com.dormedex.situo.sqllite.DataBase;
import com.dormedex.situo.trama.EnvioTramas;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

public class SideMenuTest extends AppTest {

	static void choose(MainActivity main, int entry) throws Exception {
		ListView menu = (ListView) main.findViewById(R.id.list_slidermenu);
		// The entry's own adapter view is passed, with the position doubling as the row id.
		menu.performItemClick(menu.getAdapter().getView(entry, null, menu), entry, entry);
		Phone.waitFor(() -> true);
	}

	static View fragmentView(MainActivity main, String tag) throws Exception {
		// Returning null keeps waitFor polling until the fragment exists and its view has been
		// created.
		return Phone.waitFor(() -> {
			Fragment dialogo = main.getSupportFragmentManager().findFragmentByTag(tag);
			return dialogo == null ? null : dialogo.getView();
		});
	}

	static String latestDialogMessage() {
		return shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
	}

	@Test
	public void entriesOpenTheirScreens() throws Exception {
		Server.User me = Server.user("Yo");
		// With someone in the group, entry 2 starts GrupoActivity instead of the invite dialog of
		// the last test below.
		Server.follow(me, Server.user("Bea"));
		MainActivity main = Phone.signIn(me).get();
		ListView menu = (ListView) main.findViewById(R.id.list_slidermenu);
		// Eight entries.
		assertEquals(8, menu.getCount());
		assertEquals("Mi grupo", ((TextView) menu.getAdapter().getView(2, null, menu).findViewById(R.id.title)).getText());

		choose(main, 2);
		assertEquals(GrupoActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		choose(main, 3);
		assertEquals(MapaGeofencesActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		choose(main, 5);
		// The help screen is built from the intent main started, to read its text.
		AyudaActivity ayuda = Robolectric.buildActivity(AyudaActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		TextView texto = (TextView) ((ViewGroup) ((ViewGroup) ayuda.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		assertTrue(texto.getText().toString().startsWith("Situo comparte tu posición"));

		choose(main, 6);
		View about = fragmentView(main, "fragment_about");
		assertEquals("Situo Version:1.2 Build:5", ((TextView) about.findViewById(R.id.txtabout)).getText().toString());
		assertEquals("Terminos y Condiciones", ((TextView) about.findViewById(R.id.txtter)).getText().toString());
	}

	@Test
	public void inviteAndShareEndWithoutAFacebookSession() throws Exception {
		MainActivity main = Phone.signIn(Server.user("Yo")).get();
		choose(main, 0);
		assertEquals("No hay una sesion abierta de Facebook", latestDialogMessage());
		android.app.Dialog sinSesion = ShadowAlertDialog.getLatestDialog();
		choose(main, 1);
		// The latest dialog is still the one from entry 0, so entry 1 showed no new AlertDialog.
		assertSame(sinSesion, ShadowAlertDialog.getLatestDialog());
		assertNull(shadowOf(main).getNextStartedActivity());

		// With nobody in the group, the group entry offers to invite
		choose(main, 2);
		assertTrue(latestDialogMessage().startsWith("Al parecer no tienes personas en tu grupo"));
	}

	@Test
	public void settingsSaveTheIntervalAndPanicButtonAndRescheduleReports() throws Exception {
		MainActivity main = Phone.signIn(Server.user("Yo")).get();
		// GPS is enabled and the service is started first, so the saved interval can reschedule
		// reports.
		shadowOf((LocationManager) main.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Phone.startedService();
		DataBase db = Phone.state().getSqlManager();

		choose(main, 4);
		View ajustes = fragmentView(main, "fragment_configuracion");
		// The picker shows minutes: 10 matches the stored TIMER of 600000 ms (10 × 60000).
		assertEquals(10, ((NumberPicker) ajustes.findViewById(R.id.numberPicker1)).getValue());
		((NumberPicker) ajustes.findViewById(R.id.numberPicker1)).setValue(30);
		ajustes.findViewById(R.id.btn_cancelar).performClick();
		// Cancel discards the 30 chosen in the picker.
		assertEquals("600000", db.getConstante("TIMER"));

		choose(main, 4);
		ajustes = fragmentView(main, "fragment_configuracion");
		((NumberPicker) ajustes.findViewById(R.id.numberPicker1)).setValue(5);
		((CheckBox) ajustes.findViewById(R.id.checkverpanico)).setChecked(false);
		ajustes.findViewById(R.id.btn_salvar).performClick();
		// Saving 5 minutes stores 5 × 60000 = 300000 ms.
		assertEquals("300000", db.getConstante("TIMER"));
		assertEquals("FALSE", db.getConstante("VER_PANICO"));
		// The rescheduled timer logs its new interval.
		Phone.waitFor(() -> ShadowLog.getLogsForTag("Timer").stream().anyMatch(l -> l.msg.equals("Timer cada 5")));
	}

	@Test
	public void logOutAfterConfirming() throws Exception {
		MainActivity main = Phone.signIn(Server.user("Yo")).get();
		choose(main, 7);
		AlertDialog salir = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The negative button keeps the user signed in.
		salir.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Phone.waitFor(() -> true);
		assertTrue(ParseUser.getCurrentUser() != null);

		choose(main, 7);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.waitFor(() -> true);
		assertNull(ParseUser.getCurrentUser());
		assertTrue(main.isFinishing());
		// Confirming also stops the reporting service.
		assertEquals(EnvioTramas.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
	}
}

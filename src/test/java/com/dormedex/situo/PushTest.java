package com.dormedex.situo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.TextView;

import com.dormedex.situo.chat.ChatActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PushTest extends AppTest {

	/** A push delivered as the Parse SDK delivers it. */
	static void push(String alert) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
				.putExtra("com.parse.Data", new JSONObject().put("alert", alert).toString()));
		Phone.waitFor(() -> true);
	}

	static Notification lastNotification() {
		java.util.List<Notification> all = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class))
				.getAllNotifications();
		return all.get(all.size() - 1);
	}

	static String text(Notification notification, String extra) {
		return notification.extras.getCharSequence(extra).toString();
	}

	static Intent opened(Notification notification) {
		return shadowOf(notification.contentIntent).getSavedIntent();
	}

	@Test
	public void chatMessageIsStoredAndNotifiedWhileTheChatIsClosed() throws Exception {
		Server.User bea = Server.user("Bea");
		Phone.signIn(Server.user("Yo"));
		push("MENSAJE;" + bea.id() + ";Hola");
		Intent update = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(i -> "MESSAGE_UPDATE".equals(i.getAction())).findFirst().get();
		assertEquals(bea.id() + ";Hola;Bea", update.getStringExtra("MENSAJE"));
		assertEquals("Hola", Phone.state().getMessages(bea.id()).get(0).getMessage());
		assertTrue(Phone.state().getMessages(bea.id()).get(0).isReceived());
		Notification aviso = lastNotification();
		assertEquals("Bea", text(aviso, Notification.EXTRA_TITLE));
		assertEquals(ChatActivity.class.getName(), opened(aviso).getComponent().getClassName());
		assertEquals(bea.id() + ";Bea", opened(aviso).getStringExtra("MENSAJE"));
	}

	@Test
	public void geofenceEventIsNotified() throws Exception {
		Phone.signIn(Server.user("Yo"));
		push("GEOFENCE;x1;Bea entró a la geocerca Casa");
		assertEquals("Evento de Geocerca", text(lastNotification(), Notification.EXTRA_TITLE));
		assertEquals("Bea entró a la geocerca Casa", text(lastNotification(), Notification.EXTRA_TEXT));
	}

	@Test
	public void acceptedInvitationAddsTheUserToTheGroup() throws Exception {
		Server.User me = Server.user("Yo");
		Server.User bea = Server.user("Bea");
		Phone.signIn(me);
		push("ACEPTAINVITACION;" + bea.id());
		Phone.waitFor(() -> Server.followedBy(me).contains(bea.id()));
		assertEquals(bea.id(), Phone.state().getSeguidoresList().get(0).getObjectId());
		assertEquals("Bea acepto tu invitación", text(lastNotification(), Notification.EXTRA_TEXT));
	}

	@Test
	public void reportUpdatesTheMapAndAlertsOnPanic() throws Exception {
		Server.User bea = Server.user("Bea");
		Server.report(bea, 19.43, -99.13, "PANICO", 50, "Calle 1");
		Phone.signIn(Server.user("Yo"));
		push("REPORTE;" + bea.id());
		Intent update = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(i -> "GCM_UPDATE".equals(i.getAction())).findFirst().get();
		assertEquals("REPORTE;" + bea.id(), update.getStringExtra("MENSAJE"));
		Notification alerta = lastNotification();
		assertEquals("Alerta", text(alerta, Notification.EXTRA_TITLE));
		assertEquals("PANICO en Bea", text(alerta, Notification.EXTRA_TEXT));

		PosicionActivity posicion = Robolectric.buildActivity(PosicionActivity.class, opened(alerta)).setup().get();
		assertEquals("Bea", ((TextView) posicion.findViewById(R.id.nombreEvt)).getText().toString());
		assertEquals("PANICO", ((TextView) posicion.findViewById(R.id.eventoEvt)).getText().toString());
		assertEquals(bea.username() + "@situo.test", ((TextView) posicion.findViewById(R.id.correoEvt)).getText().toString());
		assertEquals("Calle 1", ((TextView) posicion.findViewById(R.id.posicion1)).getText().toString());
		assertTrue(((TextView) posicion.findViewById(R.id.fyh)).getText().length() > 0);
	}

	@Test
	public void reportWithoutAnEventIsIgnoredAndAnUnknownPositionLeavesTheDetailEmpty() throws Exception {
		Server.User bea = Server.user("Bea");
		Phone.signIn(Server.user("Yo"));
		push("REPORTE;" + bea.id());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.noneMatch(i -> "GCM_UPDATE".equals(i.getAction())));

		PosicionActivity posicion = Robolectric.buildActivity(PosicionActivity.class,
				new Intent().putExtra("MENSAJE", "REPORTE;noExiste")).setup().get();
		assertEquals("", ((TextView) posicion.findViewById(R.id.nombreEvt)).getText().toString());
	}
}

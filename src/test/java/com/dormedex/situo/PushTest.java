/*
 * Feeds the app's push receiver broadcasts shaped as Parse SDK pushes, whose "alert" is a
 * semicolon-separated string of a type, a user id and sometimes a text. The tests then check what
 * the app makes of each push: notifications, the broadcasts it sends, the messages kept in local
 * state, and the screens the notifications open. The helpers read back Robolectric's record of
 * notifications, sent broadcasts and pending intents, so they see only what the app posted during
 * the current test.
 */
package com.dormedex.situo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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

	/** A push sent as the Parse SDK delivers it, not yet received. */
	static void send(String alert) {
		Application app = RuntimeEnvironment.getApplication();
		// setPackage keeps delivery to this app's receivers. JSONObject.quote escapes the alert,
		// so quotes in it keep the JSON valid: "MENSAJE;x1" becomes {"alert":"MENSAJE;x1"}.
		app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
				.putExtra("com.parse.Data", "{\"alert\":" + JSONObject.quote(alert) + "}"));
	}

	/** A push delivered as the Parse SDK delivers it. */
	static void push(String alert) throws Exception {
		send(alert);
		Phone.waitFor(() -> true);
	}

	static Notification lastNotification() {
		java.util.List<Notification> all = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class))
				.getAllNotifications();
		// Throws IndexOutOfBoundsException if nothing was posted, since get(-1) is then called.
		return all.get(all.size() - 1);
	}

	static String text(Notification notification, String extra) {
		// Gives a NullPointerException if the notification lacks the extra.
		return notification.extras.getCharSequence(extra).toString();
	}

	static Intent opened(Notification notification) {
		// The intent the notification's PendingIntent would launch, as Robolectric saved it.
		return shadowOf(notification.contentIntent).getSavedIntent();
	}

	static Intent broadcast(String action) {
		// Searches every broadcast sent since the test began, the pushes included, and returns the
		// first match or null.
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(i -> action.equals(i.getAction())).findFirst().orElse(null);
	}

	@Test
	public void chatMessageIsStoredAndNotifiedWhileTheChatIsClosed() throws Exception {
		Server.User bea = Server.user("Bea");
		Phone.signIn(Server.user("Yo"));
		// The sender's name is looked up after the receiver has returned
		Phone.runOnlyTheTaskOf(() -> send("MENSAJE;" + bea.id() + ";Hola"));
		// Nothing may be broadcast before the sender's name is known.
		assertNull(broadcast("MESSAGE_UPDATE"));
		Intent update = Phone.waitFor(() -> broadcast("MESSAGE_UPDATE"));
		// The update carries sender id, text and sender name joined by semicolons.
		assertEquals(bea.id() + ";Hola;Bea", update.getStringExtra("MENSAJE"));
		assertEquals("Hola", Phone.state().getMessages(bea.id()).get(0).getMessage());
		assertTrue(Phone.state().getMessages(bea.id()).get(0).isReceived());
		Notification aviso = lastNotification();
		assertEquals("Bea", text(aviso, Notification.EXTRA_TITLE));
		assertEquals(ChatActivity.class.getName(), opened(aviso).getComponent().getClassName());
		// The chat opened from the notification gets only the id and the name, not the text.
		assertEquals(bea.id() + ";Bea", opened(aviso).getStringExtra("MENSAJE"));
	}

	@Test
	public void pushesMissingAFieldAreIgnored() throws Exception {
		// Each alert stops after the user id, one field short of what these types carry.
		push("MENSAJE;x1");
		push("GEOFENCE;x1");
		assertTrue(shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
	}

	@Test
	public void geofenceEventIsNotified() throws Exception {
		Phone.signIn(Server.user("Yo"));
		push("GEOFENCE;x1;Bea entró a la geocerca Casa");
		// The title is fixed; the third field of the alert becomes the text.
		assertEquals("Evento de Geocerca", text(lastNotification(), Notification.EXTRA_TITLE));
		assertEquals("Bea entró a la geocerca Casa", text(lastNotification(), Notification.EXTRA_TEXT));
	}

	@Test
	public void acceptedInvitationAddsTheUserToTheGroup() throws Exception {
		Server.User me = Server.user("Yo");
		Server.User bea = Server.user("Bea");
		Phone.signIn(me);
		push("ACEPTAINVITACION;" + bea.id());
		// followedBy returns JSON text, so contains is a plain substring match on the id.
		Phone.waitFor(() -> Server.followedBy(me).contains(bea.id()));
		assertEquals(bea.id(), Phone.state().getSeguidoresList().get(0).getObjectId());
		assertEquals("Bea acepto tu invitación", text(lastNotification(), Notification.EXTRA_TEXT));
	}

	@Test
	public void reportUpdatesTheMapAndAlertsOnPanic() throws Exception {
		Server.User bea = Server.user("Bea");
		// Saved before the push, so the app finds Bea's event when it handles REPORTE.
		Server.report(bea, 19.43, -99.13, "PANICO", 50, "Calle 1");
		Phone.signIn(Server.user("Yo"));
		push("REPORTE;" + bea.id());
		Intent update = Phone.waitFor(() -> broadcast("GCM_UPDATE"));
		assertEquals("REPORTE;" + bea.id(), update.getStringExtra("MENSAJE"));
		Notification alerta = lastNotification();
		assertEquals("Alerta", text(alerta, Notification.EXTRA_TITLE));
		assertEquals("PANICO en Bea", text(alerta, Notification.EXTRA_TEXT));

		// The screen opens at once and is filled in when the server answers
		PosicionActivity posicion = Robolectric.buildActivity(PosicionActivity.class, opened(alerta)).create().get();
		TextView nombre = (TextView) posicion.findViewById(R.id.nombreEvt);
		// Still empty right after create, before the server's answer arrives.
		assertEquals("", nombre.getText().toString());
		Phone.waitFor(() -> nombre.length() > 0);
		assertEquals("Bea", nombre.getText().toString());
		assertEquals("PANICO", ((TextView) posicion.findViewById(R.id.eventoEvt)).getText().toString());
		// Server.user sets the email to the username followed by "@situo.test".
		assertEquals(bea.username() + "@situo.test", ((TextView) posicion.findViewById(R.id.correoEvt)).getText().toString());
		assertEquals("Calle 1", ((TextView) posicion.findViewById(R.id.posicion1)).getText().toString());
		assertTrue(((TextView) posicion.findViewById(R.id.fyh)).getText().length() > 0);
	}

	@Test
	public void reportWithoutAnEventIsIgnoredAndAnUnknownPositionLeavesTheDetailEmpty() throws Exception {
		Server.User bea = Server.user("Bea");
		Phone.signIn(Server.user("Yo"));
		// Bea has no report saved, so her user has no evento field.
		push("REPORTE;" + bea.id());
		Phone.settle();
		assertNull(broadcast("GCM_UPDATE"));

		PosicionActivity posicion = Robolectric.buildActivity(PosicionActivity.class,
				new Intent().putExtra("MENSAJE", "REPORTE;noExiste")).setup().get();
		Phone.settle();
		assertEquals("", ((TextView) posicion.findViewById(R.id.nombreEvt)).getText().toString());
	}
}

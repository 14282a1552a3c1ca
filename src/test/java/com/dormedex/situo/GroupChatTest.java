/*
 * Robolectric tests of the one-to-one chat screen and the group screen. The chat screen is opened
 * with a "MENSAJE" extra naming the companion. It shows history kept in GlobalState, sends typed
 * text as a push and appends pushes that come in. The group screen, opened from side menu item 2,
 * lists followed users. It removes a contact after a confirmation and leaves everything in place
 * when the server refuses. A recycled row must open the chat of the user it now shows, not the one
 * it was built for.
 */
package com.dormedex.situo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dormedex.situo.chat.ChatActivity;
import com.dormedex.situo.chat.ChatMessage;
import com.dormedex.situo.grupo.GrupoActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

public class GroupChatTest extends AppTest {

	static View row(ListView list, int position) {
		// Passing no view to reuse builds a fresh row for a position, so it can be inspected
		// without laying out the list.
		return list.getAdapter().getView(position, null, list);
	}

	/** The group screen, opened from the side menu of a signed-in MainActivity. */
	static GrupoActivity openGroup(MainActivity main) throws Exception {
		// Side menu item 2 starts the group screen, which is then built from the exact intent
		// MainActivity started.
		SideMenuTest.choose(main, 2);
		return Robolectric.buildActivity(GrupoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	@Test
	public void chatShowsTheHistorySendsAndReceives() throws Exception {
		Server.User me = Server.user("Yo");
		Server.User bea = Server.user("Bea");
		Phone.signIn(me);
		// A message stored in state before the chat opens is drawn as history. This one, built
		// with true, is expected left-aligned.
		Phone.state().addMessage(bea.id(), new ChatMessage("Hola", new Date(), true));
		ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class,
				new Intent().putExtra("MENSAJE", bea.id() + ";Bea;_;")).setup();
		ChatActivity chat = controller.get();
		// The static flag stays true while the chat is resumed and turns false after the pause at
		// the end of this test.
		assertTrue(ChatActivity.active);
		assertEquals("Bea", ((TextView) chat.findViewById(R.id.companionLabel)).getText().toString());
		ListView mensajes = (ListView) chat.findViewById(R.id.messagesContainer);
		assertEquals("Hola", ((TextView) row(mensajes, 0).findViewById(R.id.txtMessage)).getText().toString());
		assertEquals(Gravity.LEFT, ((LinearLayout) row(mensajes, 0).findViewById(R.id.content)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);

		EditText texto = (EditText) chat.findViewById(R.id.messageEdit);
		texto.setText("  ");
		chat.findViewById(R.id.chatSendButton).performClick();
		// Text made only of spaces is not sent, so the list still has one row.
		assertEquals(1, mensajes.getCount());
		texto.setText("Voy para allá");
		chat.findViewById(R.id.chatSendButton).performClick();
		assertEquals(2, Phone.state().getMessages(bea.id()).size());
		assertEquals(Gravity.RIGHT, ((LinearLayout) row(mensajes, 1).findViewById(R.id.content)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
		// A sent message is stored, drawn right-aligned and pushed to Bea as "MENSAJE;<my
		// id>;<text>".
		assertTrue(Server.pushed("MENSAJE;" + me.id() + ";Voy para allá", bea));

		PushTest.push("MENSAJE;" + bea.id() + ";Ya llegué");
		// A pushed message from Bea is appended to the open chat. The wait lasts until the third
		// row exists.
		Phone.waitFor(() -> mensajes.getCount() == 3);
		assertEquals("Ya llegué", ((TextView) row(mensajes, 2).findViewById(R.id.txtMessage)).getText().toString());
		assertEquals(3, Phone.state().getMessages(bea.id()).size());
		controller.pause();
		assertFalse(ChatActivity.active);
	}

	@Test
	public void groupScreenListsAndRemovesFollowedUsers() throws Exception {
		Server.User me = Server.user("Yo");
		Server.User bea = Server.user("Bea");
		MainActivity main = MainActivityTest.signInFollowing(me, bea, 80).get();
		GrupoActivity grupo = openGroup(main);
		ListView lista = (ListView) grupo.findViewById(R.id.lista_grupo);
		View fila = row(lista, 0);
		assertEquals("Bea", ((TextView) fila.findViewById(R.id.tvNombreContacto)).getText().toString());
		assertEquals(bea.username() + "@situo.test", ((TextView) fila.findViewById(R.id.tvEmailContacto)).getText().toString());

		fila.findViewById(R.id.imgEliminarcontacto).performClick();
		GeofenceTest.click((AlertDialog) ShadowAlertDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
		// Cancelling keeps the contact, so the list still holds one row.
		assertEquals(1, lista.getCount());

		fila.findViewById(R.id.imgEliminarcontacto).performClick();
		AlertDialog confirmar = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The contact is looked up and removed after the dialog's click has returned
		Phone.runOnlyTheTaskOf(() -> confirmar.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
		// No toast yet: only the click's task has run, not the lookup and removal it starts.
		assertEquals(null, ShadowToast.getTextOfLatestToast());
		assertEquals("Ya no sigues a Bea", Phone.waitFor(ShadowToast::getTextOfLatestToast));
		assertTrue(grupo.isFinishing());
		assertTrue(MainActivityTest.map(main).getMarkers().stream().noneMatch(m -> "Bea".equals(m.getTitle())));
		Phone.waitFor(() -> !Server.followedBy(me).contains(bea.id()));
		// Removing a contact also posts an Aborrar record from me to Bea, and the screen closes.
		assertEquals(me.id(), Phone.waitFor(() -> Server.find("Aborrar", "to", bea.id()).optJSONObject(0)).getString("from"));
	}

	@Test
	public void aRemovalTheServerRefusesKeepsTheContact() throws Exception {
		Server.User me = Server.user("Yo");
		Server.User bea = Server.user("Bea");
		MainActivity main = MainActivityTest.signInFollowing(me, bea, 80).get();
		// Making my user record read-only makes the server refuse the change to my followed list.
		Server.readOnly("users/" + me.id());
		GrupoActivity grupo = openGroup(main);
		ListView lista = (ListView) grupo.findViewById(R.id.lista_grupo);
		row(lista, 0).findViewById(R.id.imgEliminarcontacto).performClick();
		GeofenceTest.click((AlertDialog) ShadowAlertDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);

		// Some other toast appears. The row, the screen, the server link and the lack of an
		// Aborrar record all show that nothing was removed.
		assertFalse(Phone.waitFor(ShadowToast::getTextOfLatestToast).startsWith("Ya no sigues"));
		assertEquals(1, lista.getCount());
		assertFalse(grupo.isFinishing());
		assertTrue(Server.followedBy(me).contains(bea.id()));
		assertEquals(0, Server.find("Aborrar", "to", bea.id()).length());
	}

	@Test
	public void groupChatIconOpensTheChatOfItsRecycledRow() throws Exception {
		Server.User me = Server.user("Yo");
		Server.User bea = Server.user("Bea");
		Server.User carla = Server.user("Carla");
		// The Parse "Delete" operation removes Carla's email field. Her row then has no email for
		// the reused view to replace.
		Server.call("PUT", "users/" + carla.id(), new org.json.JSONObject().put("email", new org.json.JSONObject().put("__op", "Delete")));
		Server.follow(me, carla);
		MainActivity main = MainActivityTest.signInFollowing(me, bea, 80).get();
		GrupoActivity grupo = openGroup(main);
		ListView lista = (ListView) grupo.findViewById(R.id.lista_grupo);
		int carlaRow = ((TextView) row(lista, 0).findViewById(R.id.tvNombreContacto)).getText().toString().equals("Carla") ? 0 : 1;
		// Bea's row, reused for Carla, who has no email
		View fila = lista.getAdapter().getView(carlaRow, row(lista, 1 - carlaRow), lista);
		assertEquals("Carla", ((TextView) fila.findViewById(R.id.tvNombreContacto)).getText().toString());
		// An empty email shows that the text left in Bea's recycled row was overwritten.
		assertEquals("", ((TextView) fila.findViewById(R.id.tvEmailContacto)).getText().toString());

		// The chat icon of the reused row must open Carla's chat. The label and the push target
		// check that.
		fila.findViewById(R.id.imgChat).performClick();
		ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, shadowOf(grupo).getNextStartedActivity()).setup();
		ChatActivity chat = controller.get();
		assertEquals("Carla", ((TextView) chat.findViewById(R.id.companionLabel)).getText().toString());
		((EditText) chat.findViewById(R.id.messageEdit)).setText("Hola");
		chat.findViewById(R.id.chatSendButton).performClick();
		assertTrue(Server.pushed("MENSAJE;" + me.id() + ";Hola", carla));
		controller.pause();
	}
}

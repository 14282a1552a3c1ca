/*
 * Takes the app through its start: logging in on DispatchActivity with good or wrong credentials,
 * and opening with a user already saved. For a saved user, it checks that MainActivity requests an
 * ad and links the device's installation to the user on the server. One test also checks the
 * layout of OpenChatActivity.
 */
package com.dormedex.situo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.parse.ParseInstallation;

import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends AppTest {

	@Test
	public void goodCredentialsReachMainActivity() throws Exception {
		Server.User ana = Server.user("Ana");
		// Server.user gives every user Server.PASSWORD, so this login succeeds.
		DispatchActivity dispatch = Phone.logIn(ana, Server.PASSWORD).get();
		Intent next = Phone.waitFor(() -> shadowOf(dispatch).getNextStartedActivity());
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(dispatch.isFinishing());
		assertEquals(ana.id(), ParseUser.getCurrentUser().getObjectId());
	}

	@Test
	public void aSavedUserGoesStraightToTheGroupMapWithAnAdAndItsInstallation() throws Exception {
		Server.User ana = Server.user("Ana");
		ParseUser.logOut();
		// A user saved before DispatchActivity is built lets it skip the form; MainActivity is
		// started during setup, so nothing needs waiting for.
		ParseUser.logIn(ana.username(), Server.PASSWORD);
		DispatchActivity dispatch = Robolectric.buildActivity(DispatchActivity.class).setup().get();
		Intent next = shadowOf(dispatch).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		// The AdView here records what loadAd received, without loading anything.
		assertNotNull(((AdView) main.findViewById(R.id.adView)).getRequest());
		String installationId = ParseInstallation.getCurrentInstallation().getInstallationId();
		// Polls until the server holds exactly one installation with this id and it has a user
		// pointer.
		JSONObject installation = Phone.waitFor(() -> {
			JSONArray found = Server.find("_Installation", "installationId", installationId);
			return found.length() == 1 && found.getJSONObject(0).has("user") ? found.getJSONObject(0) : null;
		});
		// Subscribed to a single channel named by the empty string.
		assertEquals("[\"\"]", installation.getJSONArray("channels").toString());
		assertEquals(ana.id(), installation.getJSONObject("user").getString("objectId"));
	}

	@Test
	public void openChatShowsItsLayout() {
		OpenChatActivity openChat = Robolectric.buildActivity(OpenChatActivity.class).setup().get();
		ViewGroup layout = (ViewGroup) ((ViewGroup) openChat.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("Chat", ((TextView) layout.getChildAt(0)).getText().toString());
	}

	@Test
	public void wrongPasswordShowsTheErrorAndStays() throws Exception {
		Server.User ana = Server.user("Ana");
		DispatchActivity dispatch = Phone.logIn(ana, "otra").get();
		// An error toast appears; its wording isn't checked.
		assertNotNull(Phone.waitFor(ShadowToast::getTextOfLatestToast));
		assertFalse(dispatch.isFinishing());
		assertEquals(null, shadowOf(dispatch).getNextStartedActivity());
	}
}

package com.dormedex.situo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void goodCredentialsReachMainActivity() throws Exception {
		Server.User ana = Server.user("Ana");
		DispatchActivity dispatch = Phone.logIn(ana, Server.PASSWORD).get();
		Intent next = Phone.waitFor(() -> shadowOf(dispatch).getNextStartedActivity());
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(dispatch.isFinishing());
		assertEquals(ana.id(), ParseUser.getCurrentUser().getObjectId());
	}

	@Test
	public void wrongPasswordShowsTheErrorAndStays() throws Exception {
		Server.User ana = Server.user("Ana");
		DispatchActivity dispatch = Phone.logIn(ana, "otra").get();
		assertNotNull(Phone.waitFor(ShadowToast::getTextOfLatestToast));
		assertFalse(dispatch.isFinishing());
		assertEquals(null, shadowOf(dispatch).getNextStartedActivity());
	}
}

/*
 * Stand-in for Parse's Facebook sign-in utilities (parsefacebookutils-v3-android, not served),
 * with the two members the app calls. Sign-in through Facebook can't happen here, so the session
 * is the Facebook SDK's own active one, which stays unopened.
 */
package com.parse;

import com.facebook.Session;
import com.facebook.Settings;

public final class ParseFacebookUtils {

	private ParseFacebookUtils() {
	}

	public static void initialize(String appId) {
		Settings.setApplicationId(appId);
	}

	public static Session getSession() {
		return Session.getActiveSession();
	}
}

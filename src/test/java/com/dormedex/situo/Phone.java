package com.dormedex.situo;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import com.parse.ParseUser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.concurrent.Callable;

import com.dormedex.situo.trama.EnvioTramas;

/**
 * Drives the app as a phone would: the launcher, the login form, the activities and the service
 * the app starts, with the main thread run until what a test waits for has happened.
 */
final class Phone {

	private Phone() {
	}

	/** Runs the main thread until until gives a value other than null or false, for up to 20 s. */
	static <T> T waitFor(Callable<T> until) throws Exception {
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
			T value = until.call();
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
		}
		throw new AssertionError("timed out");
	}

	/** Runs the main thread for a second, so that what the app left to other threads has come back. */
	static void settle() throws Exception {
		for (int i = 0; i < 10; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Does action, then runs only the main-thread task that it queued, not the callbacks that task starts. */
	static void runOnlyTheTaskOf(Runnable action) {
		shadowOf(Looper.getMainLooper()).idle();
		action.run();
		shadowOf(Looper.getMainLooper()).runOneTask();
	}

	static GlobalState state() {
		return (GlobalState) RuntimeEnvironment.getApplication();
	}

	/** The launcher's login form filled in with user's credentials and sent. */
	static ActivityController<DispatchActivity> logIn(Server.User user, String password) {
		ParseUser.logOut();
		ActivityController<DispatchActivity> dispatch = Robolectric.buildActivity(DispatchActivity.class).setup();
		ViewGroup form = (ViewGroup) ((ViewGroup) dispatch.get().findViewById(android.R.id.content)).getChildAt(0);
		((EditText) form.getChildAt(0)).setText(user.username());
		((EditText) form.getChildAt(1)).setText(password);
		form.getChildAt(2).performClick();
		return dispatch;
	}

	/** MainActivity as it opens after user signs in, with the group loaded. */
	static ActivityController<MainActivity> signIn(Server.User user) throws Exception {
		final DispatchActivity dispatch = logIn(user, Server.PASSWORD).get();
		Intent main = waitFor(() -> shadowOf(dispatch).getNextStartedActivity());
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, main).setup();
		waitFor(() -> state().getSeguidoresList());
		return controller;
	}

	/** The service as MainActivity started it. */
	static ServiceController<EnvioTramas> startedService() {
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertNotNull(started);
		return Robolectric.buildService(EnvioTramas.class, started).create().startCommand(0, 1);
	}
}

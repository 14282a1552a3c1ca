package com.dormedex.situo;

import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The tests' base: after each test, the Parse requests it left running are let finish while its
 * user is still signed in, so that their callbacks do not land in the next test; and as each test
 * is a new process, the next one starts with no receivers left in the local broadcast manager.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@After
	public void settle() throws Exception {
		Phone.settle();
		java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}
}

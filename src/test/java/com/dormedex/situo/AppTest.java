package com.dormedex.situo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The tests' base: after each test, the Parse requests it left running are let finish while its
 * user is still signed in, so that their callbacks do not land in the next test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@After
	public void settle() throws Exception {
		for (int i = 0; i < 10; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}

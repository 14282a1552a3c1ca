package com.dormedex.situo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start, not a test: runs Situo in its host, Robolectric, from its launcher. It types the
 * user and password given as -Dsituo.user and -Dsituo.password into the login form, presses its
 * button, follows each activity the app starts, and writes a PNG of each screen it reaches. Run it
 * with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

	@Test
	public void start() throws Exception {
		Activity screen = Robolectric.buildActivity(DispatchActivity.class).setup().get();
		ViewGroup form = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		((EditText) form.getChildAt(0)).setText(System.getProperty("situo.user"));
		((EditText) form.getChildAt(1)).setText(System.getProperty("situo.password"));
		snapshot(screen, 1);
		form.getChildAt(2).performClick();
		for (int n = 2;; n++) {
			Intent next = null;
			for (int i = 0; i < 100 && next == null; i++) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
				next = shadowOf(screen).getNextStartedActivity();
			}
			if (next == null) {
				System.out.println("No further screen; the last one is " + screen.getClass().getSimpleName());
				return;
			}
			@SuppressWarnings("unchecked")
			Class<? extends Activity> started = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
			screen = Robolectric.buildActivity(started, next).setup().get();
			for (int i = 0; i < 30; i++) {
				// lets Parse's callbacks land
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
			}
			snapshot(screen, n);
		}
	}

	private static void snapshot(Activity screen, int n) throws Exception {
		View root = screen.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + n + "-" + screen.getClass().getSimpleName() + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(screen.getClass().getSimpleName() + " -> " + file);
	}
}

/*
 * Sends boot and connectivity broadcasts to the app and checks what its receivers do with them.
 * After a boot, the test looks at the service started, the login opened and the constants kept in
 * the app's SQLite store. After a network change, it looks at the image in the toast the receiver
 * shows.
 */
package com.dormedex.situo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dormedex.situo.sqllite.DataBase;
import com.dormedex.situo.trama.EnvioTramas;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

public class ReceiversTest extends AppTest {

	@Test
	public void bootWithASavedUserStartsTheServiceAndMarksGeofencesUnregistered() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Phone.signIn(Server.user("Yo"));
		// Drops the services that signing in started, so the next check sees only the one started
		// by the boot.
		shadowOf(app).clearStartedServices();
		DataBase db = Phone.state().getSqlManager();

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Phone.waitFor(() -> true);
		assertEquals(EnvioTramas.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// The boot marks geofences as not registered.
		assertEquals("FALSE", db.getConstante("GEOCERCAS_REGISTRADAS"));

		// Set to TRUE so the second boot can be seen resetting it.
		db.setRegistroGeocercas("TRUE");
		assertEquals("TRUE", db.getConstante("GEOCERCAS_REGISTRADAS"));
		db.setServiceStatus("TRUE");
		// The status ends as FALSE, so the second boot runs with the stored service status off.
		db.setServiceStatus("FALSE");
		assertEquals("FALSE", db.getConstante("SERVICESTATUS"));
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Phone.waitFor(() -> true);
		assertEquals("FALSE", db.getConstante("GEOCERCAS_REGISTRADAS"));
	}

	@Test
	public void bootWithoutAUserOpensTheLogin() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ParseUser.logOut();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Phone.waitFor(() -> true);
		assertEquals(DispatchActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// With no user, no service is started.
		assertEquals(null, shadowOf(app).getNextStartedService());
	}

	/**
	 * Sets the active network (null means none), broadcasts the change, and returns the resource
	 * id of the image the toast's first child was made from.
	 */
	static int networkToastImage(NetworkInfo network) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(network);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Phone.waitFor(() -> true);
		ImageView image = (ImageView) ((LinearLayout) ShadowToast.getLatestToast().getView()).getChildAt(0);
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void networkChangesShowWhetherThePhoneIsConnected() throws Exception {
		// Wi-Fi and mobile data count alike as connected.
		assertEquals(R.drawable.netreceive, networkToastImage(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)));
		assertEquals(R.drawable.netreceive, networkToastImage(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED)));
		assertEquals(R.drawable.nonetreceive, networkToastImage(null));
	}
}

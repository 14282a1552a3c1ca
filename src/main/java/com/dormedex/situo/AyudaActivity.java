package com.dormedex.situo;

import android.app.Activity;
import android.os.Bundle;

/**
 * The help screen; its text is the layout's.
 */
public class AyudaActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ayuda);
	}

}

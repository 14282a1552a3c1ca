/*
 * Opens a screen that only shows the activity_open_chat layout and adds no other logic.
 */
package com.dormedex.situo;

import android.app.Activity;
import android.os.Bundle;

public class OpenChatActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_open_chat);
	}

}

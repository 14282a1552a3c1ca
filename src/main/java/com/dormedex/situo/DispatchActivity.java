/*
 * Names MainActivity as the screen the Parse login dispatch opens for a signed-in user.
 */
package com.dormedex.situo;

import com.parse.ui.ParseLoginDispatchActivity;

public class DispatchActivity extends ParseLoginDispatchActivity {
	  @Override
	  protected Class<?> getTargetClass() {
	    return MainActivity.class;
	  }
	}

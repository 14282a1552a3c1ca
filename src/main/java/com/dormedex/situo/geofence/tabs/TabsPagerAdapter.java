package com.dormedex.situo.geofence.tabs;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * The two pages of MapaGeofencesActivity, in the order of its tabs.
 */
public class TabsPagerAdapter extends FragmentPagerAdapter {

	public TabsPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int index) {
		return index == 0 ? new FragmentAddGeofence() : new FragmentGetGeofences();
	}

	@Override
	public int getCount() {
		return 2;
	}
}

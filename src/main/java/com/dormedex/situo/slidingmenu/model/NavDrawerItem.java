package com.dormedex.situo.slidingmenu.model;

/**
 * One row of the side menu: its title, its icon and whether it can be chosen.
 */
public class NavDrawerItem {

	private String title;
	private int icon;
	private boolean enabled;

	public NavDrawerItem(String title, int icon, boolean enabled) {
		this.title = title;
		this.icon = icon;
		this.enabled = enabled;
	}

	public String getTitle() {
		return title;
	}

	public int getIcon() {
		return icon;
	}

	public boolean isEnabled() {
		return enabled;
	}

}

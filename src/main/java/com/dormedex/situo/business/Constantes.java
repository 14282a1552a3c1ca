package com.dormedex.situo.business;

/**
 * Values shared across the app.
 */
public class Constantes {

	/**
	 * Whether the phone had a connected network when MainActivity started.
	 */
	public static boolean isNetwork = false;

}

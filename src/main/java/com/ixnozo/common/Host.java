package com.ixnozo.common;

public class Host {
	/**
	 * Base server address, stored with no trailing slash.
	 */
	public final static String Server = "https://www.tutorsite.example";
}

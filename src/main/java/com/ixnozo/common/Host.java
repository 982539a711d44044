package com.ixnozo.common;

public class Host {
	/**
	 * Base server address, stored with no trailing slash.
	 */
	public final static String Server = "https://www.tutorsite.example";

	/**
	 * The one server setting: when the system property "tutor.server" holds an address such as
	 * http://127.0.0.1:8080, a backend URL on a placeholder host (*.example) is sent there instead.
	 * Unset, URLs stay as written.
	 */
	public static String route(String url) {
		String server = System.getProperty("tutor.server");
		if (server == null || server.length() == 0 || url == null) {
			return url;
		}
		java.util.regex.Matcher m = java.util.regex.Pattern
				.compile("^https?://[^/?#]*\\.example(:\\d+)?", java.util.regex.Pattern.CASE_INSENSITIVE).matcher(url);
		return m.find() ? server + url.substring(m.end()) : url;
	}
}

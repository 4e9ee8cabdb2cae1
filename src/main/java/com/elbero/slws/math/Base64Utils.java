package com.elbero.slws.math;

import android.util.Base64;

public class Base64Utils {
	private Base64Utils() {
	}

	public static String getBASE64(String message) {
		// Uses the platform default charset. Newlines added by DEFAULT are removed so the result
		// stays on one line.
		return message == null ? null : (new String(Base64.encode(message
				.getBytes(), Base64.DEFAULT))).replaceAll("\n", "");
	}

	/**
	 * Despite the name, this encodes rather than decodes, and it keeps the newlines.
	 */
	public static String getFromBASE64(String message) {
		return message == null ? null : Base64.encodeToString(
				message.getBytes(), Base64.DEFAULT);
	}

}

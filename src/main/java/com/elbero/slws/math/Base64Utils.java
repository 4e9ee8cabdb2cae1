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
	 * Decodes Base64 text back to a string in the platform default charset.
	 */
	public static String getFromBASE64(String message) {
		return message == null ? null : new String(Base64.decode(
				message, Base64.DEFAULT));
	}

}

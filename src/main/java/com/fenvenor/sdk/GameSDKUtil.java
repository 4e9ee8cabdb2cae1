package com.fenvenor.sdk;

import android.util.Base64;
import android.util.Patterns;

public class GameSDKUtil {

	/**
	 * True when the whole text is one email address, e.g. "a.b@example.com"; "a@b" and "ab.com"
	 * are not.
	 */
	public static boolean isEmailValid(String email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * The text of a server answer, which comes as Base64. An answer that is not Base64, such as an
	 * error page from a proxy, gives "", which no JSON parse accepts.
	 */
	public static String decodeResponse(String response) {
		try {
			// Base64.DEFAULT accepts line breaks in the input. The bytes are read in the platform
			// charset, UTF-8 on Android.
			return new String(Base64.decode(response, Base64.DEFAULT));
		} catch (IllegalArgumentException e) {
			return "";
		}
	}
}

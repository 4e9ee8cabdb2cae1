package com.fenvenor.sdk;

import android.util.Patterns;

public class GameSDKUtil {

	/**
	 * True when the whole text is one email address, e.g. "a.b@example.com"; "a@b" and "ab.com"
	 * are not.
	 */
	public static boolean isEmailValid(String email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
}

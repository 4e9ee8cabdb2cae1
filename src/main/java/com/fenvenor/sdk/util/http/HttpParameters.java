package com.fenvenor.sdk.util.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Request fields in the order they are added.
 */
public class HttpParameters {
	/**
	 * Each field is kept as a two-element array, so order holds and a name added twice is sent
	 * twice.
	 */
	private final List<String[]> _params = new ArrayList<String[]>();

	public void add(String name, String value) {
		_params.add(new String[] {name, value});
	}

	public void add(String name, int value) {
		add(name, String.valueOf(value));
	}

	/**
	 * Form-encoded in UTF-8, e.g. "acc=a%40b.com&pwd=x"; a null value is sent empty.
	 */
	public String encode() {
		StringBuilder sb = new StringBuilder();
		try {
			for (String[] p : _params) {
				if (sb.length() > 0)
					sb.append('&');
				sb.append(URLEncoder.encode(p[0], "UTF-8")).append('=')
						.append(URLEncoder.encode(p[1] == null ? "" : p[1], "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			// Every JVM must support UTF-8, so this is never expected to happen.
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}
}

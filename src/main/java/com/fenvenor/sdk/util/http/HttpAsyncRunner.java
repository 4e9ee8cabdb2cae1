package com.fenvenor.sdk.util.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends one request on a background thread and hands the answer to the listener on that thread.
 */
public class HttpAsyncRunner {

	/**
	 * "POST" sends the parameters as a form-encoded UTF-8 body; any other method adds them to the
	 * query. A 2xx body goes to onComplete, another status to onComplete(null), and an I/O
	 * failure to onIOException.
	 */
	public static void request(String url, HttpParameters params, String method, HttpRequestListener listener) {
		request(url, params.encode(), method, listener);
	}

	/**
	 * The same with fields that are already form-encoded.
	 */
	public static void request(final String url, final String query, final String method,
			final HttpRequestListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String body;
				try {
					body = send(url, query, method);
				} catch (IOException e) {
					// The listener runs on this worker thread, not the UI thread, in both
					// outcomes.
					listener.onIOException(e);
					return;
				}
				// body is null when the status was not 2xx.
				listener.onComplete(body);
			}
		}).start();
	}

	private static String send(String url, String query, String method) throws IOException {
		boolean post = "POST".equalsIgnoreCase(method);
		// "&" is used when the URL already has a query: "a?x=1" with "y=2" gives "a?x=1&y=2".
		if (!post && query.length() > 0)
			url += (url.contains("?") ? "&" : "?") + query;
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			// 15 seconds to connect and 30 to read. Without them a stalled server could hold this
			// thread indefinitely.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			// Any method other than POST is sent as GET.
			conn.setRequestMethod(post ? "POST" : "GET");
			if (post) {
				byte[] data = query.getBytes(StandardCharsets.UTF_8);
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				// The length is the byte count, not the character count: "é" is two UTF-8 bytes.
				conn.setFixedLengthStreamingMode(data.length);
				OutputStream out = conn.getOutputStream();
				out.write(data);
				out.close();
			}
			int status = conn.getResponseCode();
			// Error bodies are never read; the listener gets null.
			if (status < 200 || status >= 300)
				return null;
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			for (int n; (n = in.read(chunk)) != -1;)
				buf.write(chunk, 0, n);
			in.close();
			// Decoded as UTF-8, whatever charset the server declares.
			return new String(buf.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			// Runs on every path, including a thrown exception.
			conn.disconnect();
		}
	}
}

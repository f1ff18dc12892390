/*
 * Fetches a URL's response body as bytes. httpGet and httpPost both go through request, which
 * sends a form-encoded body only when one is given, then reads the reply until the stream ends.
 * Each call opens its own connection and disconnects it in finally, so no state is shared between
 * calls.
 */
package com.lanvevio.request;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP for HttpRequest: the body of a GET, or of a form POST. The JVM's proxy settings apply.
 */
public class NetTools {
	/**
	 * Milliseconds, used for both the connect timeout and the read timeout.
	 */
	private static final int TIMEOUT = 15000;

	public static byte[] httpGet(String url) throws Exception {
		return request(url, null);
	}

	public static byte[] httpPost(String url, byte[] data) throws Exception {
		return request(url, data);
	}

	private static byte[] request(String url, byte[] post) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (post != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream os = conn.getOutputStream();
				os.write(post);
				os.close();
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = is.read(buf)) > 0) {
				bos.write(buf, 0, n);
			}
			is.close();
			return bos.toByteArray();
		} finally {
			conn.disconnect();
		}
	}
}

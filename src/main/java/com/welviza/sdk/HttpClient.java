/*
 * Sends form-encoded POSTs and query GETs over HttpURLConnection. It reports success as a boolean
 * or as the answer body, and never throws for I/O failures. Both methods first drop any request
 * whose params hold opt_out. They then go through open, which rewrites the URL when the override
 * property is set, and encode, which builds the UTF-8 form string.
 */
package com.welviza.sdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Sends the SDK's requests to the server.
 *
 * When the system property {@code welviza.server} is set (such as http://127.0.0.1:8089), it
 * takes the place of the scheme and host of every URL.
 */
public class HttpClient {
	private static final String SERVER_PROPERTY = "welviza.server";
	private static final String OPT_OUT_PARAM = "opt_out";

	/**
	 * Sends the params form-encoded in a POST body. A request of an opted-out user is dropped
	 * rather than sent, and counts as done.
	 *
	 * @return true on a 2xx answer, false on any other answer or error
	 */
	public boolean post(String url, Map<String, String> params, Map<String, String> headers) {
		// SessionInfo.applyTo leaves only opt_out in the params of an opted-out user, so this key
		// alone marks such a request.
		if (params.containsKey(OPT_OUT_PARAM)) {
			return true;
		}

		HttpURLConnection connection = null;
		try {
			connection = open(url);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// Headers are set after Content-Type, so a caller header with the same name replaces
			// it.
			for (Map.Entry<String, String> header : headers.entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
			try (OutputStream body = connection.getOutputStream()) {
				body.write(encode(params).getBytes("UTF-8"));
			}
			// Reading the status waits for the answer; a refused connection lands in the
			// IOException branch and gives false.
			return isSuccess(connection.getResponseCode());
		} catch (IOException e) {
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Sends a GET with the params as its query. A request of an opted-out user is not sent.
	 *
	 * @return the body of a 2xx answer, else null
	 */
	public String fetch(String url, Map<String, String> params) {
		if (params.containsKey(OPT_OUT_PARAM)) {
			return null;
		}

		HttpURLConnection connection = null;
		try {
			// The query is added before open, so a rewritten URL keeps it; with empty params the
			// URL ends in a bare '?'.
			connection = open(url + "?" + encode(params));
			if (!isSuccess(connection.getResponseCode())) {
				return null;
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				byte[] buffer = new byte[4096];
				for (int read; (read = in.read(buffer)) != -1; ) {
					body.write(buffer, 0, read);
				}
			}
			return body.toString("UTF-8");
		} catch (IOException e) {
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static HttpURLConnection open(String url) throws IOException {
		String server = System.getProperty(SERVER_PROPERTY);
		if (server != null) {
			url = server + new URL(url).getFile();
		}
		return (HttpURLConnection) new URL(url).openConnection();
	}

	/**
	 * Keys and values must be non-null, as URLEncoder rejects null; {event=tap, value=1} gives
	 * event=tap&value=1, in the map's own iteration order.
	 */
	private static String encode(Map<String, String> params) throws IOException {
		StringBuilder encoded = new StringBuilder();
		for (Map.Entry<String, String> param : params.entrySet()) {
			if (encoded.length() > 0) {
				encoded.append('&');
			}
			encoded.append(URLEncoder.encode(param.getKey(), "UTF-8"))
					.append('=')
					.append(URLEncoder.encode(param.getValue(), "UTF-8"));
		}
		return encoded.toString();
	}

	private static boolean isSuccess(int status) {
		return status >= 200 && status < 300;
	}
}

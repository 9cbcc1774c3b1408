/*
 * Static helpers: a start-time field, a way to run work on a fresh thread, and an HMAC-SHA256
 * signer over request params.
 */
package com.welviza.sdk.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SdkUtils {
	/**
	 * When the SDK was created, in milliseconds since the epoch.
	 */
	public static long startTime;

	public static void runInBackground(Runnable runnable) {
		// Starts a new thread per call, with no pool and no ordering between calls.
		new Thread(runnable).start();
	}

	/**
	 * HMAC-SHA256, in hex, over the params sorted by key and written as k=v joined by &amp;.
	 */
	public static String sign(Map<String, String> params, String secret) {
		StringBuilder message = new StringBuilder();
		// TreeMap sorts by key, so map order doesn't change the result: {b=2, a=1} is signed as
		// a=1&b=2. Values are not encoded, and a null key throws.
		for (Map.Entry<String, String> param : new TreeMap<>(params).entrySet()) {
			if (message.length() > 0) {
				message.append('&');
			}
			message.append(param.getKey()).append('=').append(param.getValue());
		}

		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			StringBuilder hex = new StringBuilder();
			for (byte b : mac.doFinal(message.toString().getBytes(StandardCharsets.UTF_8))) {
				// Two lowercase hex digits per byte, so the result is always 64 characters.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (GeneralSecurityException e) {
			// Every Java platform has HmacSHA256.
			throw new IllegalStateException(e);
		}
	}
}

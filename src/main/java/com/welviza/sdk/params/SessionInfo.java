/*
 * Keeps one opt-out flag and applies it to outgoing params; volatile lets a change made on one
 * thread show in requests built on another.
 */
package com.welviza.sdk.params;

import java.util.HashMap;
import java.util.Map;

/**
 * Whether the user lets the SDK collect and send data. Opted in at start.
 */
public class SessionInfo {
	private volatile boolean optedOut = false;

	public void optIn() {
		optedOut = false;
	}

	public void optOut() {
		optedOut = true;
	}

	/**
	 * @return the params as they are when opted in; when opted out, a new map that holds only
	 *         opt_out, so that nothing collected leaves the device
	 */
	public Map<String, String> applyTo(Map<String, String> params) {
		if (!optedOut) {
			return params;
		}
		// The caller's map is left untouched; HttpClient drops any request whose params hold
		// opt_out.
		Map<String, String> optedOutParams = new HashMap<>();
		optedOutParams.put("opt_out", "1");
		return optedOutParams;
	}
}

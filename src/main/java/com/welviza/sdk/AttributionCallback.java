/*
 * Callback type that gets the install's attribution as a string map.
 */
package com.welviza.sdk;

import java.util.Map;

/**
 * Receives the attribution of this install.
 */
public interface AttributionCallback extends EventCallback {
	void onSuccess(Map<String, String> data);
}

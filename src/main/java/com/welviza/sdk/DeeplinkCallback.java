/*
 * Callback for the link and session flags, plus the install's string data.
 */
package com.welviza.sdk;

import java.util.Map;

/**
 * Receives how the user came to the app.
 */
public interface DeeplinkCallback extends EventCallback {
	void onSuccess(boolean clickedLink, boolean isFirstSession, Map<String, String> data);
}

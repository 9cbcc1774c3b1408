/*
 * Wraps one private SharedPreferences file of string values keyed by name. It holds the
 * application context, so it does not keep a shorter-lived context alive.
 */
package com.welviza.sdk.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the SDK's own values across restarts of the app.
 */
public class StorageHelper {
	private static final String PREFERENCES_NAME = "welvizaSdkStorage";

	private final Context context;
	private final SharedPreferences preferences;

	public StorageHelper(Context context) {
		this.context = context.getApplicationContext();
		this.preferences = this.context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public Context getContext() {
		return context;
	}

	/**
	 * @return the stored value, or null when none was stored
	 */
	public String getString(String key) {
		return preferences.getString(key, null);
	}

	public void setString(String key, String value) {
		// commit writes to disk before returning, and its result is ignored; a null value removes
		// the key, as SharedPreferences treats it.
		preferences.edit().putString(key, value).commit();
	}
}

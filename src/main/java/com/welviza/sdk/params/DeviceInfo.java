/*
 * Reads the Android id once, in the constructor, and adds it as android_id to every request,
 * leaving it out when the platform returned null.
 */
package com.welviza.sdk.params;

import android.content.Context;
import android.provider.Settings;

import com.welviza.sdk.params.provider.EventProvider;

import java.util.Map;

/**
 * The device's Android id, read once at startup.
 */
public class DeviceInfo implements EventProvider {
	private final String androidId;

	public DeviceInfo(Context context) {
		this.androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	@Override
	public void addParams(Map<String, String> params) {
		if (androidId != null) {
			params.put("android_id", androidId);
		}
	}
}

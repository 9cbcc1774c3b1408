/*
 * Adds four values on every call, read fresh each time: platform, always android; os_version and
 * device from Build; and locale as Locale.toString, such as en_US.
 */
package com.welviza.sdk.params;

import android.content.Context;
import android.os.Build;

import com.welviza.sdk.params.provider.EventProvider;

import java.util.Locale;
import java.util.Map;

/**
 * The device's platform, system version, model and locale.
 */
public class DeviceProvider implements EventProvider {
	public DeviceProvider(Context context) {
	}

	@Override
	public void addParams(Map<String, String> params) {
		params.put("platform", "android");
		params.put("os_version", Build.VERSION.RELEASE);
		params.put("device", Build.MODEL);
		params.put("locale", Locale.getDefault().toString());
	}
}

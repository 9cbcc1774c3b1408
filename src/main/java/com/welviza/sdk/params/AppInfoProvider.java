/*
 * Adds bundle_id, app_version when the package manager reports one, and a per-install id to each
 * request's params.
 */
package com.welviza.sdk.params;

import android.content.Context;
import android.content.pm.PackageManager;

import com.welviza.sdk.params.provider.EventProvider;
import com.welviza.sdk.storage.StorageHelper;

import java.util.Map;
import java.util.UUID;

/**
 * The app's package and version, and the id of this installation.
 */
public class AppInfoProvider implements EventProvider {
	private static final String INSTALLATION_ID_KEY = "analytics_installation_id";

	private final StorageHelper storage;

	public AppInfoProvider(StorageHelper storage) {
		this.storage = storage;
	}

	@Override
	public void addParams(Map<String, String> params) {
		Context context = storage.getContext();
		params.put("bundle_id", context.getPackageName());

		try {
			// A missing package or a null versionName leaves app_version out rather than failing
			// the request.
			String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			if (versionName != null) {
				params.put("app_version", versionName);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// The same string serves as the storage key and the param name.
		params.put(INSTALLATION_ID_KEY, getInstallationId());
	}

	/**
	 * Made on first use and stored, so that the id outlives a restart of the app.
	 */
	private synchronized String getInstallationId() {
		// synchronized lets only one caller at a time read and create, so two threads on this
		// instance cannot store two different ids; commit writes before the id is returned.
		String installationId = storage.getString(INSTALLATION_ID_KEY);
		if (installationId == null) {
			installationId = UUID.randomUUID().toString();
			storage.setString(INSTALLATION_ID_KEY, installationId);
		}
		return installationId;
	}
}

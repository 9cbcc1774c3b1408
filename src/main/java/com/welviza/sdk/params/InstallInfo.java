/*
 * Takes a snapshot of the stored referrer and the installer package name at construction, so later
 * changes to either are not seen by this instance. addParams adds only the referrer, while
 * getStore turns the installer package into a Store value.
 */
package com.welviza.sdk.params;

import android.content.Context;

import com.welviza.sdk.TrackingClient;
import com.welviza.sdk.params.provider.EventProvider;
import com.welviza.sdk.storage.StorageHelper;

import java.util.Map;

/**
 * How the app was installed: the store's install referrer and the installer package.
 */
public class InstallInfo implements EventProvider {
	/**
	 * The storage key of the install referrer that the store broadcast.
	 */
	public static final String REFERRER_KEY = "referrer";

	private final String referrer;
	private final String installerPackage;

	public InstallInfo(Context context, StorageHelper storage) {
		this.referrer = storage.getString(REFERRER_KEY);
		this.installerPackage = context.getPackageManager().getInstallerPackageName(context.getPackageName());
	}

	@Override
	public void addParams(Map<String, String> params) {
		if (referrer != null) {
			params.put("referrer", referrer);
		}
	}

	public TrackingClient.Store getStore() {
		// No recorded installer gives unspecified; the two known packages map to their stores, and
		// any other installer gives other.
		if (installerPackage == null) {
			return TrackingClient.Store.unspecified;
		}
		switch (installerPackage) {
			case "com.android.vending":
				return TrackingClient.Store.googleplay;
			case "com.amazon.venezia":
				return TrackingClient.Store.amazon;
			default:
				return TrackingClient.Store.other;
		}
	}
}

/*
 * Stores the referrer extra of a received broadcast under InstallInfo.REFERRER_KEY, replacing any
 * earlier one. InstallInfo reads it only when constructed, so it reaches requests from the next
 * startup on.
 */
package com.welviza.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welviza.sdk.params.InstallInfo;
import com.welviza.sdk.storage.StorageHelper;

/**
 * Keeps the install referrer that the store broadcasts (com.android.vending.INSTALL_REFERRER),
 * so that the next startup adds it to the connect.
 */
public class InstallReferrerReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getStringExtra("referrer");
		if (referrer != null) {
			new StorageHelper(context).setString(InstallInfo.REFERRER_KEY, referrer);
		}
	}
}

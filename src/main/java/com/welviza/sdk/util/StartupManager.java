/*
 * Builds DeviceInfo and InstallInfo on the caller's thread and hands them to the listener, which
 * must be set before start. completed is set only after the listener returns, so a reader that
 * sees true also sees the listener's work. Nothing here resets it, and a second start calls the
 * listener again with fresh snapshots.
 */
package com.welviza.sdk.util;

import android.content.Context;

import com.welviza.sdk.params.DeviceInfo;
import com.welviza.sdk.params.InstallInfo;
import com.welviza.sdk.storage.StorageHelper;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Gathers what the SDK learns of the device and the install when a session starts.
 */
public class StartupManager {
	public interface StartupListener {
		void onStartupComplete(DeviceInfo deviceInfo, InstallInfo installInfo);
	}

	public StartupListener listener;

	private final Context context;
	private final StorageHelper storage;
	private final AtomicBoolean completed = new AtomicBoolean(false);

	public StartupManager(Context context, StorageHelper storage) {
		this.context = context;
		this.storage = storage;
	}

	/**
	 * Hands the results to the listener, and only then reports startup as completed.
	 */
	public void start() {
		DeviceInfo deviceInfo = new DeviceInfo(context);
		InstallInfo installInfo = new InstallInfo(context, storage);

		listener.onStartupComplete(deviceInfo, installInfo);
		completed.set(true);
	}

	public AtomicBoolean getCompleted() {
		return completed;
	}
}

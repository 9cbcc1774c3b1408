/*
 * Drives the SDK once, end to end, inside a Robolectric application and against the
 * AttributionServer it starts, then prints what that server received. The server's URL goes into
 * the welviza.server property before any SDK call, because HttpClient reads that property on every
 * request to rewrite each URL. The referrer broadcast is handled before initialize, so the startup
 * can read the stored referrer. The calls after connect then produce requests and two callbacks,
 * and the run waits for both callbacks before printing.
 */
package com.welviza.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.welviza.sdk.TrackingClient;
import com.welviza.stubs.AttributionServer;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An app that reports to the stand-in server, with Robolectric as its device.
 * Run it with: mvn -B test -Dtest=ExampleApp
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
	@Test
	public void run() throws Exception {
		AttributionServer server = new AttributionServer(0);
		System.setProperty("welviza.server", server.url());
		Application app = RuntimeEnvironment.getApplication();

		// The store installs the app and tells it where the user came from.
		app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
				.setPackage(app.getPackageName())
				.putExtra("referrer", "utm_source=example_network&utm_campaign=launch&utm_id=7"));
		// Runs the queued broadcast, so InstallReferrerReceiver has stored the referrer before the
		// SDK starts.
		shadowOf(Looper.getMainLooper()).idle();

		TrackingClient client = TrackingClient.initialize(app, "EXAMPLE_API_KEY");
		// Counts the two callbacks that the wait loop below checks for.
		AtomicInteger answers = new AtomicInteger();
		client.connect();
		client.trackEvent("tutorial_complete");
		client.trackPurchase("gems_100", "USD", 1, 0.99);
		client.updateConversionValue(12);
		client.trackApplovinAdImpression(new JSONObject().put("revenue", 0.0025).put("ad_unit", "banner"));
		client.getDeeplink((clickedLink, isFirstSession, data) -> {
			System.out.println("deeplink: clicked link " + clickedLink + ", first session " + isFirstSession + ", " + data);
			answers.incrementAndGet();
		});
		client.getAttributionInfo(data -> {
			System.out.println("attribution: " + data);
			answers.incrementAndGet();
		});

		// The app's main looper runs until both answers are back.
		for (int i = 0; i < 500 && answers.get() < 2; i++) {
			// The loop runs at most 500 rounds of 20 ms, about ten seconds; on a timeout the run
			// goes on and prints whatever arrived.
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("store: " + TrackingClient.getStore());
		System.out.println("the server got " + server.requests().size() + " requests:");
		for (AttributionServer.Request request : server.requests()) {
			System.out.println("  " + request);
		}
		server.stop();
	}
}

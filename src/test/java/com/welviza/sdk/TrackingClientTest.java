/*
 * Checks TrackingClient through its public calls, in a Robolectric application, against an
 * AttributionServer whose recorded requests each test inspects. setUp points welviza.server at
 * that server and clears the client's static state, so every test begins fresh. The SDK works on
 * background threads and the main looper, so tests wait with awaitUntil, which idles the looper
 * while polling. They use settle to give unwanted requests a second to appear before checking that
 * none did.
 */
package com.welviza.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.welviza.stubs.AttributionServer;
import com.welviza.stubs.AttributionServer.Request;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackingClientTest {
	private static final String API_KEY = "TEST_API_KEY";
	/**
	 * A connect is a POST to /v0/event with no event param; tracked events carry one, which is how
	 * the event predicate below tells them apart.
	 */
	private static final Predicate<Request> CONNECT = r -> r.path.equals("/v0/event") && !r.params.containsKey("event");

	private AttributionServer server;
	private Context context;

	@Before
	public void setUp() throws Exception {
		server = new AttributionServer(0);
		System.setProperty("welviza.server", server.url());
		context = RuntimeEnvironment.getApplication();

		// Each test starts the SDK as a new process of the app would.
		Field instance = TrackingClient.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		// These static AtomicBooleans are set back to false in place rather than replaced, so code
		// holding the existing objects sees the reset.
		for (String flag : new String[] {"connected", "deeplinkInProgress"}) {
			Field field = TrackingClient.class.getDeclaredField(flag);
			field.setAccessible(true);
			((AtomicBoolean) field.get(null)).set(false);
		}
	}

	@After
	public void tearDown() {
		// The welviza.server property is left pointing at this stopped server; the next setUp
		// replaces it.
		server.stop();
	}

	@Test
	public void initializeConnectAndTrackEventReachTheServerWithTheProvidersParams() throws Exception {
		// Sent before initialize, because InstallInfo reads the stored referrer only when startup
		// builds it.
		sendReferrer("utm_source=adnet&utm_campaign=spring&utm_id=42");
		TrackingClient client = TrackingClient.initialize(context, API_KEY);

		client.connect();
		Request connect = awaitOne(CONNECT);
		assertEquals("POST", connect.method);
		assertEquals(API_KEY, connect.apiKey);
		assertEquals("android", connect.params.get("platform"));
		assertEquals(context.getPackageName(), connect.params.get("bundle_id"));
		// The connect carries the referrer exactly as the broadcast gave it.
		assertEquals("utm_source=adnet&utm_campaign=spring&utm_id=42", connect.params.get("referrer"));
		String installation = connect.params.get("analytics_installation_id");
		assertNotNull(installation);

		client.trackEvent("level_up");
		Request event = awaitOne(event("level_up"));
		assertEquals(installation, event.params.get("analytics_installation_id"));
		// Equal installation and session ids tie the event to the install and session of that
		// connect.
		assertEquals(connect.params.get("session_id"), event.params.get("session_id"));
	}

	@Test
	public void initializeWithoutContextOrKeyGivesNull() {
		// Either missing argument gives null instead of an instance.
		assertNull(TrackingClient.initialize(null, API_KEY));
		assertNull(TrackingClient.initialize(context, null));
	}

	@Test
	public void connectWithDeeplinkEncodesTheLinkOnceAndTakesOptActionsInAnyCase() throws Exception {
		TrackingClient client = TrackingClient.initialize(context, API_KEY);

		client.connectWithDeeplink("myapp://open?item=a%2520b", "OptOut");
		// The mixed-case OptOut action is expected to opt out, since nothing reaches the server
		// during the settle.
		settle();
		assertTrue(server.requests().isEmpty());

		// A null link with optin opts back in, and the next event still carries the link from the
		// first call.
		client.connectWithDeeplink(null, "optin");
		client.trackEvent("opened");
		Request opened = awaitOne(event("opened"));
		assertEquals(URLEncoder.encode("myapp://open?item=a b", "UTF-8"), opened.params.get("deeplink_url"));
	}

	@Test
	public void eventValuesAreSentZeroIncluded() throws Exception {
		TrackingClient client = TrackingClient.initialize(context, API_KEY);

		client.trackEventWithValue("score", "120");
		// A zero int value is still sent, as the string 0.
		client.trackEventWithIntValue("stars", 0);

		assertEquals("120", awaitOne(event("score")).params.get("value"));
		assertEquals("0", awaitOne(event("stars")).params.get("value"));
	}

	@Test
	public void purchasesReachThePurchaseEndpointAndANullReceiptFallsBackToAPlainPurchase() throws Exception {
		TrackingClient client = TrackingClient.initialize(context, API_KEY);

		client.trackPurchase("gems", "USD", 2, 0.99);
		client.trackPurchaseWithReceipt("pass", "EUR", 1, 4.99, "{\"order\":\"1\"}", "c2ln+");
		// A null receipt and signature are expected to give a plain purchase with no receipt
		// param.
		client.trackPurchaseWithReceipt("coins", "USD", 1, 1.99, null, null);

		Request gems = awaitOne(purchase("gems"));
		assertEquals("USD", gems.params.get("currency"));
		assertEquals("2", gems.params.get("quantity"));
		assertEquals("0.99", gems.params.get("price"));
		Request pass = awaitOne(purchase("pass"));
		// The server's recorded receipt and signature equal the URL-encoded forms of what was
		// passed.
		assertEquals(URLEncoder.encode("{\"order\":\"1\"}", "UTF-8"), pass.params.get("receipt"));
		assertEquals(URLEncoder.encode("c2ln+", "UTF-8"), pass.params.get("signature"));
		assertFalse(awaitOne(purchase("coins")).params.containsKey("receipt"));
	}

	@Test
	public void updateConversionValueReachesTheConversionEndpoint() throws Exception {
		// Sent without an explicit connect call first.
		TrackingClient.initialize(context, API_KEY).updateConversionValue(12);

		Request conversion = awaitOne(r -> r.path.equals("/v0/conversion-values"));
		assertEquals("12", conversion.params.get("conversion_value"));
		assertEquals(API_KEY, conversion.apiKey);
	}

	@Test
	public void adImpressionsGoToTheirNetworksEndpointWithRevenueAsDecimalAndMicros() throws Exception {
		TrackingClient client = TrackingClient.initialize(context, API_KEY);

		// Each network's own method posts to its own path; the expected micros are the decimal
		// revenue times a million, so 0.0025 gives 2500.
		client.trackApplovinAdImpression(new JSONObject().put("revenue", 0.0025).put("ad_unit", "banner"));
		client.trackIronSourceAdImpression(new JSONObject().put("revenue", 0.5));
		client.trackHyperBidAdImpression(new JSONObject().put("publisher_revenue", 0.25));
		// This network gives revenue already in micros, so 1500000 is expected as 1.5 decimal.
		client.trackAdMobAdImpression(new JSONObject().put("value_micros", 1500000));
		client.trackTopOnAdImpression(new JSONObject().put("publisher_revenue", 0.125));
		// A network without its own method goes to the generic path, and its name becomes the
		// param prefix; revenue 2 gives 2 and 2000000.
		client.trackAdImpression("othernet", new JSONObject().put("publisher_revenue", 2));

		// Extra fields of the ad data come back under the network prefix, in brackets.
		assertEquals("banner", assertImpression("/v0/ad_impressions/max", "max", "0.0025", "2500").get("max[ad_unit]"));
		assertImpression("/v0/ad_impressions/ironsource", "ironsource", "0.5", "500000");
		assertImpression("/v0/ad_impressions/hyperbid", "hyperbid", "0.25", "250000");
		assertImpression("/v0/ad_impressions/admob", "admob", "1.5", "1500000");
		assertImpression("/v0/ad_impressions/topon", "topon", "0.125", "125000");
		assertImpression("/v0/ad_impression", "othernet", "2", "2000000");
	}

	@Test
	public void getDeeplinkAnswersEveryCallWithTheReferredInstall() throws Exception {
		sendReferrer("utm_source=adnet");
		TrackingClient client = TrackingClient.initialize(context, API_KEY);
		List<Object[]> answers = new ArrayList<>();

		// A referred install is expected to answer with clicked link and first session both true,
		// and with utm_source as ad_network.
		client.getDeeplink((clickedLink, isFirstSession, data) -> answers.add(new Object[] {clickedLink, isFirstSession, data}));
		awaitUntil(() -> answers.size() == 1);
		assertEquals(true, answers.get(0)[0]);
		assertEquals(true, answers.get(0)[1]);
		assertEquals("adnet", ((Map<?, ?>) answers.get(0)[2]).get("ad_network"));

		// Past the one-second throttle of the lookup.
		Thread.sleep(1100);
		client.getDeeplink((clickedLink, isFirstSession, data) -> answers.add(new Object[] {clickedLink, isFirstSession, data}));
		awaitUntil(() -> answers.size() == 2);
		// The second answer is checked only for first session, now false.
		assertEquals(false, answers.get(1)[1]);
	}

	@Test
	public void getAttributionInfoAnswersWithTheReferrersCampaign() throws Exception {
		sendReferrer("utm_source=adnet&utm_campaign=spring&utm_id=42");
		List<Map<String, String>> answers = new ArrayList<>();

		// The expected map takes ad_network, campaign_name and campaign_id from utm_source,
		// utm_campaign and utm_id.
		TrackingClient.initialize(context, API_KEY).getAttributionInfo(answers::add);
		awaitUntil(() -> answers.size() == 1);
		assertEquals("adnet", answers.get(0).get("ad_network"));
		assertEquals("spring", answers.get(0).get("campaign_name"));
		assertEquals("42", answers.get(0).get("campaign_id"));
	}

	@Test
	public void nothingIsSentWhileOptedOut() throws Exception {
		TrackingClient client = connectedClient();

		// The settle gives the opted-out event a second to leak before opting back in; noneMatch
		// then checks that it never did.
		client.optOut();
		client.trackEvent("while_out");
		settle();
		client.optIn();
		client.trackEvent("while_in");

		awaitOne(event("while_in"));
		assertTrue(server.requests().stream().noneMatch(event("while_out")));
	}

	@Test
	public void getStoreTellsTheInstallersStore() throws Exception {
		// Set before initialize, since InstallInfo reads the installer once; the store becomes
		// known only after the startup runs, hence the wait.
		context.getPackageManager().setInstallerPackageName(context.getPackageName(), "com.android.vending");

		TrackingClient.initialize(context, API_KEY);
		awaitUntil(() -> TrackingClient.getStore() == TrackingClient.Store.googleplay);
		assertEquals(TrackingClient.Store.googleplay, TrackingClient.getStore());
	}

	@Test
	public void callsBeforeAConnectAreQueuedAndSentOnceItSucceeds() throws Exception {
		TrackingClient client = TrackingClient.initialize(context, API_KEY);

		// No connect is called, yet three requests are expected: first a connect, then each early
		// event exactly once.
		client.trackEvent("early");
		client.trackEventWithValue("early_value", "5");

		// Waits for at least three requests of any kind, then takes all that have arrived.
		List<Request> requests = await(r -> true, 3);
		assertTrue(CONNECT.test(requests.get(0)));
		assertEquals(1, requests.stream().filter(event("early")).count());
		assertEquals(1, requests.stream().filter(event("early_value")).count());
	}

	@Test
	public void theSameEventTwiceWithinASecondIsSentOnce() throws Exception {
		TrackingClient client = connectedClient();

		client.trackEvent("tap");
		// The second tap falls within the one-second throttle and is expected to be dropped;
		// settle leaves time for a late duplicate.
		client.trackEvent("tap");

		awaitOne(event("tap"));
		settle();
		assertEquals(1, server.requests().stream().filter(event("tap")).count());
	}

	@Test
	public void invalidCallsSendNothing() throws Exception {
		TrackingClient client = connectedClient();

		// An empty name, an empty value, currency ABC and zero quantity each send nothing, so only
		// the connect and valid reach the server: two requests.
		client.trackEvent("");
		client.trackEventWithValue("empty_value", "");
		client.trackPurchase("gems", "ABC", 1, 0.99);
		client.trackPurchase("gems", "USD", 0, 0.99);
		client.trackEvent("valid");

		awaitOne(event("valid"));
		settle();
		assertEquals(2, server.requests().size());
	}

	@Test
	public void failedSendsAreQueuedAgainAndSentOnTheNextConnect() throws Exception {
		TrackingClient client = connectedClient();

		// Binds a free port and closes it at once, so nothing listens there and both sends fail
		// with a connection error.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("welviza.server", "http://127.0.0.1:" + closed.getLocalPort());
		}
		client.trackEvent("offline_event");
		client.updateConversionValue(7);
		settle();
		// Restored only after the settle, so the failed sends have finished against the closed
		// port.
		System.setProperty("welviza.server", server.url());

		// Past the 30-second throttle of connect.
		Thread.sleep(30_000);
		client.connect();
		// Both failed requests are expected to be replayed once the new connect succeeds.
		awaitOne(event("offline_event"));
		Request conversion = awaitOne(r -> r.path.equals("/v0/conversion-values"));
		assertEquals("7", conversion.params.get("conversion_value"));
	}

	private TrackingClient connectedClient() throws InterruptedException {
		TrackingClient client = TrackingClient.initialize(context, API_KEY);
		// Waits for the connect to land, so the test starts from a connected client.
		client.connect();
		awaitOne(CONNECT);
		return client;
	}

	private static Predicate<Request> event(String name) {
		return r -> r.path.equals("/v0/event") && name.equals(r.params.get("event"));
	}

	private static Predicate<Request> purchase(String productId) {
		return r -> r.path.equals("/v0/purchase") && productId.equals(r.params.get("product_id"));
	}

	/**
	 * Returns the params, so a caller can check fields beyond the revenue.
	 */
	private Map<String, String> assertImpression(String path, String prefix, String decimal, String micros) throws Exception {
		Request impression = awaitOne(r -> r.path.equals(path));
		assertEquals(decimal, impression.params.get(prefix + "[publisher_revenue_decimal]"));
		assertEquals(micros, impression.params.get(prefix + "[publisher_revenue_micro]"));
		return impression.params;
	}

	private void sendReferrer(String referrer) {
		context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
				.setPackage(context.getPackageName())
				.putExtra("referrer", referrer));
		// Idling runs the receiver, so the referrer is stored when this returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Request awaitOne(Predicate<Request> match) throws InterruptedException {
		// Waits for at least one match, then fails if more than one has arrived by that time.
		List<Request> found = await(match, 1);
		assertEquals("requests that match: " + found, 1, found.size());
		return found.get(0);
	}

	private List<Request> await(Predicate<Request> match, int count) throws InterruptedException {
		awaitUntil(() -> server.requests().stream().filter(match).count() >= count);
		// Returns every match present now, which may exceed count.
		return server.requests().stream().filter(match).collect(Collectors.toList());
	}

	/**
	 * Runs the main looper, as the app's would, until the condition holds or ten seconds pass.
	 */
	private static void awaitUntil(BooleanSupplier condition) throws InterruptedException {
		// Returns quietly when time runs out; the caller's next assertion then reports the
		// failure.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Runs the main looper for a second, for what should not happen to have had its chance.
	 */
	private static void settle() throws InterruptedException {
		// Always runs the full 50 rounds of 20 ms, even when nothing is pending.
		for (int i = 0; i < 50; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}

/*
 * Collects app, device and session parameters and posts them with custom events, purchases,
 * ad-revenue data and conversion values to a remote tracking service from background AsyncTasks.
 * initialize creates one static instance and starts a background startup run that, under
 * startupLock, appends device and install providers; ConnectTask takes the same lock, so its first
 * request waits for those providers. Until a connect succeeds and sets the shared connected flag,
 * most tracking calls are stored in the insertion-ordered pendingEvents map keyed by
 * EventKeyBuilder, and a successful connect replays and clears that queue. Every request builds
 * its common params through fillParams, and isThrottled with lastSentTimes drops repeats of one
 * key inside a short window. Deeplink and attribution lookups fetch the user endpoint and hand
 * parsed results to callbacks on the main thread.
 */
package com.welviza.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.welviza.sdk.config.FeatureFlag;
import com.welviza.sdk.config.FeatureFlags;
import com.welviza.sdk.config.ValidEvents;
import com.welviza.sdk.events.EventKeyBuilder;
import com.welviza.sdk.events.PendingEvent;
import com.welviza.sdk.params.AppInfoProvider;
import com.welviza.sdk.params.DeviceInfo;
import com.welviza.sdk.params.DeviceProvider;
import com.welviza.sdk.params.InstallInfo;
import com.welviza.sdk.params.SessionInfo;
import com.welviza.sdk.params.provider.EventProvider;
import com.welviza.sdk.storage.StorageHelper;
import com.welviza.sdk.util.SdkUtils;
import com.welviza.sdk.util.StartupManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends tracking data to the attribution server.
 * 
 * Obtain the instance with {@code initialize}, then invoke the
 * {@code connect} method to start.
 */
public class TrackingClient {
	public static String SDK_VERSION = "";

	/**
	 * The single instance returned by initialize; created on the first call with a non-null
	 * context and key and never cleared in this class, so later calls always reuse it.
	 */
	private static TrackingClient instance;

	/**
	 * Static, so shared by every instance; set while a deeplink response is being delivered, so a
	 * second response that arrives before the main-thread callback has run is dropped rather than
	 * delivered twice.
	 */
	private final static AtomicBoolean deeplinkInProgress = new AtomicBoolean(false);
	/**
	 * Written only from ConnectTask's result on the main thread; while false, the tracking methods
	 * queue their data in pendingEvents instead of starting a send task.
	 */
	private final static AtomicBoolean connected = new AtomicBoolean(false);
	private final static AtomicBoolean started = new AtomicBoolean(false);

	private final SessionInfo sessionInfo = new SessionInfo();

	/**
	 * Instance values
	 */
	private Context context;
	/**
	 * Sent as a Basic Authorization header after URL-safe Base64 encoding, and as the plain
	 * api_key param on user lookups.
	 */
	private String apiKey;
	/**
	 * initialize passes null here, so on that path addSignature never adds a signature param.
	 */
	private String secret;
	/**
	 * initialize passes null, and addSubversionParam skips both null and 0.
	 */
	private Integer appSubversion;
	/**
	 * Random UUID per instance; sent as session_id on every request and also part of each ad
	 * impression key.
	 */
	private String sessionId;
	/**
	 * Non-null while a connect request is in flight; tracking calls check it to decide whether to
	 * start a connect, and handleConnectResult resets it to null on both success and failure.
	 */
	private AsyncTask connectTask;
	/**
	 * Last non-null URL given to connectWithDeeplink; re-encoded into the deeplink_url param of
	 * every request built afterwards.
	 */
	private String deeplink = null;
	/**
	 * Written by handleDeeplinkResponse on a pool thread and read by the callback it posts to the
	 * main thread.
	 */
	private boolean installReferrerSent = false;
	private StartupManager startup;
	/**
	 * Monitor shared by the startup run in startSession and by ConnectTask before it builds
	 * connect params.
	 */
	private final Object startupLock;
	/**
	 * Static and null until the startup listener receives install info.
	 */
	private static Store store;

	/**
	 * Callbacks of requests that had to wait for startup.
	 */
	private DeeplinkCallback pendingDeeplinkRequest;
	private AttributionCallback pendingAttributionRequest;

	/**
	 * The deeplink and attribution params.
	 */
	private Map<String, String> attributionParams;
	private Map<String, String> attributionInfo;

	/**
	 * Repeat intervals in milliseconds
	 */
	private long connectTimeout = 1000 * 30;
	private long eventTimeout = 1000 * 1;
	/**
	 * Key to the time in ms it last passed isThrottled; entries are removed after a successful
	 * event send and before each replay so the replay is not dropped.
	 */
	private Map<String, Long> lastSentTimes;
	/**
	 * Insertion order is the replay order in flushQueuedEvents; queue methods hold this map's
	 * monitor so their contains-then-put runs as one step.
	 */
	private Map<String, Object> pendingEvents;

	/**
	 * Providers
	 */
	private final List<EventProvider> providers;
    /**
     * Read by isIlrdEnabled, which gates the named-network impression methods; trackAdImpression
     * itself does not consult it.
     */
    private FeatureFlags featureFlags;

	/**
	 * Enums
	 */
	public enum Store {
		unspecified, googleplay, amazon, other
	}

	/**
	 * Initialize instance
	 */
	public static TrackingClient initialize(Context context, String apiKey) {
		// Returns null instead of throwing when either argument is missing, so callers must check
		// the result.
		if (context == null || apiKey == null) return null;

		// A later call with another context or key keeps the first instance and its key.
		if (instance == null) {
			instance = new TrackingClient(context, apiKey, null, null);
		}
		// Runs on every call, so each initialize creates a new StartupManager and starts another
		// background startup run.
		instance.startSession();

		return instance;
	}

	/**
	 * Get store value
	 */
	public static Store getStore() {
		// Null until startup has reported install info, so early callers must handle null.
		return store;
	}

	/**
	 * Get attribution information.
	 *
	 * @param attributionCallback Callback to receive attribution info.
	 */
	public void getAttributionInfo(AttributionCallback attributionCallback) {
		// Throttled and queued under the bare type name, the same way as getDeeplink.
		this.sendEventWithCallback("eventGetAttributionInfo", attributionCallback);
	}

	/**
	 * Disable data collection and network requests.
	 *
	 */
	public void optOut() {
		this.sessionInfo.optOut();
	}

	/**
	 * Enable data collection and network requests.
	 *
	 */
	public void optIn() {
		this.sessionInfo.optIn();
	}

	/**
	 * Update conversion value.
	 *
	 * @param conversionValue the conversion value
	 */
	public void updateConversionValue(int conversionValue) {
		// The value is not range-checked here; any int is keyed, queued or sent as given.
		Log.d("TenjinSDK", "update conversion value " + conversionValue);

		// Same key that queueConversion and ConversionTask build, so the throttle entry, the queue
		// entry and the removal after a successful send all line up.
		String eventKey = EventKeyBuilder.build("requestConversionUpdate", conversionValue);
		// isThrottled records the current time whenever it lets a key through; if the key is
		// inside its 1000 ms window, a copy already in the queue still lets the call proceed.
		if (!this.isThrottled(eventKey) || this.isQueued(eventKey)) {
			if (connected.get()) {
				new ConversionTask(conversionValue).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
			} else {
				// Stored until a successful connect flushes the queue; a value already queued is
				// not added twice.
				this.queueConversion(conversionValue);

				// Starts a connect only when none is running; a running one flushes this entry if
				// it succeeds.
				if (this.connectTask == null) {
					this.connect();
				}
			}
		}
	}

	/**
	 * Connect to the tracking server.
	 */
	public void connect() {
		this.connectWithDeeplink(null, null);
	}

	/**
	 * Connect to the tracking server with deeplinkURL.
	 * 
	 * @param deeplinkUrl the deeplink used to launch the app
	 * @param optAction set to optin or optout to change the opt-in state
	 */
	public void connectWithDeeplink(String deeplinkUrl, String optAction) {
		Log.d("TenjinSDK", "Connecting...");

		// Compared in lower case, so OptIn and OPTOUT also work; any other string leaves the opt
		// state unchanged.
		if (optAction != null) {
			if (optAction.toLowerCase().equals("optin")) {
				this.optIn();
			} else if (optAction.toLowerCase().equals("optout")) {
				this.optOut();
			}
		}

		// A null URL keeps any deeplink set by an earlier call.
		if (deeplinkUrl != null) {
			this.deeplink = deeplinkUrl;
		}

		// Only one ConnectTask runs at a time and the connect key has a 30000 ms window: a connect
		// at t=0 followed by one at t=20000 is dropped, one at t=31000 starts if the first has
		// finished. The opt and deeplink changes above stay in effect even when the connect is
		// dropped.
		if (!this.isThrottled("connect") && this.connectTask == null) {
			this.connectTask = new ConnectTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
		} else {
			Log.d("TenjinSDK", "Dropping duplicate connect call");
		}
	}

	/**
	 * Send event data to the tracking server.
	 * 
	 * @param eventName The name of your event.
	 */
	public void trackEvent(String eventName) {
		// TextUtils.isEmpty treats null and the empty string the same way.
		if (TextUtils.isEmpty(eventName)) {
			Log.d("TenjinSDK", "Tenjin WARNING: Your event was not sent because the eventName was not valid.");
		} else {
			// Key is built from the name alone, so every call with one name shares a throttle
			// window and a queue slot.
			String eventKey = EventKeyBuilder.build(eventName);

			// A key inside its 1000 ms window is still accepted when the same key is already
			// queued; otherwise the repeat is silently dropped.
			if (!this.isThrottled(eventKey) || this.isQueued(eventKey)) {
				if (!connected.get()) {
					// Both branches queue; only when no connect is running does this also start
					// one, whose success later replays the queue.
					if (this.connectTask != null) {
						this.queueEvent(eventName);
					} else {
						this.queueEvent(eventName);
						this.connect();
					}
				} else {
					new EventTask(eventName).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
				}
			}
		}
	}

	/**
	 * Send event with event value data to the tracking server.
	 * 
	 * @param eventName The name of your event.
	 * @param eventValue The value of your event.
	 */
	public void trackEventWithValue(String eventName, String eventValue) {
		// Both name and value must be non-empty; there is no fallback to a name-only event.
		if (TextUtils.isEmpty(eventName) || TextUtils.isEmpty(eventValue)) {
			Log.d("TenjinSDK", "Tenjin WARNING: Your event was not sent because the eventName or eventValue was not valid.");
		} else {
			String eventKey = EventKeyBuilder.build(eventName, eventValue);

			if (!this.isThrottled(eventKey) || this.isQueued(eventKey)) {
				if (!connected.get()) {
					if (this.connectTask != null) {
						this.queueEventValue(eventName, eventValue);
					} else {
						this.queueEventValue(eventName, eventValue);
						this.connect();
					}
				} else {
					new EventTask(eventName, eventValue).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
				}
			}
		}
	}

	/**
	 * Send event with event integer value to the tracking server.
	 *
	 * @param eventName The name of your event.
	 * @param eventValue The int value of your event.
	 */
	public void trackEventWithIntValue(String eventName, int eventValue) {
		if (TextUtils.isEmpty(eventName)) {
			Log.d("TenjinSDK", "Tenjin WARNING: Your event was not sent because the eventName or eventValue is not valid.");
		} else {
			// The int value is not checked, so 0 and negative values are accepted and sent.
			String eventKey = EventKeyBuilder.build(eventName, eventValue);

			if (!this.isThrottled(eventKey) || this.isQueued(eventKey)) {
				if (!connected.get()) {
					if (this.connectTask != null) {
						this.queueIntEvent(eventName, eventValue);
					} else {
						this.queueIntEvent(eventName, eventValue);
						this.connect();
					}
				} else {
					new EventTask(eventName, eventValue).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
				}
			}
		}
	}

	/**
	 * Send transaction information to the tracking server.
	 * 
	 * @param productId The product id of the transaction
	 * @param currencyCode The currency code of the transaction
	 * @param quantity The quantity of the product associated with the
	 *            transaction
	 * @param unitPrice The unit price of the product associated with the
	 *            transaction
	 */
	public void trackPurchase(String productId, String currencyCode, int quantity, double unitPrice) {
		// The currency must appear in ValidEvents.currencyCodes and quantity must be at least 1;
		// unitPrice is not checked, so 0 or a negative price passes.
		if (TextUtils.isEmpty(productId) || TextUtils.isEmpty(currencyCode) || !ValidEvents.currencyCodes.contains(currencyCode) || quantity <= 0) {
			Log.d("TenjinSDK", "Tenjin WARNING: Your purchase was not sent because you didn't have valid parameters.");
		} else {
			String eventKey = EventKeyBuilder.build(productId, currencyCode, quantity, unitPrice);

			// Unlike the event methods there is no queued-key bypass, so an identical purchase
			// within 1000 ms of the last one is dropped even while queued.
			if (!this.isThrottled(eventKey)) {
				if (!connected.get()) {
					if (this.connectTask != null) {
						this.queuePurchase(productId, currencyCode, quantity, unitPrice);
					} else {
						this.queuePurchase(productId, currencyCode, quantity, unitPrice);
						this.connect();
					}
				} else {
					new EventTask(productId, currencyCode, quantity, unitPrice).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
				}
			}
		}
	}

	/**
	 * Send transaction information + receipt to the tracking server.
	 * 
	 * @param productId The product id of the transaction
	 * @param currencyCode The currency code of the transaction
	 * @param quantity The quantity of the product associated with the
	 *            transaction
	 * @param unitPrice The unit price of the product associated with the
	 *            transaction
	 * @param receipt The purchase receipt
	 * @param signature The signature of the receipt
	 */
	public void trackPurchaseWithReceipt(String productId, String currencyCode, int quantity, double unitPrice, String receipt, String signature) {
		// URLEncoder throws NullPointerException for a null receipt or signature. Either failure
		// falls back to sending the purchase without receipt data.
		String encodedReceipt;
		String encodedSignature;

		try {
			// Encoded before validation and before the key is built, so the throttle key, the
			// queue entry and the request all carry the encoded receipt and signature.
			encodedReceipt= URLEncoder.encode(receipt, "UTF-8");
			encodedSignature = URLEncoder.encode(signature, "UTF-8");
		} catch (UnsupportedEncodingException | NullPointerException e) {
			e.printStackTrace();
			// The fallback goes through trackPurchase's own validation, so an invalid purchase is
			// rejected there as well.
			this.trackPurchase(productId, currencyCode, quantity, unitPrice);
			return;
		}

		if (TextUtils.isEmpty(productId) || TextUtils.isEmpty(currencyCode) || !ValidEvents.currencyCodes.contains(currencyCode) || quantity <= 0) {
			Log.d("TenjinSDK", "Tenjin WARNING: Your purchase was not sent because you didn't have valid parameters.");
		} else {
			// Receipt and signature are part of the key, so the same product and price with a
			// different receipt is treated as a separate purchase.
			String eventKey = EventKeyBuilder.build(productId, currencyCode, quantity, unitPrice, encodedReceipt, encodedSignature);

			if (!this.isThrottled(eventKey)) {
				if (!connected.get()) {
					if (this.connectTask != null) {
						this.queuePurchaseWithReceipt(productId, currencyCode, quantity, unitPrice, encodedReceipt, encodedSignature);
					} else {
						this.queuePurchaseWithReceipt(productId, currencyCode, quantity, unitPrice, encodedReceipt, encodedSignature);
						this.connect();
					}
				} else {
					new EventTask(productId, currencyCode, quantity, unitPrice, encodedReceipt, encodedSignature)
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
				}
			}
		}
	}

	/**
	 * Specifically tracks applovin impression-level user revenue data
	 * @param adData extracted from AppLovin's callback
	 */
	public void trackApplovinAdImpression(JSONObject adData) {
        // When the feature is off the impression is only logged and dropped; it is not queued for
        // a later retry.
        if (isIlrdEnabled()) {
            trackAdImpression(EventTask.APPLOVIN, adData);
        }
	}

	/**
	 * Specifically tracks ironSource mediation impression-level user revenue data.
	 * @param adData extracted from ironSource's callback
	 */
	public void trackIronSourceAdImpression(JSONObject adData) {
        if (isIlrdEnabled()) {
            trackAdImpression(EventTask.IRON_SOURCE, adData);
        }
	}

	/**
	 * Specifically tracks hyperbid mediation impression-level user revenue data.
	 * @param adData extracted from hyperbid's callback
	 */
	public void trackHyperBidAdImpression(JSONObject adData) {
        if (isIlrdEnabled()) {
            trackAdImpression(EventTask.HYPER_BID, adData);
        }
	}

	/**
	 * Specifically tracks Admob mediation impression-level user revenue data.
	 * @param adData extracted from Admob's callback
	 */
	public void trackAdMobAdImpression(JSONObject adData) {
        if (isIlrdEnabled()) {
            trackAdImpression(EventTask.ADMOB, adData);
        }
	}

	/**
	 * Specifically tracks TopOn mediation impression-level user revenue data.
	 * @param adData extracted from TopOn's callback
	 */
	public void trackTopOnAdImpression(JSONObject adData) {
        if (isIlrdEnabled()) {
            trackAdImpression(EventTask.TOP_ON, adData);
        }
	}

	/**
	 * Tracks any ad mediation impression-level user revenue data.
	 * @param networkName of another SDK
	 * @param adData extracted from another SDK's callback
	 */
	public void trackAdImpression(String networkName, JSONObject adData) {
		// Starts a send at once without checking the connected flag, the throttle or the feature
		// flag, and nothing is queued first. A null networkName throws from the EventTask
		// constructor's switch on this caller's thread.
		new EventTask(networkName, adData).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
	}

	/**
	 * Looks up whether a referral was detected and passes the found params
	 * to the callback.
	 * 
	 * @param deeplinkCallback Interface that will be called with the
	 *            information on how the user came to the app.
	 */
	public void getDeeplink(DeeplinkCallback deeplinkCallback) {
		// Throttled and queued under the bare type name; the callback runs on the main thread once
		// the lookup returns a response.
		this.sendEventWithCallback("eventGetDeeplink", deeplinkCallback);
	}

	/**
	 * Determines if this sdk can track {@link FeatureFlag#ILRD} or not.
	 */
	private boolean isIlrdEnabled() {
        if (!featureFlags.isEnabled(FeatureFlag.ILRD)) {
            Log.d("TenjinSDK", "Received ILRD data, but ILRD feature is not enabled");
            return false;
        }
        return true;
	}

	/**
	 * Class implementation
	 */

	private static List<EventProvider> createProviders(Context context) {
		// List order is the order addProviderParams calls the providers; startup later appends
		// device and install info after these two.
		List<EventProvider> providers = new CopyOnWriteArrayList<>();
		providers.add(new DeviceProvider(context));
		providers.add(new AppInfoProvider(new StorageHelper(context)));

		return providers;
	}

	private TrackingClient(Context context, String apiKey, String secret, Integer appSubversion) {
		this(createProviders(context), apiKey, secret, appSubversion);
		// Keeps the application context rather than the caller's, so the static instance does not
		// hold on to an activity or service.
		this.context = context.getApplicationContext();
	}

	private TrackingClient(List<EventProvider> providers, String apiKey, String secret, Integer appSubversion) {
		// Synchronized wrappers because pool threads and main-thread onPostExecute callbacks both
		// read and write these maps.
		this.lastSentTimes = Collections.synchronizedMap(new LinkedHashMap<String, Long>());
		this.pendingEvents = Collections.synchronizedMap(new LinkedHashMap<String, Object>());
		this.attributionParams = new HashMap<>();
		this.attributionInfo = new HashMap<>();
		this.apiKey = apiKey;
		this.secret = secret;
		this.appSubversion = appSubversion;
		this.startupLock = new Object();

		// Generated once per instance; since the instance is static, one id serves every request
		// until the process ends.
		this.sessionId = UUID.randomUUID().toString();
		this.featureFlags = new FeatureFlags();

		this.providers = providers;
		// Record when the SDK was created
		SdkUtils.startTime = new Date().getTime();
	}

	private void startSession() {
		StorageHelper storageHelper = new StorageHelper(context);

		// The listener is attached before start runs on the background thread, so no startup
		// result can arrive without it.
		startup = new StartupManager(context, storageHelper);
		startup.listener = new StartupManager.StartupListener() {
			@Override
			public void onStartupComplete(DeviceInfo deviceInfo, InstallInfo installInfo) {
				Log.d("TenjinStartup", "Startup completed");

				// Each piece is appended as it arrives; a null info adds nothing, and store is
				// updated only from install info.
				if (deviceInfo != null) {
					providers.add(deviceInfo);
				}
				if (installInfo != null) {
					providers.add(installInfo);
					store = installInfo.getStore();
				}
			}
		};

		SdkUtils.runInBackground(new Runnable() {
			@Override
			public void run() {
				// Holds startupLock for the whole startup run. ConnectTask takes the same lock, so
				// connect params are built only after startup has finished and added its
				// providers. A ConnectTask that took the lock first waits for it and is woken here.
				synchronized (startupLock) {
					startup.start();
					startupLock.notifyAll();

					// Lock will be released when all the steps of startup are complete.
					Log.d("TenjinSDK", "Releasing startup lock");
				}
			}
		});
	}

	private boolean isStartupReady() {
		// False before startSession has created the manager; ConnectTask checks this under
		// startupLock, the lookup tasks check it without the lock.
		if (startup == null) {
			return false;
		}

		return startup.getCompleted().get();
	}

	/**
	 * Encodes the deeplink once, whatever times it was encoded before.
	 *
	 * @param rawUrl the url passed by the SDK user
	 * @return the encoded version of rawUrl
	 */
	private String encodeDeeplink(String rawUrl) {
		String first_decode;
		String second_decode;
		String third_decode;

		// Decodes up to three times and encodes the first stable form once. Example: a%2520b
		// decodes to a%20b, then a b, then a b again; the third step is stable, so a b is encoded
		// to a+b. A string with nothing to decode equals its first decode and is encoded once. A
		// malformed percent escape makes URLDecoder throw IllegalArgumentException, which is not
		// caught here and reaches fillParams.
		try {
			first_decode = URLDecoder.decode(rawUrl, "UTF-8");
			second_decode = URLDecoder.decode(first_decode, "UTF-8");
			third_decode = URLDecoder.decode(second_decode, "UTF-8");

			if (rawUrl.equals(first_decode)) {
				return URLEncoder.encode(first_decode, "UTF-8");
			}
			else if (first_decode.equals(second_decode)) {
				return URLEncoder.encode(second_decode, "UTF-8");
			}
			else if (second_decode.equals(third_decode)) {
				return URLEncoder.encode(third_decode, "UTF-8");
			}
			else {
				// Still changing after three decodes: the raw string is encoded as given, on top
				// of its existing layers.
				return URLEncoder.encode(rawUrl, "UTF-8");
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// Reached only if UTF-8 is reported as unsupported; deeplink_url is then set to an empty
		// string.
		return "";
	}

	/**
	 * Build param map to send with request from the providers, the session
	 * and the deeplink.
	 * 
	 * @return params to be sent
	 */
	private Map<String, String> buildParams() {
		// Starts from an empty map; ConversionTask calls fillParams directly so its own param is
		// in the map before signing.
		return fillParams(new HashMap<String, String>());
	}

	/**
	 * Order matters: providers, session, subversion and deeplink params go in first, then
	 * sessionInfo.applyTo may return a different map, and the signature is computed last over that
	 * final map. Params that callers add after this returns are not covered by the signature.
	 */
	private Map<String, String> fillParams(Map<String, String> params) {
		try {
			addProviderParams(params);
			addSessionParams(params);
			addSubversionParam(params);
			addDeeplinkParam(params);
			params = sessionInfo.applyTo(params);
			addSignature(params);
		} catch (Exception e) {
			// Any exception stops the remaining steps and the partly filled map is returned; a
			// malformed deeplink escape, for example, leaves the request without the applyTo
			// changes and without a signature.
			e.printStackTrace();
		}

		return params;
	}

	private void addProviderParams(Map<String, String> params) {
		for (EventProvider provider : providers) {
			provider.addParams(params);
		}
	}

	private void addSessionParams(Map<String, String> params) {
		params.put("session_id", sessionId);
		// Request build time in ms, taken fresh for every request, replays included.
		params.put("sent_at", String.valueOf(new Date().getTime()));
	}

	private void addSubversionParam(Map<String, String> params) {
		// Both null and 0 mean no subversion param is sent.
		if (appSubversion != null && appSubversion != 0) {
			params.put("app_subversion", String.valueOf(appSubversion));
		}
	}

	private void addDeeplinkParam(Map<String, String> params) {
		// Encoded from the raw stored URL on every build, so repeated builds give the same value.
		if (deeplink != null) {
			params.put("deeplink_url", encodeDeeplink(deeplink));
		}
	}

	private void addSignature(Map<String, String> params) {
		// Signs the map as it stands after applyTo.
		if (secret != null) {
			String signature = SdkUtils.sign(params, secret);
			params.put("signature", signature);
		}
	}

	/**
	 * Private handler methods
	 */

	/**
	 * Handles the deeplink response from the server and sends the data to
	 * the deeplink callback on the main thread.
	 * 
	 * @param deeplinkCallback DeeplinkCallback to be called with the
	 *            information.
	 * @param response String JSON response body from the server.
	 * @param firstRun boolean, is this the first run of the app for the deeplink lookup.
	 */
	private void handleDeeplinkResponse(final DeeplinkCallback deeplinkCallback, String response, final boolean firstRun) {
		// The flag is static. It is set while a response is handed to its callback and cleared
		// once the callback has run.
		if (deeplinkInProgress.get()) return;

		deeplinkInProgress.set(true);

		// Every top-level key is copied as a string; getString coerces numbers and booleans to
		// their text form.
		Map<String, String> decodedParams = new HashMap<>();
		if (response != null) {
			try {
				JSONObject responseJSON = new JSONObject(response);

				// An empty object leaves attributionParams unchanged, so the callback sees the
				// previous lookup's params.
				if (responseJSON.length() > 0) {
					JSONArray keys = responseJSON.names();

					for (int i = 0; i < keys.length(); ++i) {
						String key = keys.getString(i);
						String value = responseJSON.getString(keys.getString(i));

						decodedParams.put(key, value);
					}

					this.attributionParams = decodedParams;
				}
			} catch (Exception e) {
				// A parse error part way through keeps the previous attributionParams; keys read
				// before the error are discarded with decodedParams.
				e.printStackTrace();
			}

			// Idea:
			//  - If there was no install referrer (installReferrerSent false) and there is attribution (ad_network != nil), then treat the user as a tapNinstall
			//  - else use the install referrer and pass that to the user (installReferrerSent == true)

			SharedPreferences settings = this.context.getSharedPreferences("tenjinInstallPreferences", Context.MODE_PRIVATE);
			// Starts from the stored flag that ConnectTask sets after a successful connect that
			// carried a referrer param.
			this.installReferrerSent = settings.getBoolean("tenjinInstallReferrerSent", false);

			// The response overrides the stored flag when it names a network: ad_network organic
			// gives false, any other network name gives true, and a missing ad_network keeps the
			// stored value.
			if (decodedParams.get("ad_network") != null) {
				this.installReferrerSent = !Objects.equals(decodedParams.get("ad_network"), "organic");
			}
		}

		// The callback reads installReferrerSent and attributionParams when it runs on the main
		// thread, not when it is posted; the in-progress flag is cleared only after onSuccess
		// returns.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				deeplinkCallback.onSuccess(installReferrerSent, firstRun, attributionParams);
				deeplinkInProgress.set(false);
			}
		});
	}

	private void handleAttributionResponse(final AttributionCallback attributionCallback, String response) {
		// Only four keys are kept; optString with a null fallback stores null for an absent key,
		// so a non-empty response always yields a map holding all four keys.
		Map<String, String> decodedParams = new HashMap<>();
		if (response != null) {
			try {
				JSONObject responseJSON = new JSONObject(response);

				if (responseJSON.length() > 0) {
					decodedParams.put("ad_network", responseJSON.optString("ad_network", null));
					decodedParams.put("campaign_name", responseJSON.optString("campaign_name", null));
					decodedParams.put("campaign_id", responseJSON.optString("campaign_id", null));
					decodedParams.put("advertising_id", responseJSON.optString("advertising_id", null));

					this.attributionInfo = decodedParams;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// The callback receives attributionInfo as it is when it runs; after an empty or failed
		// response that is the previous map, initially empty.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				attributionCallback.onSuccess(attributionInfo);
			}
		});
	}

	/**
	 * Private event request methods
	 */

	/**
	 * Runs the request of the given event type now, or queues it until
	 * connected.
	 * 
	 * @param eventType the event type of the request
	 * @param callback the callback to receive the result
	 */
	private void sendEventWithCallback(String eventType, EventCallback callback) {
		// Throttled on the type name itself, so a second lookup of the same type within 1000 ms is
		// dropped and its callback is never called.
		if (!this.isThrottled(eventType)) {
			if (!connected.get()) {
				// Queued under the type name; while one is waiting, queueCallbackEvent discards a
				// later callback of the same type, so only the first is called.
				this.queueCallbackEvent(eventType, callback);
				
				if (this.connectTask == null) {
					this.connect();
				}
			} else {
				this.dispatchEventWithCallback(eventType, callback);
			}
		}
	}

	/**
	 * The cast relies on the type string matching the callback class; getDeeplink and
	 * getAttributionInfo each pass their own pair.
	 */
	private void dispatchEventWithCallback(String eventType, EventCallback callback) {
		switch (eventType) {
			case ("eventGetDeeplink"):
				new DeeplinkTask((DeeplinkCallback) callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new DeeplinkCallback[] {});
				break;
			case ("eventGetAttributionInfo"):
				new AttributionTask((AttributionCallback) callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new AttributionCallback[] {});
				break;
			default:
				// Any other type string throws on the caller's thread before any task starts.
				throw new IllegalStateException("Unexpected event name in executing request with callback: " + eventType);
		}
	}

	/**
	 * Removes the queued request when the response has params, otherwise
	 * queues the request again.
	 * 
	 * @param response the response body
	 * @param eventType the event type of the request
	 */
	private void handleCallbackEventResult(String response, String eventType, EventCallback callback) {
		// Runs on the main thread after a lookup; a missing, empty or unparseable response
		// requeues the callback, which is retried only when a later connect succeeds and flushes
		// the queue.
		if (this.hasResponseParams(response)) {
			this.removeQueuedEvent(eventType);
		} else {
			this.queueCallbackEvent(eventType, callback);
		}
	}

	private boolean hasResponseParams(String response) {
		// Examples: null or empty gives false, {} gives false, a JSON array fails to parse and
		// gives false, and {"a":1} gives true.
		if (TextUtils.isEmpty(response)) {
			return false;
		}

		boolean hasParams = false;
		try {
			JSONObject responseJSON = new JSONObject(response);
			hasParams = responseJSON.length() > 0;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return hasParams;
	}

	/**
	 * Delayed event queuing
	 */

	private boolean queueEvent(String eventName) {
		// The monitor makes containsKey and put one step against other threads; a duplicate
		// returns false and the first queued entry wins. The queue methods below follow the same
		// pattern with their own keys.
		synchronized (this.pendingEvents) {
			String key = EventKeyBuilder.build(eventName);

			if (this.pendingEvents.containsKey(key)) {
				return false;
			} else {
				PendingEvent pendingEvent = new PendingEvent(eventName);

				this.pendingEvents.put(key, pendingEvent);
			}
		}

		return true;
	}

	private boolean queueEventValue(String eventName, String eventValue) {
		synchronized (this.pendingEvents) {
			String key = EventKeyBuilder.build(eventName, eventValue);

			if (this.pendingEvents.containsKey(key)) {
				return false;
			} else {
				PendingEvent pendingEvent = new PendingEvent(eventName, eventValue);

				this.pendingEvents.put(key, pendingEvent);
			}
		}

		return true;
	}

	private boolean queueIntEvent(String eventName, int eventValue) {
		synchronized (this.pendingEvents) {
			String key = EventKeyBuilder.build(eventName, eventValue);

			if (this.pendingEvents.containsKey(key)) {
				return false;
			} else {
				PendingEvent pendingEvent = new PendingEvent(eventName, eventValue);

				this.pendingEvents.put(key, pendingEvent);
			}
		}

		return true;
	}

	private boolean queueConversion(int conversionValue) {
		synchronized (this.pendingEvents) {
			// Built with the same type name and value as updateConversionValue, so the queued
			// entry matches the key that method checks with isQueued.
			String key = EventKeyBuilder.build("requestConversionUpdate", conversionValue);

			if (this.pendingEvents.containsKey(key)) {
				return false;
			} else {
				PendingEvent pendingEvent = new PendingEvent(key, "requestConversionUpdate", conversionValue);

				this.pendingEvents.put(key, pendingEvent);
			}
		}

		return true;
	}

	private boolean queuePurchase(String productId, String currencyCode, int quantity, double unitPrice) {
		synchronized (this.pendingEvents) {
			String key = EventKeyBuilder.build(productId, currencyCode, quantity, unitPrice);

			if (this.pendingEvents.containsKey(key)) {
				return false;
			} else {
				PendingEvent pendingEvent = new PendingEvent(productId, currencyCode, quantity, unitPrice);

				this.pendingEvents.put(key, pendingEvent);
			}
		}

		return true;
	}

	private boolean queuePurchaseWithReceipt(String productId, String currencyCode, int quantity, double unitPrice, String receipt, String signature) {
		synchronized (this.pendingEvents) {
			String key = EventKeyBuilder.build(productId, currencyCode, quantity, unitPrice, receipt, signature);

			if (this.pendingEvents.containsKey(key)) {
				return false;
			} else {
				PendingEvent pendingEvent = new PendingEvent(productId, currencyCode, quantity, unitPrice, receipt, signature);

				this.pendingEvents.put(key, pendingEvent);
			}
		}

		return true;
	}

	/**
	 * Keyed by the bare type name, which is also the key removeQueuedEvent and the throttle use
	 * for these lookups.
	 */
	private boolean queueCallbackEvent(String eventName, EventCallback callback) {
		synchronized (this.pendingEvents) {
			if (this.pendingEvents.containsKey(eventName)) {
				return false;
			} else {
				PendingEvent pendingEvent = new PendingEvent(eventName, callback);

				this.pendingEvents.put(eventName, pendingEvent);
			}
		}

		return true;
	}

	private boolean requeueEvent(EventTask eventTask) {
		// Requeue event tasks without callback

		switch (eventTask.eventType) {
			case ("eventName"):
				return this.queueEvent(eventTask.eventName);
			case ("eventNameValue"):
				return this.queueEventValue(eventTask.eventName, eventTask.eventValue);
			case ("eventNameIntValue"):
				return this.queueIntEvent(eventTask.eventName, eventTask.intValue);
			case ("eventNameTransaction"):
				return this.queuePurchase(eventTask.productId, eventTask.currency, eventTask.quantity, eventTask.price);
			case ("eventNameTransactionData"):
				return this.queuePurchaseWithReceipt(eventTask.productId, eventTask.currency, eventTask.quantity,
						eventTask.price, eventTask.receipt, eventTask.signature);
		}

		// Types with no case, the ad impression types among them, are not requeued and return
		// false.
		return false;
	}

	private boolean removeQueuedEvent(String eventKey) {
		// A missing key is a no-op that returns false.
		if (this.pendingEvents.containsKey(eventKey)) {
			this.pendingEvents.remove(eventKey);
			return true;
		}

		return false;
	}

	private boolean isQueued(String eventKey) {
		return this.pendingEvents.containsKey(eventKey);
	}

	/**
	 * Repeat prevention
	 */

	private boolean isThrottled(String eventKey) {
		// Passing has a side effect: the key's time is set to now, opening a new window. Example
		// with eventTimeout 1000: a key passed at t=10000; a call at t=10500 gives 500 < 1000 and
		// is throttled, one at t=11200 gives 1200 and passes, moving the stored time to 11200. A
		// key never seen passes at once.
		if (this.lastSentTimes.containsKey(eventKey)) {
			long lastTimestamp = this.lastSentTimes.get(eventKey);
			long thresholdTime = eventKey.equals("connect") ? this.connectTimeout : this.eventTimeout;
			long currentTime = (new Date()).getTime();

			if (currentTime - lastTimestamp < thresholdTime) {
				return true;
			}

			this.markSent(eventKey);
		} else {
			this.markSent(eventKey);
		}

		return false;
	}

	private boolean markSent(String eventKey) {
		long now = (new Date()).getTime();
		this.lastSentTimes.put(eventKey, now);
		return true;
	}

	private boolean unmarkSent(String eventKey) {
		// Clearing the time lets the next call with this key pass isThrottled immediately; used
		// after a successful send and before each replay.
		if (this.lastSentTimes.containsKey(eventKey)) {
			this.lastSentTimes.remove(eventKey);
			return true;
		}

		return false;
	}

	/**
	 * Send Event Tasks
	 */

	private class ConnectTask extends AsyncTask {
		/**
		 * Kept from the background send so handleConnectResult on the main thread can check
		 * whether a referrer param was sent.
		 */
		private Map<String, String> connectParams;

		@Override
		protected Object doInBackground(Object[] args) {
			return sendConnect((Void[]) args);
		}

		@Override
		protected void onPostExecute(Object result) {
			handleConnectResult((Boolean) result);
		}

		protected Boolean sendConnect(Void... args) {
			Log.d("TenjinSDK", "Starting connect task");

			try {
				// Header value is the word Basic followed by the URL-safe, unwrapped Base64 of the
				// raw key bytes, with no user and password pair.
				String apiKeyBasic = "Basic " + Base64.encodeToString(apiKey.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
				Map<String, String> additionalHeaders = new HashMap<String, String>();
				additionalHeaders.put("Authorization", apiKeyBasic);

				Log.d("TenjinSDK", "Ready to connect - lock available? " + isStartupReady());
				// Blocks until the startup thread releases the lock, so this request includes the
				// startup providers. Where this thread took the lock first, it waits for startup,
				// as the deeplink lookup does, at most 5000 ms.
				synchronized (startupLock) {
					if (!isStartupReady()) {
						startupLock.wait(5000);
					}
					Log.d("TenjinSDK", "Acquired startup lock, sending connect.");

					// If the wait timed out before startup finished, the params are built without
					// the providers startup would have added.
					connectParams = buildParams();

					return new HttpClient().post("https://track.tenjin.com/v0/event", connectParams, additionalHeaders);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Any exception, an interrupted wait included, counts as a failed connect, so
			// connected stays false.
			return false;
		}

		protected void handleConnectResult(Boolean result) {
			// The referrer flag is stored only after a successful connect whose params included a
			// referrer key, and only once per install.
			if (result && connectParams != null && connectParams.containsKey("referrer")) {
				// Confirm install referrer
				SharedPreferences settings = context.getSharedPreferences("tenjinInstallPreferences", Context.MODE_PRIVATE);
				boolean installReferrerSent = settings.getBoolean("tenjinInstallReferrerSent", false);
				if (!installReferrerSent) {
					Log.d("TenjinSDK", "Confirmed referral sent");
					settings.edit().putBoolean("tenjinInstallReferrerSent", true).apply();
				}
			}

			synchronized (connected) {
				// A failed connect writes false, so later tracking calls keep queuing and start a
				// new connect once the 30000 ms window allows.
				connected.set(result);
			}

			// Cleared on both outcomes so the next tracking call or connect can start a new task.
			connectTask = null;

			if (result) {
				// Only a success replays the queue; after a failure the entries stay queued for a
				// later successful connect.
				flushQueuedEvents();
			}
		}
	}

	private class EventTask extends AsyncTask {
		/**
		 * Default endpoint for plain and valued events; the purchase and impression constructors
		 * replace it.
		 */
		private String endpointUrl = "https://track.tenjin.com/v0/event";

		private String eventName;
		private String eventType;
		/**
		 * Same key the public method throttled and queued under, so a successful send removes
		 * exactly that queue entry and throttle time.
		 */
		private String eventKey;
		private int intValue = 0;
		private String eventValue;
		private String productId;
		private String currency;
		private String signature;
		private String receipt;
		private int quantity;
		private double price;
		private JSONObject adData;
		private String networkName;
		/**
		 * Network names the named impression methods pass; any other name takes the generic
		 * endpoint and uses its own name as the param prefix.
		 */
		private static final String APPLOVIN = "applovin";
		private static final String IRON_SOURCE = "ironsource";
		private static final String HYPER_BID = "hyperbid";
		private static final String ADMOB = "admob";
		private static final String TOP_ON = "topon";

		@Override
		protected Object doInBackground(Object[] args) {
			return sendEvent((Void[]) args);
		}

		@Override
		protected void onPostExecute(Object result) {
			handleSendResult((Boolean) result);
		}

		private EventTask(String eventName) {
			this.eventType = "eventName";
			this.eventKey = EventKeyBuilder.build(eventName);

			this.eventName = eventName;
		}

		private EventTask(String eventName, int intValue) {
			this.eventType = "eventNameIntValue";
			this.eventKey = EventKeyBuilder.build(eventName, intValue);

			this.eventName = eventName;
			this.intValue = intValue;
		}

		private EventTask(String eventName, String eventValue) {
			this.eventType = "eventNameValue";
			this.eventKey = EventKeyBuilder.build(eventName, eventValue);

			this.eventName = eventName;
			this.eventValue = eventValue;
		}

		private EventTask(String productId, String currencyCode, int quantity, double unitPrice) {
			this.eventType = "eventNameTransaction";
			this.eventKey = EventKeyBuilder.build(productId, currencyCode, quantity, unitPrice);
			this.endpointUrl = "https://track.tenjin.com/v0/purchase";
			this.productId = productId;
			this.currency = currencyCode;
			this.quantity = quantity;
			this.price = unitPrice;
		}

		private EventTask(String productId, String currencyCode, int quantity, double unitPrice, String receipt, String signature) {
			this.eventType = "eventNameTransactionData";
			this.eventKey = EventKeyBuilder.build(productId, currencyCode, quantity, unitPrice, receipt, signature);
			this.endpointUrl = "https://track.tenjin.com/v0/purchase";
			this.productId = productId;
			this.currency = currencyCode;
			this.quantity = quantity;
			this.price = unitPrice;
			this.receipt = receipt;
			this.signature = signature;
		}

		private EventTask(String networkName, JSONObject adData) {
			// A null name throws NullPointerException from this string switch; the eventType
			// strings set here match the cases in flushQueuedEvents.
			switch (networkName) {
				case APPLOVIN:
					this.eventType = "eventAdImpressionDataAppLovin";
					this.endpointUrl = "https://track.tenjin.com/v0/ad_impressions/max";
					break;
				case IRON_SOURCE:
					this.eventType = "eventAdImpressionDataIronSource";
					this.endpointUrl = "https://track.tenjin.com/v0/ad_impressions/ironsource";
					break;
				case HYPER_BID:
					this.eventType = "eventAdImpressionDataHyperBid";
					this.endpointUrl = "https://track.tenjin.com/v0/ad_impressions/hyperbid";
					break;
				case ADMOB:
					this.eventType = "eventAdImpressionDataAdMob";
					this.endpointUrl = "https://track.tenjin.com/v0/ad_impressions/admob";
					break;
				case TOP_ON:
					this.eventType = "eventAdImpressionDataTopOn";
					this.endpointUrl = "https://track.tenjin.com/v0/ad_impressions/topon";
					break;
				default:
					this.eventType = "eventAdImpressionData";
					this.endpointUrl = "https://track.tenjin.com/v0/ad_impression";
					break;
			}
			this.networkName = networkName;
			// The session id is part of the key, so identical ad data gets the same key for the
			// whole life of the instance.
			this.eventKey = EventKeyBuilder.build(networkName, adData, sessionId);
			this.adData = adData;
		}

		protected Boolean sendEvent(Void... args) {
			// Purchase and impression tasks have no eventName, so their event param is an empty
			// string.
			String eventName = this.eventName == null ? "" : this.eventName;

			Map<String, String> requestParams;
			try {
				requestParams = buildParams();
				requestParams.put("event", eventName);

				// An int-value event sends its value, 0 included.
				if (eventType.equals("eventNameIntValue")) {
					requestParams.put("value", Integer.toString(intValue));
				}

				// No constructor sets both an int and a string value, so at most one of these two
				// writes happens.
				if (eventValue != null) {
					requestParams.put("value", eventValue);
				}

				// Chosen by endpoint, so both purchase constructors take this branch; the receipt
				// signature here replaces any signature param addSignature has set.
				if (endpointUrl.equals("https://track.tenjin.com/v0/purchase")) {
					requestParams.put("currency", this.currency);
					requestParams.put("product_id", this.productId);
					requestParams.put("quantity", String.valueOf(this.quantity));
					requestParams.put("price", String.valueOf(this.price));

					if (signature != null) {
						requestParams.put("signature", signature);
					}

					if (receipt != null) {
						requestParams.put("receipt", receipt);
					}
				}
				// Only impression tasks set networkName and adData, so only they reach this block.
				if (!TextUtils.isEmpty(this.networkName) && this.adData != null) {
					String paramPrefix;
					String revenueNameKey = "revenue";

					// Picks the param prefix and the revenue field to read: the ADMOB branch reads
					// value_micros, the APPLOVIN branch uses prefix max and reads revenue,
					// IRON_SOURCE reads revenue, and the others read publisher_revenue.
					switch (this.networkName) {
						case ADMOB:
							paramPrefix = ADMOB;
							revenueNameKey = "value_micros";
							break;
						case APPLOVIN:
							paramPrefix = "max";
							break;
						case IRON_SOURCE:
							paramPrefix = IRON_SOURCE;
							break;
						case HYPER_BID:
							paramPrefix = HYPER_BID;
							revenueNameKey = "publisher_revenue";
							break;
						case TOP_ON:
							paramPrefix = TOP_ON;
							revenueNameKey = "publisher_revenue";
							break;
						default:
							paramPrefix = this.networkName;
							revenueNameKey = "publisher_revenue";
							break;
					}

					requestParams.put("ad_revenue_mediation", this.networkName);

					try {
						double revenueDecimal;
						double revenueMicro;
						// Both units are sent whichever unit the data holds. Example: value_micros
						// 1500000 gives decimal 1.5; a revenue of 0.0025 from another network
						// gives micro 2500.
						if (ADMOB.equals(this.networkName)) {
							revenueMicro = this.adData.getDouble(revenueNameKey);
							revenueDecimal = revenueMicro / 1_000_000;
						} else {
							revenueDecimal = this.adData.getDouble(revenueNameKey);
							revenueMicro = revenueDecimal * 1_000_000;
						}

						// Locale.ENGLISH fixes the dot as decimal separator and the pattern has no
						// grouping, so 2500.0 formats as 2500 and 0.0025 as 0.0025, without
						// exponent notation.
						NumberFormat formatter = DecimalFormat.getInstance(Locale.ENGLISH);
						((DecimalFormat) formatter).applyPattern(
								"################################################.###########################################");
						String revenueDecimalAsString = formatter.format(revenueDecimal);
						if (revenueDecimalAsString != null) {
							requestParams.put(paramPrefix + "[publisher_revenue_decimal]", revenueDecimalAsString);
						}
						String revenueMicroAsString = formatter.format(revenueMicro);
						if (revenueMicroAsString != null) {
							requestParams.put(paramPrefix + "[publisher_revenue_micro]", revenueMicroAsString);
						}
					} catch (Exception e) {
						// A missing or non-numeric revenue field skips both revenue params, but
						// the raw ad data below is still copied.
						e.printStackTrace();
					}

					// Every top-level key becomes prefix[key], so the raw revenue field is also
					// sent next to the two derived values.
					Iterator<String> adDataKeysIterator = this.adData.keys();
					while (adDataKeysIterator.hasNext()) {
						String adDataKey = adDataKeysIterator.next();
						requestParams.put(paramPrefix + "[" + adDataKey + "]",  this.adData.getString(adDataKey));
					}
				}

				String apiKeyBasic = "Basic " + Base64.encodeToString(apiKey.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
				Map<String, String> additionalHeaders = new HashMap<>();
				additionalHeaders.put("Authorization", apiKeyBasic);

				return new HttpClient().post(this.endpointUrl, requestParams, additionalHeaders);
			} catch (Exception ignored) {}

			// Reached when anything above throws, a getString failure in the key copy included;
			// the exception is discarded and the send counts as failed.
			return false;
		}

		protected void handleSendResult(Boolean result) {
			// Success clears both the queue entry and the throttle time for this key; failure
			// requeues through requeueEvent, to be replayed only when a later connect succeeds.
			if (result) {
				removeQueuedEvent(eventKey);
				unmarkSent(eventKey);
			} else {
				requeueEvent(this);
			}
		}
	}

	/**
	 * Deeplink Request
	 */

	@SuppressWarnings("unchecked")
	private class DeeplinkTask extends AsyncTask {
		private final DeeplinkCallback callback;

		@Override
		protected Object doInBackground(Object[] args) {
			return fetchDeeplink((DeeplinkCallback[]) args);
		}

		@Override
		protected void onPostExecute(Object result) {
			handleDeeplinkResult((String) result);
		}

		public DeeplinkTask(DeeplinkCallback deeplinkCallback) {
			this.callback = deeplinkCallback;
		}

		protected String fetchDeeplink(DeeplinkCallback... args) {
			SharedPreferences settings = context.getSharedPreferences("tenjinInstallPreferences", Context.MODE_PRIVATE);
			// The first-launch preference defaults to true and is written false as soon as a
			// lookup goes ahead, so only the first lookup per install reports firstRun as true;
			// commit writes synchronously on this pool thread.
			boolean firstRun = settings.getBoolean("tenjinFirstLaunchKey", true);

			// When startup is not ready, the lookup waits a fixed 5000 ms and then sends whether
			// or not startup has finished.
			if (isStartupReady()) {
				if (firstRun) {
					settings.edit().putBoolean("tenjinFirstLaunchKey", false).commit();
				}

				Map<String, String> requestParams = buildParams();

				requestParams.put("api_key", apiKey);
				HttpClient client = new HttpClient();
				String response = client.fetch("https://track.tenjin.com/v0/user", requestParams);

				// A null response skips the callback; the null result then requeues the lookup in
				// handleCallbackEventResult.
				if (response != null) {
					handleDeeplinkResponse(this.callback, response, firstRun);
				}

				return response;
			} else {
				pendingDeeplinkRequest = this.callback;

				try {
					Thread.sleep(5000);

					if (firstRun) {
						settings.edit().putBoolean("tenjinFirstLaunchKey", false).commit();
					}

					Map<String, String> requestParams = buildParams();

					requestParams.put("api_key", apiKey);
					HttpClient client = new HttpClient();
					String response = client.fetch("https://track.tenjin.com/v0/user", requestParams);

					if (response != null) {
						handleDeeplinkResponse(this.callback, response, firstRun);
					}

					return response;
				} catch (final InterruptedException e) {
					// An interrupted sleep returns null, which requeues the lookup without calling
					// the callback.
					e.printStackTrace();
					return null;
				}
			}
		}

		protected void handleDeeplinkResult(String result) {
			handleCallbackEventResult(result, "eventGetDeeplink", this.callback);
		}
	}

	@SuppressWarnings("unchecked")
	private class AttributionTask extends AsyncTask {
		private final AttributionCallback callback;

		@Override
		protected Object doInBackground(Object[] args) {
			return fetchAttribution((AttributionCallback[]) args);
		}

		@Override
		protected void onPostExecute(Object result) {
			handleAttributionResult((String) result);
		}

		public AttributionTask(AttributionCallback attributionCallback) {
			this.callback = attributionCallback;
		}

		protected String fetchAttribution(AttributionCallback... args) {
			// Same flow and endpoint as the deeplink lookup, without the first-launch preference.
			if (isStartupReady()) {
				Map<String, String> requestParams = buildParams();

				requestParams.put("api_key", apiKey);
				HttpClient client = new HttpClient();
				String response = client.fetch("https://track.tenjin.com/v0/user", requestParams);

				if (response != null) {
					handleAttributionResponse(this.callback, response);
				}

				return response;
			} else {
				pendingAttributionRequest = this.callback;
				try {
					Thread.sleep(5000);
					Map<String, String> requestParams = buildParams();

					requestParams.put("api_key", apiKey);
					HttpClient client = new HttpClient();
					String response = client.fetch("https://track.tenjin.com/v0/user", requestParams);

					if (response != null) {
						handleAttributionResponse(this.callback, response);
					}

					return response;
				} catch (final InterruptedException e) {
					e.printStackTrace();
					return null;
				}
			}
		}

		protected void handleAttributionResult(String result) {
			handleCallbackEventResult(result, "eventGetAttributionInfo", this.callback);
		}
	}

	/**
	 * Conversion Updates
	 */

	private class ConversionTask extends AsyncTask {
		private Map<String, String> conversionParams;
		private String conversionKey;
		private Integer conversionValue;

		@Override
		protected Object doInBackground(Object[] args) {
			return sendConversion((Void[]) args);
		}

		@Override
		protected void onPostExecute(Object result) {
			handleConversionResult((Boolean) result);
		}

		private ConversionTask(Integer conversionValue) {
			this.conversionValue = conversionValue;
			// Same key as updateConversionValue and queueConversion, so a successful send removes
			// the matching queue entry.
			this.conversionKey = EventKeyBuilder.build("requestConversionUpdate", conversionValue);
		}

		protected Boolean sendConversion(Void... args) {
			Log.d("TenjinSDK", "Starting conversion task");

			try {
				String apiKeyBasic = "Basic " + Base64.encodeToString(apiKey.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
				Map<String, String> additionalHeaders = new HashMap<String, String>();
				additionalHeaders.put("Authorization", apiKeyBasic);

				// The value goes into the map before fillParams adds the common params, so unlike
				// event params it is covered by the signature.
				Map<String, String> params = new HashMap<>();
				params.put("conversion_value", this.conversionValue.toString());
				conversionParams = fillParams(params);

				return new HttpClient().post("https://track.tenjin.com/v0/conversion-values", conversionParams, additionalHeaders);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return false;
		}

		protected void handleConversionResult(Boolean result) {
			// Success removes the queue entry but keeps the throttle time, so the same value
			// within 1000 ms is dropped unless still queued; failure requeues it.
			if (result) {
				removeQueuedEvent(conversionKey);
			} else {
				queueConversion(conversionValue);
			}
		}
	}

	// Flush queued events
	private void flushQueuedEvents() {
		// Runs on the main thread after connected is already true, so each replayed call starts a
		// send task instead of queuing. The monitor is held for the whole loop; a failed replay
		// requeues from its task's result, which arrives after clear() and is therefore kept.
		synchronized (pendingEvents) {
			for (Map.Entry<String, Object> entry : pendingEvents.entrySet()) {
				// Values are cast to PendingEvent and dispatched on the type string stored with
				// each entry.
				PendingEvent pendingEvent = (PendingEvent) entry.getValue();

				switch (pendingEvent.getType()) {
					case "eventName":
						// Clearing the time first keeps the replay from being dropped by
						// isThrottled when the original call was less than 1000 ms ago.
						unmarkSent(EventKeyBuilder.build(pendingEvent.getEventName()));
						this.trackEvent(pendingEvent.getEventName());
						break;
					case "eventNameValue":
						unmarkSent(EventKeyBuilder.build(pendingEvent.getEventName(), pendingEvent.getEventValue()));
						this.trackEventWithValue(pendingEvent.getEventName(), pendingEvent.getEventValue());
						break;
					case "eventNameIntValue":
						unmarkSent(EventKeyBuilder.build(pendingEvent.getEventName(), pendingEvent.getIntValue()));
						this.trackEventWithIntValue(pendingEvent.getEventName(), pendingEvent.getIntValue());
						break;
					case "eventNameTransaction":
						unmarkSent(EventKeyBuilder.build(pendingEvent.getProductId(), pendingEvent.getCurrency(), pendingEvent.getQuantity(), pendingEvent.getPrice()));
						this.trackPurchase(pendingEvent.getProductId(), pendingEvent.getCurrency(), pendingEvent.getQuantity(), pendingEvent.getPrice());
						break;
					case "eventNameTransactionData":
						unmarkSent(EventKeyBuilder.build(pendingEvent.getProductId(), pendingEvent.getCurrency(), pendingEvent.getQuantity(), pendingEvent.getPrice(), pendingEvent.getReceipt(), pendingEvent.getSignature()));
						// The queue holds the receipt and signature encoded, and the replay encodes them
						// again, so they are decoded first.
						try {
							this.trackPurchaseWithReceipt(pendingEvent.getProductId(), pendingEvent.getCurrency(), pendingEvent.getQuantity(), pendingEvent.getPrice(),
									URLDecoder.decode(pendingEvent.getReceipt(), "UTF-8"), URLDecoder.decode(pendingEvent.getSignature(), "UTF-8"));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						break;
					case "eventGetDeeplink":
						// Lookups are throttled under the bare type name, so that name is what is
						// cleared here.
						unmarkSent("eventGetDeeplink");
						this.getDeeplink(pendingEvent.getDeeplinkCallback());
						break;
					case "eventGetAttributionInfo":
						unmarkSent("eventGetAttributionInfo");
						this.getAttributionInfo(pendingEvent.getAttributionCallback());
						break;
					case "eventAdImpressionDataAppLovin":
						unmarkSent(EventKeyBuilder.build(pendingEvent.getNetworkName(), pendingEvent.getAdData(), sessionId));
						this.trackApplovinAdImpression(pendingEvent.getAdData());
						break;
					case "eventAdImpressionDataIronSource":
						unmarkSent(EventKeyBuilder.build(pendingEvent.getNetworkName(), pendingEvent.getAdData(), sessionId));
						this.trackIronSourceAdImpression(pendingEvent.getAdData());
						break;
					case "eventAdImpressionDataHyperBid":
						unmarkSent(EventKeyBuilder.build(pendingEvent.getNetworkName(), pendingEvent.getAdData(), sessionId));
						this.trackHyperBidAdImpression(pendingEvent.getAdData());
						break;
					case "eventAdImpressionDataAdMob":
						unmarkSent(EventKeyBuilder.build(pendingEvent.getNetworkName(), pendingEvent.getAdData(), sessionId));
						this.trackAdMobAdImpression(pendingEvent.getAdData());
						break;
					case "eventAdImpressionDataTopOn":
						unmarkSent(EventKeyBuilder.build(pendingEvent.getNetworkName(), pendingEvent.getAdData(), sessionId));
						this.trackTopOnAdImpression(pendingEvent.getAdData());
						break;
					case "eventAdImpressionData":
						if (pendingEvent.getNetworkName() != null) {
							unmarkSent(EventKeyBuilder.build(pendingEvent.getNetworkName(), pendingEvent.getAdData(), sessionId));
							this.trackAdImpression(pendingEvent.getNetworkName(), pendingEvent.getAdData());
						}
						break;
					case "requestConversionUpdate":
						unmarkSent(EventKeyBuilder.build(pendingEvent.getEventName()));
						this.updateConversionValue(pendingEvent.getIntValue());
						break;
				}
			}

			// Removes every replayed entry at once, after the loop, so the loop never sees the map
			// shrink under it.
			pendingEvents.clear();
		}
	}
}

/*
 * Holds one deferred SDK call as a type string plus the fields that call needs. Each constructor
 * sets the type and only its own fields, leaving the rest null or zero. Whatever replays the queue
 * reads getType to pick the call, then the matching getters, so the type strings here must stay in
 * step with that reader.
 */
package com.welviza.sdk.events;

import com.welviza.sdk.AttributionCallback;
import com.welviza.sdk.DeeplinkCallback;
import com.welviza.sdk.EventCallback;

import org.json.JSONObject;

/**
 * A request queued until the next successful connect. Its type tells which call replays it.
 */
public class PendingEvent {
	private final String type;
	private String eventName;
	private String eventValue;
	private int intValue;
	private String productId;
	private String currency;
	private int quantity;
	private double price;
	private String receipt;
	private String signature;
	private EventCallback callback;

	public PendingEvent(String eventName) {
		this.type = "eventName";
		this.eventName = eventName;
	}

	public PendingEvent(String eventName, String eventValue) {
		this.type = "eventNameValue";
		this.eventName = eventName;
		this.eventValue = eventValue;
	}

	public PendingEvent(String eventName, int intValue) {
		// Delegates to the type-taking constructor with eventNameIntValue; that public constructor
		// also lets a caller store an int under another type.
		this(eventName, "eventNameIntValue", intValue);
	}

	public PendingEvent(String eventName, String type, int intValue) {
		this.type = type;
		this.eventName = eventName;
		this.intValue = intValue;
	}

	public PendingEvent(String productId, String currency, int quantity, double price) {
		this("eventNameTransaction", productId, currency, quantity, price);
	}

	/**
	 * Same as the plain purchase, but typed eventNameTransactionData, with receipt and signature
	 * added.
	 */
	public PendingEvent(String productId, String currency, int quantity, double price, String receipt, String signature) {
		this("eventNameTransactionData", productId, currency, quantity, price);
		this.receipt = receipt;
		this.signature = signature;
	}

	/**
	 * Shared by both purchase constructors; eventName stays null for purchases.
	 */
	private PendingEvent(String type, String productId, String currency, int quantity, double price) {
		this.type = type;
		this.productId = productId;
		this.currency = currency;
		this.quantity = quantity;
		this.price = price;
	}

	/**
	 * A request whose result goes to the callback. The event name is its type.
	 */
	public PendingEvent(String eventName, EventCallback callback) {
		// The type here is the name itself, so replay tells callback requests apart by name.
		this.type = eventName;
		this.eventName = eventName;
		this.callback = callback;
	}

	public String getType() {
		return type;
	}

	public String getEventName() {
		return eventName;
	}

	public String getEventValue() {
		return eventValue;
	}

	public int getIntValue() {
		return intValue;
	}

	public String getProductId() {
		return productId;
	}

	public String getCurrency() {
		return currency;
	}

	public int getQuantity() {
		return quantity;
	}

	public double getPrice() {
		return price;
	}

	public String getReceipt() {
		return receipt;
	}

	public String getSignature() {
		return signature;
	}

	public DeeplinkCallback getDeeplinkCallback() {
		// The cast throws ClassCastException when the stored callback is another kind, and returns
		// null when none was stored; call only the getter that matches the type.
		return (DeeplinkCallback) callback;
	}

	public AttributionCallback getAttributionCallback() {
		return (AttributionCallback) callback;
	}

	/**
	 * Ad impressions are sent at once and never queued, so no pending event has a network.
	 */
	public String getNetworkName() {
		return null;
	}

	public JSONObject getAdData() {
		return null;
	}
}

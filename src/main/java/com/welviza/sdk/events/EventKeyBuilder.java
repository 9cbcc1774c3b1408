/*
 * Builds string keys by joining parts with underscores.
 */
package com.welviza.sdk.events;

/**
 * Builds the key under which an event is throttled and queued.
 */
public class EventKeyBuilder {
	private static final String SEPARATOR = "_";

	/**
	 * Joins the parts into one key. A single part is its own key, so a key can be rebuilt from
	 * the key itself.
	 */
	public static String build(Object... parts) {
		// Each part goes through String.valueOf, so build("event", "tap") gives event_tap, a null
		// part adds null, and no parts give an empty key.
		StringBuilder key = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				key.append(SEPARATOR);
			}
			key.append(parts[i]);
		}
		return key.toString();
	}
}

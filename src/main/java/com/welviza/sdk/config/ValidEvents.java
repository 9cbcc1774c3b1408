/*
 * Fills a set once, at class load, with every currency code the running Java platform knows, for
 * checking purchase currencies.
 */
package com.welviza.sdk.config;

import java.util.Currency;
import java.util.HashSet;
import java.util.Set;

public class ValidEvents {
	/**
	 * The ISO 4217 currency codes that a purchase may give.
	 */
	public static final Set<String> currencyCodes = new HashSet<>();

	static {
		for (Currency currency : Currency.getAvailableCurrencies()) {
			currencyCodes.add(currency.getCurrencyCode());
		}
	}
}

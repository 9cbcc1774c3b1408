/*
 * One method that each param source implements to add its entries to a request map.
 */
package com.welviza.sdk.params.provider;

import java.util.Map;

/**
 * Adds its params to every request.
 */
public interface EventProvider {
	void addParams(Map<String, String> params);
}

/*
 * Names the features that FeatureFlags can report as enabled.
 */
package com.welviza.sdk.config;

public enum FeatureFlag {
	ILRD
}

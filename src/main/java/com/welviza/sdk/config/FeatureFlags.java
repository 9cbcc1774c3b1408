/*
 * Answers feature checks from a set fixed at construction; there is no way to change it here, so
 * only ILRD is ever enabled.
 */
package com.welviza.sdk.config;

import java.util.EnumSet;
import java.util.Set;

/**
 * The features this SDK may use. Impression-level revenue data (ILRD) is on from the start.
 */
public class FeatureFlags {
	private final Set<FeatureFlag> enabled = EnumSet.of(FeatureFlag.ILRD);

	public boolean isEnabled(FeatureFlag flag) {
		return enabled.contains(flag);
	}
}

/*
 * Keeps the quality values and the res parameter, but saves to the VOD endpoint.
 */
package com.jalnerix.tvapp;

/**
 * VOD quality list.
 */
public class SettingsVodQuality extends SettingsTvRes {

	@Override
	String endpoint() {
		return "settings/vodres/set/";
	}
}

/*
 * Keeps the three server choices but saves them to the VOD endpoint.
 */
package com.jalnerix.tvapp;

/**
 * VOD server list.
 */
public class SettingsVodActivity extends SettingsTvServer {

	@Override
	String endpoint() {
		return "settings/vodserver/set/";
	}
}

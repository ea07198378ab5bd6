/*
 * Reuses the list screen with three servers, labelled "Server 1" to "Server 3" and saved under the
 * server parameter.
 */
package com.jalnerix.tvapp;

/**
 * TV server list.
 */
public class SettingsTvServer extends SettingsTvRes {

	@Override
	String endpoint() {
		return "settings/tvserver/set/";
	}

	@Override
	String parameter() {
		return "server";
	}

	@Override
	String[] values() {
		return new String[]{"1", "2", "3"};
	}

	@Override
	String publicName(String value) {
		return "Server " + value;
	}
}

/*
 * Stores and reads push settings in one preferences file named Agza: TPNS registration values,
 * broker host and port, broker credentials and a topic token. Each put writes its group through
 * one editor and one commit, so the group lands on disk together before the call returns. Each
 * check requires every key of its group to be present.
 */
package com.tutk.agza;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

class SharedPreferencesUtils {
	
	private static final String AGZA_SHARED_PREFERENCES_NAME = "Agza";
	
	private static final String PREF_APP_ID = "app_id";
	private static final String PREF_UDID = "udid";
	private static final String PREF_LANG = "language";
	
	private static final String PREF_TOPIC_HOST = "host";
	private static final String PREF_TOPIC_PORT = "port";
	
	private static final String PREF_TOPIC_USERNAME = "username";
	private static final String PREF_TOPIC_PASSWORD = "password";
	
	private static final String PREF_TOPIC_TOKEN = "topic_token";
	
	
	static final void putAgzaRegisterInfo(Context context, String appID, String udid, String language) {
		final SharedPreferences settings = getSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PREF_APP_ID, appID);
		editor.putString(PREF_UDID, udid);
		editor.putString(PREF_LANG, language);
		editor.commit();
	}

	/**
	 * A key stored as an empty string still counts as present.
	 */
	static final boolean checkAgzaRegisterInfoExist(Context context) {
		final SharedPreferences settings = getSharedPreferences(context);
		return settings.contains(PREF_APP_ID) && settings.contains(PREF_UDID) && settings.contains(PREF_LANG);
	}
	
	/**
	 * Missing values come back as an empty string, whereas getAccount, getPassword and getToken
	 * return null.
	 */
	static final String getAppId(Context context) {
		final SharedPreferences settings = getSharedPreferences(context);
		return settings.getString(PREF_APP_ID, "");
	}
	
	static final String getUDID(Context context) {
		final SharedPreferences settings = getSharedPreferences(context);
		return settings.getString(PREF_UDID, "");
	}
	
	static final String getLanguage(Context context) {
		final SharedPreferences settings = getSharedPreferences(context);
		return settings.getString(PREF_LANG, "");
	}
	
	static final void putConnectingInfo(Context context, String brokerHost, int port) {
		final SharedPreferences settings = getSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PREF_TOPIC_HOST, brokerHost);
		// The port is stored as an int; getPort reads it with getInt, which throws
		// ClassCastException if the key holds another type.
		editor.putInt(PREF_TOPIC_PORT, port);
		editor.commit();
	}

	static final boolean checkConnectingInfoExist(Context context) {
		final SharedPreferences settings = getSharedPreferences(context);
		return settings.contains(PREF_TOPIC_HOST) && settings.contains(PREF_TOPIC_PORT);
	}
	
	static final String getHost(Context context) {
		final SharedPreferences settings = getSharedPreferences(context);
		// Falls back to AgzaConfig.AGZA_HOST (and AGZA_PORT in getPort) when nothing is stored, so
		// a broker address is available before putConnectingInfo runs.
		return settings.getString(PREF_TOPIC_HOST, AgzaConfig.AGZA_HOST);
	}
	
	static final int getPort(Context context) {
		final SharedPreferences settings = getSharedPreferences(context);
		return settings.getInt(PREF_TOPIC_PORT, AgzaConfig.AGZA_PORT);
	}
	
	/**
	 * checkAuthInfoExist needs both keys stored; getAccount and getPassword return null when a key
	 * is absent.
	 */
	static final void putAuthInfo(Context context, String account, String password) {
		final SharedPreferences settings = getSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PREF_TOPIC_USERNAME, account);
		editor.putString(PREF_TOPIC_PASSWORD, password);
		editor.commit();
	}

	static final boolean checkAuthInfoExist(Context context) {
		final SharedPreferences settings = getSharedPreferences(context);
		return settings.contains(PREF_TOPIC_USERNAME) && settings.contains(PREF_TOPIC_PASSWORD);
	}
	
	
	static final String getAccount(Context context) {
		final SharedPreferences settings = getSharedPreferences(context);
		return settings.getString(PREF_TOPIC_USERNAME, null);
	}
	
	static final String getPassword(Context context) {
		final SharedPreferences settings = getSharedPreferences(context);
		return settings.getString(PREF_TOPIC_PASSWORD, null);
	}
	
	
	static final void putToken(Context context, String token) {
		final SharedPreferences settings = getSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PREF_TOPIC_TOKEN, token);
		editor.commit();
	}
	
	/**
	 * getToken returns null until putToken has stored a token.
	 */
	static final boolean checkTokenExist(Context context) {
		final SharedPreferences settings = getSharedPreferences(context);
		return settings.contains(PREF_TOPIC_TOKEN);
	}
	
	static final String getToken(Context context) {
		final SharedPreferences settings = getSharedPreferences(context);
		return settings.getString(PREF_TOPIC_TOKEN, null);
	}

	
	/**
	 * Every accessor opens this same named file, so all values share one store.
	 */
	private static SharedPreferences getSharedPreferences(Context context) {
		return context.getSharedPreferences(AGZA_SHARED_PREFERENCES_NAME, getMode());
	}

	/**
	 * Up to API 11 the file opens with MODE_PRIVATE; above that with MODE_MULTI_PROCESS, which
	 * makes getSharedPreferences reload the file when another process has changed it. The flag is
	 * deprecated, hence the suppressed warning.
	 */
	@SuppressWarnings("deprecation")
	private static int getMode() {
		return (Build.VERSION.SDK_INT <= 11) ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS;
	}
	
	
}

/*
 * Holds one SharedPreferences in a static field. Every getter and put dereferences that field, so
 * a call made before initialise throws a NullPointerException.
 */
package com.ralririo.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Static access to the app's default shared preferences. initialise must run once before the
 * getters and putToPreference are used; missing keys read as "", 0, 0L or false.
 */
public class PreferenceHelper {

	private static SharedPreferences preferences = null;

	public static boolean isInitialised() {
		return preferences != null;
	}

	public static void initialise(Context context) {
		// Uses the application context so the static field does not keep an activity alive.
		preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
	}

	public static String getStringValue(String key) {
		return preferences.getString(key, "");
	}

	public static int getIntValue(String key) {
		return preferences.getInt(key, 0);
	}

	public static long getLongValue(String key) {
		return preferences.getLong(key, 0L);
	}

	public static boolean getBooleanValue(String key) {
		return preferences.getBoolean(key, false);
	}

	public static void putToPreference(String key, String value) {
		// Each put is its own edit and commit. commit writes synchronously, so the calling thread
		// waits for the disk write.
		preferences.edit().putString(key, value).commit();
	}

	public static void putToPreference(String key, int value) {
		preferences.edit().putInt(key, value).commit();
	}

	public static void putToPreference(String key, long value) {
		preferences.edit().putLong(key, value).commit();
	}

	public static void putToPreference(String key, boolean value) {
		preferences.edit().putBoolean(key, value).commit();
	}
}

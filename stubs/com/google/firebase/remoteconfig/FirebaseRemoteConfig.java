/* Stand-in for Firebase Remote Config (firebase-config, not served by the registry).
 * There is no config server: values come from the in-app defaults given to setDefaultsAsync (an XML
 * resource <defaultsMap><entry><key>k</key><value>v</value></entry>...</defaultsMap>), fetch
 * brings nothing and fetchAndActivate completes with false (nothing new activated).
 * getInstance takes no Context; the real library gets the app from its own start-up provider. The
 * stand-in reads the running Application from android.app.ActivityThread.currentApplication().
 */
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public final class FirebaseRemoteConfig {

	private static FirebaseRemoteConfig instance;

	private final Map<String, String> values = new HashMap<>();

	private FirebaseRemoteConfig() {
	}

	public static synchronized FirebaseRemoteConfig getInstance() {
		if (instance == null) instance = new FirebaseRemoteConfig();
		return instance;
	}

	/** With no server to fetch from, the settings change nothing. */
	public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
		return Tasks.forResult(null);
	}

	/**
	 * The defaults are parsed and applied before this returns, so the Task is already complete,
	 * whereas the real call applies them in the background.
	 */
	public Task<Void> setDefaultsAsync(int resourceId) {
		Map<String, String> defaults = new HashMap<>();
		XmlResourceParser xml = ActivityThread.currentApplication().getResources().getXml(resourceId);
		try {
			String tag = null, key = null, value = null;
			for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
				if (event == XmlPullParser.START_TAG) {
					tag = xml.getName();
				} else if (event == XmlPullParser.TEXT) {
					if ("key".equals(tag)) key = xml.getText().trim();
					else if ("value".equals(tag)) value = xml.getText();
				} else if (event == XmlPullParser.END_TAG) {
					if ("entry".equals(xml.getName()) && key != null) {
						defaults.put(key, value == null ? "" : value);
						key = null;
						value = null;
					}
					tag = null;
				}
			}
		} catch (Exception e) {
			return Tasks.forException(e);
		} finally {
			xml.close();
		}
		values.clear();
		values.putAll(defaults);
		return Tasks.forResult(null);
	}

	public Task<Void> fetch(long minimumFetchIntervalInSeconds) {
		return Tasks.forResult(null);
	}

	public Task<Boolean> fetchAndActivate() {
		return Tasks.forResult(false);
	}

	/** "true" in any case is true; anything else, or no value, is false. */
	public boolean getBoolean(String key) {
		// Only "true" counts here, while the real getBoolean also reads values such as "1", "yes"
		// or "on" as true.
		return Boolean.parseBoolean(value(key).trim());
	}

	/** The value as a whole number, or 0 when it is missing or not a number. */
	public long getLong(String key) {
		try {
			return Long.parseLong(value(key).trim());
		} catch (NumberFormatException e) {
			return 0L;
		}
	}

	private String value(String key) {
		String value = values.get(key);
		return value == null ? "" : value;
	}
}

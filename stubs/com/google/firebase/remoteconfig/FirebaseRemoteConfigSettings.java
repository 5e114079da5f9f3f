/* Stand-in for Firebase Remote Config's settings (firebase-config, not served by the registry).
 * The app sets no option.
 */
package com.google.firebase.remoteconfig;

public final class FirebaseRemoteConfigSettings {

	private FirebaseRemoteConfigSettings() {
	}

	public static class Builder {
		public FirebaseRemoteConfigSettings build() {
			return new FirebaseRemoteConfigSettings();
		}
	}
}

/* Stand-in for the User Messaging Platform's request parameters (user-messaging-platform, not
 * served by the registry). No parameter is set by the app.
 */
package com.google.android.ump;

public final class ConsentRequestParameters {

	private ConsentRequestParameters() {
	}

	public static final class Builder {
		public ConsentRequestParameters build() {
			return new ConsentRequestParameters();
		}
	}
}

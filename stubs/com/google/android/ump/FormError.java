/* Stand-in for the User Messaging Platform's form error (user-messaging-platform, not served by
 * the registry).
 */
package com.google.android.ump;

public final class FormError {

	public static final class ErrorCode {
		public static final int INVALID_OPERATION = 3;

		private ErrorCode() {
		}
	}

	private final String message;

	/**
	 * errorCode is dropped, while the real FormError reports it through getErrorCode.
	 */
	public FormError(int errorCode, String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}

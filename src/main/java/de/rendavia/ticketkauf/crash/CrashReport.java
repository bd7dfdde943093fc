/*
 * Carries an exception's message and stack trace for JSON encoding; its methods can only set the
 * user and app info fields to null.
 */
package de.rendavia.ticketkauf.crash;

public final class CrashReport {
	protected String message;
	protected String stackTrace;
	protected String userInfo;
	protected String appInfo;
	public final void setMessage(String message) {
		this.message = message;
	}

	public final void setStackTrace(String stackTrace) {
		this.stackTrace = stackTrace;
	}

	public final void clearUserInfo() {
		this.userInfo = null;
	}

	public final void clearAppInfo() {
		this.appInfo = null;
	}
}

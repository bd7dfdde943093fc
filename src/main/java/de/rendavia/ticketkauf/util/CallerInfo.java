/*
 * Finds the calling method and class by throwing and catching an exception, then reading a fixed
 * frame of its stack trace.
 */
package de.rendavia.ticketkauf.util;

public class CallerInfo {

	public static final String TAG = CallerInfo.class.getSimpleName();

	/**
	 * Captures the current call stack.
	 */
	private static StackTraceElement[] captureStackTrace() {
		StackTraceElement[] stackTrace = null;
		try {
			throw new Exception();
		} catch (Exception e) {
			stackTrace = e.getStackTrace();
		}
		return stackTrace;
	}

	// frame 5 of the captured stack is taken as the caller
	public static String getCallerMethodName() {
		// Index 5 counts from captureStackTrace at index 0, so the answer depends on the call
		// depth; a stack with fewer than six frames throws ArrayIndexOutOfBoundsException.
		return captureStackTrace()[5].getMethodName();
	}

	public static Class<?> getCallerClass() {
		return loadCallerClass();
	}

	private static Class<?> loadCallerClass() {
		Class<?> cls = null;
		try {
			// If the class name cannot be loaded, null is returned.
			cls = Class.forName(captureStackTrace()[5].getClassName());
		} catch (ClassNotFoundException e) {
		}
		return cls;
	}

}

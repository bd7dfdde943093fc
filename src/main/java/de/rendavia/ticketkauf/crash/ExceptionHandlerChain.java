/*
 * Passes one uncaught exception to every added handler in the order they were added, then to the
 * default handler that was set when this chain was created.
 */
package de.rendavia.ticketkauf.crash;

import java.util.ArrayList;
import java.util.List;

final public class ExceptionHandlerChain implements Thread.UncaughtExceptionHandler {
	protected List<Thread.UncaughtExceptionHandler> handlers = new ArrayList<Thread.UncaughtExceptionHandler>();
	/**
	 * This is read once, when the chain is created, so later changes to the default handler are
	 * not seen here.
	 */
	protected Thread.UncaughtExceptionHandler defaultHandler = Thread
			.getDefaultUncaughtExceptionHandler();

	public final void addHandler(Thread.UncaughtExceptionHandler handler) {
		handlers.add(handler);
	}

	@Override
	public final void uncaughtException(Thread t, Throwable e) {
		for (Thread.UncaughtExceptionHandler h : handlers) {
			h.uncaughtException(t, e);
		}
		defaultHandler.uncaughtException(t, e);
	}
}

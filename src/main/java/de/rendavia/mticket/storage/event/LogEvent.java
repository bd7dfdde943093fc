/*
 * Immutable record of one logged call, filled entirely in the constructor; all fields are
 * package-private and final, so only code in the same package reads them.
 */
package de.rendavia.mticket.storage.event;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * One logged call: its level, name, arguments, result and the error it threw, if any.
 */
public class LogEvent {

    /**
     * Stamped with the wall-clock time in milliseconds at construction.
     */
    final long time = System.currentTimeMillis();
    final int level;
    final String name;
    final JsonObject args;
    final JsonElement result;
    final Throwable throwable;

    public LogEvent(int level, String name, JsonObject args, JsonElement result, Throwable throwable) {
        this.level = level;
        this.name = name;
        this.args = args;
        this.result = result;
        this.throwable = throwable;
    }
}

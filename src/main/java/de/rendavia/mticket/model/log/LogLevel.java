/*
 * Defines a single constant, LEVEL_WARNING, so every entry carries that level.
 */
package de.rendavia.mticket.model.log;

/**
 * Severity of a log entry sent to the server.
 */
public enum LogLevel {
    LEVEL_WARNING
}

/*
 * Server log message whose level and title are fixed at construction; details stay null until
 * setDetails is called and can be replaced later.
 */
package de.rendavia.mticket.model.log;

/**
 * A message for the server log: level, title and details.
 */
public class LogEntry {

    private final LogLevel level;
    private final String title;
    private String details;

    public LogEntry(LogLevel level, String title) {
        this.level = level;
        this.title = title;
    }

    public LogLevel getLevel() {
        return level;
    }

    public String getTitle() {
        return title;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }
}

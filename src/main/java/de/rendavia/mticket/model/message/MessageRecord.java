/*
 * Mutable history of one message: the message id, session ids, show and cancel dates, and a
 * never-show-again flag, each with a setter so a record can be filled field by field. getTimestamp
 * is the only getter for shownDate.
 */
package de.rendavia.mticket.model.message;

import java.util.Date;

/**
 * When a message was last shown and cancelled, and in which session (row of message_history).
 */
public class MessageRecord {

    private String messageId;
    private Date shownDate;
    private String shownSessionId;
    private Date cancelDate;
    private String cancelSessionId;
    /**
     * Defaults to false, so a new record allows showing again until the flag is set.
     */
    private boolean neverShowAgain;

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    /**
     * Stores the Date reference as given, so later changes to that Date object show through here.
     */
    public void setShownDate(Date shownDate) {
        this.shownDate = shownDate;
    }

    public String getShownSessionId() {
        return shownSessionId;
    }

    public void setShownSessionId(String shownSessionId) {
        this.shownSessionId = shownSessionId;
    }

    public Date getCancelDate() {
        return cancelDate;
    }

    public void setCancelDate(Date cancelDate) {
        this.cancelDate = cancelDate;
    }

    public String getCancelSessionId() {
        return cancelSessionId;
    }

    public void setCancelSessionId(String cancelSessionId) {
        this.cancelSessionId = cancelSessionId;
    }

    public boolean isNeverShowAgain() {
        return neverShowAgain;
    }

    public void setNeverShowAgain(boolean neverShowAgain) {
        this.neverShowAgain = neverShowAgain;
    }

    /**
     * @return the date the message was last shown
     */
    public Date getTimestamp() {
        return shownDate;
    }
}

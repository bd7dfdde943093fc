/*
 * Server message with display settings and actions; getters return fields as stored, with type
 * exposed as getDisplayType and interval as getFrequency. Action lists are null when absent, and
 * record ties the message to its show and cancel history.
 */
package de.rendavia.mticket.model.message;

import java.util.List;

/**
 * A server message (row of table message): {"id", "type" (display type: "dialog_launch",
 * "fullscreen_launch", "inline_dashboard", "inline_cart"), "interval" ("once", "daily", "weekly",
 * "monthly"), "title", "content", "buttonActions", "dialogActions", "cancelAction"}, plus the
 * "record" of when it was shown or cancelled.
 */
public class DashboardItem {

    private String id;
    private String type;
    private String interval;
    private String title;
    private String content;
    private List<MessageAction> buttonActions;
    private List<MessageAction> dialogActions;
    /**
     * A single action, unlike the two button lists above.
     */
    private MessageAction cancelAction;
    private MessageRecord record;

    public String getId() {
        return id;
    }

    /**
     * Returns the raw type string; no mapping to a display mode happens here.
     */
    public String getDisplayType() {
        return type;
    }

    /**
     * The interval string is returned raw; it is not parsed into a duration here.
     */
    public String getFrequency() {
        return interval;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public List<MessageAction> getButtonActions() {
        return buttonActions;
    }

    public List<MessageAction> getDialogActions() {
        return dialogActions;
    }

    public MessageAction getCancelAction() {
        return cancelAction;
    }

    /**
     * @return null until the message was shown or cancelled
     */
    public MessageRecord getRecord() {
        return record;
    }
}

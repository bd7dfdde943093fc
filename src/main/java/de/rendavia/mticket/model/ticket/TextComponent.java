/*
 * Header text element with its style settings. Unset numbers and flags keep Java defaults, so
 * textSize is 0 and bold and italic are false when absent.
 */
package de.rendavia.mticket.model.ticket;

/**
 * "text": {"text", "color", "textSize" (sp), "bold", "italic", "alignment"}.
 */
public class TextComponent extends Component {

    private String text;
    private String color;
    private float textSize;
    private boolean bold;
    private boolean italic;
    private String alignment;

    public String getText() {
        return text;
    }

    public String getColor() {
        return color;
    }

    public float getTextSize() {
        return textSize;
    }

    public boolean isBold() {
        return bold;
    }

    public boolean isItalic() {
        return italic;
    }

    /**
     * "left", "center" or "right"; "left" when not given.
     */
    public String getAlignment() {
        // Only null falls back to "left"; an empty or unknown string is returned unchanged.
        return alignment != null ? alignment : "left";
    }
}

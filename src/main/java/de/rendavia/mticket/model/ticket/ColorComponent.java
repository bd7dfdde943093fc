/*
 * Header component that holds a single colour string, kept exactly as given.
 */
package de.rendavia.mticket.model.ticket;

/**
 * "color": {"color"}.
 */
public class ColorComponent extends Component {

    private String color;

    public String getColor() {
        return color;
    }
}

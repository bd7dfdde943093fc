/*
 * Header component that carries only the clock's background colour string.
 */
package de.rendavia.mticket.model.ticket;

/**
 * "analog_clock": {"bgColor"}.
 */
public class AnalogClockComponent extends Component {

    private String bgColor;

    public String getBgColor() {
        return bgColor;
    }
}

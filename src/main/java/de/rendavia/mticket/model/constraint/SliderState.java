package de.rendavia.mticket.model.constraint;

/**
 * The state of the date slider.
 */
public class SliderState {
}

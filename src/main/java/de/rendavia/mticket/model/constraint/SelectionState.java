package de.rendavia.mticket.model.constraint;

/**
 * The state of the current date selection.
 */
public class SelectionState {
}

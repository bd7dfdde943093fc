package de.rendavia.mticket.model.ticket;

import de.rendavia.mticket.model.layout.Animation;

/**
 * Animation "linear".
 */
public class LinearAnimation extends Animation {
}

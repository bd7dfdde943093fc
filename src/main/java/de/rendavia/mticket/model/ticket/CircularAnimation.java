package de.rendavia.mticket.model.ticket;

import de.rendavia.mticket.model.layout.Animation;

/**
 * Animation "circular".
 */
public class CircularAnimation extends Animation {
}

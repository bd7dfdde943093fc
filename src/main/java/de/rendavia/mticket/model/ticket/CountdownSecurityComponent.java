package de.rendavia.mticket.model.ticket;

/**
 * "countdown_security_method": a styled text clock.
 */
public class CountdownSecurityComponent extends TextComponent {
}

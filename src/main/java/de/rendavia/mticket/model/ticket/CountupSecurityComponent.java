package de.rendavia.mticket.model.ticket;

/**
 * "countup_security_method": a styled text clock.
 */
public class CountupSecurityComponent extends TextComponent {
}

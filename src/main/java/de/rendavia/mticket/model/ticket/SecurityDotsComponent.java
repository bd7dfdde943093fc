package de.rendavia.mticket.model.ticket;

/**
 * "security_dots": moving dots set up by the header's security settings.
 */
public class SecurityDotsComponent extends Component {
}

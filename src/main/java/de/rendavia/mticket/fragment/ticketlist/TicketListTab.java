/*
 * Ticket list tabs with integer codes 0 to 2; fromCode maps a code back and returns null for any
 * other value.
 */
package de.rendavia.mticket.fragment.ticketlist;

public enum TicketListTab {
	VALID(0), CREDIT(1), EXPIRED(2);

	private final int code;

	private TicketListTab(int code) {
		this.code = code;
	}

	public static TicketListTab fromCode(int code) {
		for (final TicketListTab t : TicketListTab.values()) {
			if (t.code == code) {
				return t;
			}
		}
		return null;
	}

	public int getCode() {
		return code;
	}
}

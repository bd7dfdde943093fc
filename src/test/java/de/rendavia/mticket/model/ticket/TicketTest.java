/*
 * Checks how a ticket's refresh time and its expired and invalid states follow from its validFrom
 * and validUntil, measured against a pinned server clock.
 */
package de.rendavia.mticket.model.ticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.ServerClock;
import de.rendavia.mticket.util.GsonProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TicketTest {

    private static final long MINUTE = 60000L;
    private static final long HOUR = 60 * MINUTE;

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a Ticket from JSON with only the two validity times set; the backend is initialised
     * first on every call.
     */
    private Ticket ticket(long from, long until) {
        BackendManager.initialize(context);
        return GsonProvider.getGson().fromJson("{'validFrom':" + from + ",'validUntil':" + until + "}", Ticket.class);
    }

    @Test
    public void refreshFollowsTheValidInCountThenTheExpiry() {
        // Pins the server clock so that every time below is an offset from one known now.
        ServerClock.update(context, 1_600_000_000_000L);
        long now = ServerClock.getCurrentTimeMillis(context);

        // Valid in 2 h 30 min: the hour count changes in 30 minutes.
        long refresh = ticket(now + 150 * MINUTE, now + 10 * HOUR).getRefreshTime(context, 0);
        assertEquals(now + 30 * MINUTE, refresh, 1000);

        Ticket running = ticket(now - HOUR, now + HOUR);
        assertEquals(now + HOUR, running.getRefreshTime(context, 0));
        // With 1 as the second argument, the expected refresh moves a further 24 hours past the
        // expiry.
        assertEquals(now + HOUR + 24 * HOUR, running.getRefreshTime(context, 1));
        assertFalse(running.isExpired(context));

        Ticket expired = ticket(now - 2 * HOUR, now - HOUR);
        // An expired ticket has nothing left to wait for, so its refresh time is Long.MAX_VALUE.
        assertEquals(Long.MAX_VALUE, expired.getRefreshTime(context, 0));
        assertTrue(expired.isExpired(context));
        assertTrue(expired.isInvalid(now));
        // A validFrom after validUntil makes the ticket invalid even though now lies between the
        // two.
        assertTrue(ticket(now + HOUR, now - HOUR).isInvalid(now));
    }
}

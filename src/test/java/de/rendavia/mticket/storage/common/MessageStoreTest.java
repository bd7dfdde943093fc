/*
 * Checks that MessageStore.loadItems returns only the messages of one display type whose from/to
 * window contains the current server time. Each item carries the history record built up by
 * earlier MessageHistoryStore.save calls. Saves for the same message id are merged field by field
 * rather than replacing the record: a later save with fields unset or false does not clear values
 * written before it.
 */
package de.rendavia.mticket.storage.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import de.rendavia.mticket.common.ServerClock;
import de.rendavia.mticket.database.DatabaseHelper;
import de.rendavia.mticket.database.TestDatabase;
import de.rendavia.mticket.model.message.DashboardItem;
import de.rendavia.mticket.model.message.MessageRecord;

import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a record with only its message id set, so each save carries just the fields a test
     * sets on it.
     */
    private static MessageRecord record(String id) {
        MessageRecord record = new MessageRecord();
        record.setMessageId(id);
        return record;
    }

    @Test
    public void messagesOfADisplayTypeCarryTheirMergedHistory() throws Exception {
        DatabaseHelper db = TestDatabase.open(context);
        // All window bounds are offsets from server time, so the filter does not depend on the
        // device clock.
        long now = ServerClock.getCurrentTimeMillis(context);
        // The placeholders bind in order: m1 to, m1 actions, m2 to, m3 from. m1 runs from open
        // start to a minute ahead and is the only match. m2 ended a minute ago, m3 starts a minute
        // ahead, and m4 has another type. The actions are stored as single-quoted JSON and must
        // still parse into button and cancel actions.
        db.getWritableDatabase().execSQL("INSERT INTO message (id, \"from\", \"to\", type, interval, title, actions)"
                + " VALUES ('m1', NULL, ?, 'dialog_launch', 'daily', 'Hello', ?), ('m2', NULL, ?, 'dialog_launch',"
                + " 'once', 'Old', NULL), ('m3', ?, NULL, 'dialog_launch', 'once', 'Soon', NULL),"
                + " ('m4', NULL, NULL, 'inline_cart', 'once', 'Cart', NULL)",
                new Object[]{now + 60000, "{'buttonActions':[{'type':'web','label':'More'}],'cancelAction':{'type':'cancel'}}",
                        now - 60000, now + 60000});
        MessageStore messages = new MessageStore(context, db);
        MessageHistoryStore history = new MessageHistoryStore(context, db);

        List<DashboardItem> items = messages.loadItems("dialog_launch");
        assertEquals(1, items.size());
        DashboardItem item = items.get(0);
        assertEquals("daily", item.getFrequency());
        assertEquals("More", item.getButtonActions().get(0).getLabel());
        assertEquals("cancel", item.getCancelAction().getType());
        // No history has been saved yet, so the item has no record.
        assertNull(item.getRecord());

        // As MessageDialog writes: shown, then a cancel and never-show-again on fresh records.
        MessageRecord shown = record("m1");
        shown.setShownDate(new Date(now));
        shown.setShownSessionId("s1");
        history.save(shown);
        MessageRecord cancel = record("m1");
        cancel.setCancelSessionId("s2");
        cancel.setCancelDate(new Date(now));
        history.save(cancel);
        MessageRecord stored = messages.loadItems("dialog_launch").get(0).getRecord();
        // The timestamp equals now, which both the shown date and the cancel date carry.
        assertEquals(now, stored.getTimestamp().getTime());
        assertEquals("s1", stored.getShownSessionId());
        assertEquals("s2", stored.getCancelSessionId());
        // Neither save set never-show-again, so it stays false after the merge.
        assertFalse(stored.isNeverShowAgain());

        MessageRecord never = record("m1");
        never.setNeverShowAgain(true);
        history.save(never);
        // Saving the earlier shown record again after never-show-again must keep that flag true
        // and keep the cancel session s2.
        history.save(shown);
        stored = messages.loadItems("dialog_launch").get(0).getRecord();
        assertTrue(stored.isNeverShowAgain());
        assertEquals("s2", stored.getCancelSessionId());
    }
}

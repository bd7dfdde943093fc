/*
 * Runs BackendChangeTask against the ShopServerRule's server, calling the task's three steps
 * directly and in order on the test thread. The activity is given a calling activity so that the
 * result it sets can be read from its shadow. Afterwards the test checks the active backend stored
 * in Prefs, the saved fragment state, that the activity is finishing, and its result code.
 */
package de.rendavia.mticket.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;

import de.rendavia.android.libesp.MobileShopPrefKey;
import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendWienerlinienLive;
import de.rendavia.mticket.common.Prefs;
import de.rendavia.mticket.database.TestDatabase;
import de.rendavia.mticket.request.ShopServerRule;
import de.rendavia.mticket.services.sync.manifest.ManifestSyncService;
import de.rendavia.mticket.services.sync.tickets.TicketDownloadService;
import de.rendavia.mticket.services.sync.tickets.TicketSyncService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackendChangeTaskTest {

    @Rule
    public final ShopServerRule shop = new ShopServerRule();

    @Test
    public void aNewBackendIsSyncedSavedAndReportedToTheCaller() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestDatabase.open(context);
        RenteroActivity activity = Robolectric.buildActivity(RenteroActivity.class).setup().get();
        // The services the start asked for do not run here; the task waits while they would.
        ManifestSyncService.stop(context);
        TicketSyncService.stop(context);
        TicketDownloadService.stop(context);
        shadowOf(activity).setCallingActivity(new ComponentName("host.app", "host.app.Main"));
        // This instance is the one handed to the task, and its id is the value the active-backend
        // preference must hold afterwards.
        Backend backend = new BackendWienerlinienLive();

        BackendChangeTask task = new BackendChangeTask(activity);
        task.onPreExecute();
        // doInBackground runs synchronously here, and its true result is then passed to
        // onPostExecute by hand.
        assertTrue(task.doInBackground(backend));
        task.onPostExecute(true);

        assertEquals(backend.getBackendId(), Prefs.getString(activity, MobileShopPrefKey.ACTIVE_BACKEND, null));
        assertTrue(activity.getFragmentController().isStateSaved());
        // Finishing is expected because the task reports back to the calling activity set above.
        assertTrue(activity.isFinishing());
        assertEquals(195935983, shadowOf(activity).getResultCode());
    }
}

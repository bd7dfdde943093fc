/*
 * Checks how BackendManager picks, saves and restores the active backend, and how its chooser
 * dialog lists the backends. BackendManager keeps static state: the active backend, an initialized
 * flag and the backend map. forgetBackends resets these by reflection after each test. restart()
 * resets them, registers the extra backend first and initializes again, which imitates a new
 * process where only the saved preference survives.
 */
package de.rendavia.mticket.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.ListView;

import de.rendavia.android.libesp.MobileShopPrefKey;
import de.rendavia.mticket.common.Prefs;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackendManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** A second backend, registered before the registry's one. */
    private final Backend other = new BackendWienerlinienLive() {
        @Override
        public String getBackendId() {
            return "other";
        }

        @Override
        public String getDisplayName() {
            return "Other";
        }
    };

    /** Forgets BackendManager's static state, as a new process does; the preferences stay. */
    @After
    @SuppressWarnings("unchecked")
    public void forgetBackends() throws Exception {
        // The names must match BackendManager's private static fields; after a rename,
        // getDeclaredField throws NoSuchFieldException and the teardown fails.
        for (String name : new String[] {"activeBackend", "initialized", "backendMap"}) {
            Field field = BackendManager.class.getDeclaredField(name);
            field.setAccessible(true);
            // The map is emptied, the initialized flag is set to false and the active backend to
            // null.
            if (name.equals("backendMap")) {
                ((Map<String, Backend>) field.get(null)).clear();
            } else {
                field.set(null, name.equals("initialized") ? (Object) false : null);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void restart() throws Exception {
        forgetBackends();
        Field field = BackendManager.class.getDeclaredField("backendMap");
        field.setAccessible(true);
        ((Map<String, Backend>) field.get(null)).put(other.getBackendId(), other);
        BackendManager.initialize(context);
    }

    @Test
    public void savedBackendIsActiveAfterARestart() throws Exception {
        restart();
        // Nothing saved: the first registered backend.
        assertSame(other, BackendManager.getActiveBackend());

        Backend live = BackendManager.getAllBackends().get(1);
        assertEquals("live", live.getBackendId());
        BackendManager.saveActiveBackend(context, live);
        // Saving only writes the preference: the running process keeps its active backend until
        // the next initialize.
        assertSame(other, BackendManager.getActiveBackend());

        restart();
        assertSame(live, BackendManager.getActiveBackend());

        // A saved backend that is no longer registered falls back to the first one.
        Prefs.putString(context, MobileShopPrefKey.ACTIVE_BACKEND, "gone");
        restart();
        assertSame(other, BackendManager.getActiveBackend());
    }

    @Test
    public void chooserListsTheRegisteredBackendsWithTheActiveOneChecked() throws Exception {
        // Saved before the restart so the live backend is active when the chooser is built.
        Prefs.putString(context, MobileShopPrefKey.ACTIVE_BACKEND, "live");
        restart();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        AlertDialog chooser = BackendManager.createBackendChooser(activity, "Backend", null);
        chooser.show();

        ListView list = chooser.getListView();
        assertEquals(2, list.getCount());
        assertEquals("Other", list.getItemAtPosition(0));
        assertEquals("Live", list.getItemAtPosition(1));
        // Rows follow the registration order, and the active live backend's row at index 1 is
        // checked.
        assertEquals(1, list.getCheckedItemPosition());
    }
}

/*
 * Helpers for tests that need the real activity. start builds and resumes RenteroActivity. show
 * navigates to a fragment and runs the pending transactions and main-looper tasks. await polls a
 * condition while idling the main looper. login stores credentials and marks the session
 * authenticated.
 */
package de.rendavia.mticket;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;

import de.rendavia.mticket.common.CacheCleaner;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's screens in tests: the main activity as launched, a fragment shown in it, waiting for
 * the answers of the requests (they run on background threads and report on the main looper).
 */
public final class Screens {

    private Screens() {
    }

    public static RenteroActivity start() {
        return Robolectric.buildActivity(RenteroActivity.class).setup().get();
    }

    public static <T extends Fragment> T show(RenteroActivity activity, T fragment, String tag) {
        activity.getFragmentController().navigateTo(fragment, null, true, tag);
        activity.getSupportFragmentManager().executePendingTransactions();
        // Runs the tasks the fragment posted while starting, such as its first requests.
        shadowOf(Looper.getMainLooper()).idle();
        return fragment;
    }

    public static void await(Callable<Boolean> condition) throws Exception {
        // Up to 400 rounds of 25 ms, about 10 seconds. The final check makes a timeout fail the
        // test instead of returning quietly.
        for (int i = 0; i < 400 && !condition.call(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    public static void login(String user, String password) {
        // Stores the credentials first, then sets the authenticated flag.
        CacheCleaner.setCredentials(RuntimeEnvironment.getApplication(), user, password);
        CacheCleaner.setAuthenticated(RuntimeEnvironment.getApplication(), true);
    }
}

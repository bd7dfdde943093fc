/*
 * Follows login and logout through CacheCleaner to the listeners added with RenteroLibrary and to
 * a session state listener registered directly. It checks that each change is reported once, that
 * a lapsed session keeps the user, and that logout clears the cached files, the purchase checkbox,
 * the auth type and the username. It also checks that ClassAvailability tells a loadable class
 * from a missing one.
 */
package de.rendavia.mticket.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import de.rendavia.android.libesp.MobileShopAuthType;
import de.rendavia.android.libesp.MobileShopPrefKey;
import de.rendavia.android.libesp.SessionStateListener;
import de.rendavia.mticket.UserSessionListener;
import de.rendavia.mticket.common.CacheCleaner;
import de.rendavia.mticket.common.Prefs;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();

    @Test
    public void loginAndLogoutReachTheAppsListenersOnce() throws Exception {
        // Installs SessionListenerDispatcher on CacheCleaner (once per process, like the
        // LogoutHandler it adds; this test's context gets its own, as initialize would add it).
        RenteroLibrary.initialize(context);
        // The handler that clears the session data on logout. It is added for this context and
        // removed again in finally.
        LogoutHandler logoutHandler = new LogoutHandler(context);
        RenteroLibrary.addSessionListener(logoutHandler);
        UserSessionListener listener = new UserSessionListener() {
            @Override
            public void onUserLoggedIn() {
                events.add("in");
            }

            @Override
            public void onUserLoggedOut() {
                events.add("out");
            }
        };
        RenteroLibrary.addSessionListener(listener);
        CacheCleaner.registerListener(new SessionStateListener() {
            @Override
            public void onSessionStateChanged(boolean authenticated) {
                events.add("state " + authenticated);
            }
        });
        try {
            // Sets the auth type and the confirm checkbox so the logout can be seen resetting
            // them.
            Prefs.put(context, MobileShopPrefKey.AUTH_TYPE, MobileShopAuthType.USER_PASSWORD.name());
            Prefs.put(context, MobileShopPrefKey.CHECKBOX_CONFIRM_PURCHASE, true);
            CacheCleaner.setUsername(context, "anna");
            CacheCleaner.setAuthenticated(context, true);
            // A second true in a row reports nothing; the expected events hold only one "state
            // true", "in" for the two calls.
            CacheCleaner.setAuthenticated(context, true);
            // A lapsed session (401) keeps the user.
            CacheCleaner.setAuthenticated(context, false);
            assertEquals("anna", CacheCleaner.getUsername(context));
            // Authenticating again reports "state true" and "in" once more.
            CacheCleaner.setAuthenticated(context, true);

            File cached = new File(context.getCacheDir(), "dir/response");
            assertTrue(cached.getParentFile().mkdirs() && cached.createNewFile());
            // The first clear reports "state false" and "out" and deletes the cache directory; the
            // second clear adds no events.
            CacheCleaner.clear(context, true);
            CacheCleaner.clear(context, true);

            assertEquals(Arrays.asList("state true", "in", "state false", "state true", "in",
                    "state false", "out"), events);
            assertFalse(cached.getParentFile().exists());
            assertFalse(Prefs.getBoolean(context, MobileShopPrefKey.CHECKBOX_CONFIRM_PURCHASE, true));
            assertEquals(MobileShopAuthType.NONE, CacheCleaner.getAuthType(context));
            assertFalse(CacheCleaner.hasUsername(context));
        } finally {
            // Removed in finally so later tests in the same process don't receive these listeners'
            // events.
            RenteroLibrary.removeSessionListener(listener);
            RenteroLibrary.removeSessionListener(logoutHandler);
        }
    }

    @Test
    public void classAvailabilityTellsLoadableClasses() {
        assertTrue(ClassAvailability.isClassPresent("de.rendavia.mticket.bootstrap.LogoutHandler"));
        assertFalse(ClassAvailability.isClassPresent("de.rendavia.mticket.NoSuchClass"));
    }
}

/*
 * Drives the services menu through the shared Screens helpers. The list shrinks and grows with the
 * stored auth type, and its first item either logs out or, when the session has ended, opens the
 * login screen. The same adapter is queried again after each change, so its counts show what the
 * fragment rebuilt.
 */
package de.rendavia.mticket.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.widget.ListAdapter;
import android.widget.ListView;

import de.rendavia.android.libesp.MobileShopAuthType;
import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.Screens;
import de.rendavia.mticket.common.CacheCleaner;
import de.rendavia.mticket.fragment.account.login.LoginFragment;
import de.rendavia.mticket.options.items.BaseOptionItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The services menu shows the items of the user's auth type; its login item logs out.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceOptionFragmentTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void itemsFollowTheAuthTypeAndTheLoginItemLogsOut() {
        RenteroActivity activity = Screens.start();
        ServiceOptionFragment options = Screens.show(activity, new ServiceOptionFragment(), ServiceOptionFragment.TAG);
        // The fragment's root view is the list itself.
        ListView list = (ListView) options.getView();
        ListAdapter items = list.getAdapter();
        // without a login: login and nearby stations
        assertEquals(2, items.getCount());

        Screens.login("anna@example.org", "anna-secret");
        // Called after the login so that the adapter's items are rebuilt for the new auth type.
        options.notifyListChanged();
        assertEquals(8, items.getCount());
        BaseOptionItem login = (BaseOptionItem) items.getItem(0);
        assertEquals("Log out", login.getName());

        // Clicks position 0, which is the login item, without a row view.
        options.onItemClick(list, null, 0, 0);
        assertEquals(MobileShopAuthType.NONE, CacheCleaner.getAuthType(context));
        assertEquals(2, items.getCount());
        assertEquals("Log in", ((BaseOptionItem) items.getItem(0)).getName());

        // a user whose session ended (a 401) is sent to the login screen, not logged out
        Screens.login("anna@example.org", "anna-secret");
        // Keeps the auth type but marks the session as no longer authenticated.
        CacheCleaner.setAuthenticated(context, false);
        options.onItemClick(list, null, 0, 0);
        // Runs the queued fragment transaction so that the login fragment can be found by its tag.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(LoginFragment.TAG));
        // The auth type survives, so the user was not logged out.
        assertEquals(MobileShopAuthType.USER_PASSWORD, CacheCleaner.getAuthType(context));
    }
}

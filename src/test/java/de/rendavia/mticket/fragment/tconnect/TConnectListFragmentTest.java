/*
 * Loads the connected-services screen against the test shop. The test waits until the fragment has
 * turned the server's reply into a form and checks that the blocks are shown. It then marks one
 * connection as checked through the form's values and triggers the revoke action. Finally it waits
 * for the empty view and reads the toast that reports how many connections were revoked.
 */
package de.rendavia.mticket.fragment.tconnect;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.google.gson.JsonObject;

import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.Screens;
import de.rendavia.mticket.request.ShopServerRule;

import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The connected services as the server's form; revoking the checked one empties the list.
 */
@RunWith(RobolectricTestRunner.class)
public class TConnectListFragmentTest {

    @Rule
    public final ShopServerRule shop = new ShopServerRule();

    @Test
    public void checkedConnectionIsRevoked() throws Exception {
        Screens.login("anna@example.org", "anna-secret");
        RenteroActivity activity = Screens.start();
        final TConnectListFragment list = Screens.show(activity, new TConnectListFragment(), null);
        // form stays null until the reply has been read, so blocksContainer is checked only after
        // this wait.
        Screens.await(new Callable<Boolean>() {
            public Boolean call() {
                return list.form != null;
            }
        });
        assertEquals(View.VISIBLE, list.blocksContainer.getVisibility());

        JsonObject checked = new JsonObject();
        checked.addProperty("bikeshare", "1");
        // The values are set on the form directly, so the revoke action reads the bikeshare field
        // as checked.
        list.form.setValues(checked);
        list.performFieldAction("tconnect_revoke", null);
        // The list shows its empty view only once the revoke request has returned and no
        // connection is left.
        Screens.await(new Callable<Boolean>() {
            public Boolean call() {
                return list.emptyView.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("1 connection(s) revoked.", ShadowToast.getTextOfLatestToast());
    }
}

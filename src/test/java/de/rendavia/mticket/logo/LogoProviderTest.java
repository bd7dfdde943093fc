/*
 * Checks that a remote logo is fetched in the background from the stub shop server. The first
 * lookup returns null and starts the load, a listener's onInvalidated signals that the load
 * finished, and later lookups hand back one cached Drawable.
 */
package de.rendavia.mticket.logo;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.os.Looper;

import de.rendavia.mticket.request.ShopServerRule;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogoProviderTest {

    @Rule
    public final ShopServerRule shop = new ShopServerRule();

    @Test
    public void aRemoteLogoIsLoadedOnceAndTheListenersAreTold() throws Exception {
        final AtomicInteger told = new AtomicInteger();
        LogoProvider logos = LogoProvider.getInstance();
        logos.addListener(new LogoListener() {
            @Override
            public void onInvalidated() {
                told.incrementAndGet();
            }
        });
        String url = "https://localhost/resources/logo_sepa";
        assertNull(logos.getLogo(url));
        // Polls at most 500 times at 10 ms, about five seconds, and idles the main looper each
        // round so that callbacks posted there can run.
        for (int i = 0; i < 500 && told.get() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Drawable logo = logos.getLogo(url);
        assertNotNull(logo);
        // The second lookup must return the very same instance, so it comes from the cache rather
        // than a new load.
        assertSame(logo, logos.getLogo(url));
    }
}

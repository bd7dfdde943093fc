/*
 * Checks what the live backend builds from its host name: the mobile service API URLs, a host
 * taken from a system property, upload URLs signed per kind of file, the user agent, and the list
 * the backend registry returns.
 */
package de.rendavia.mticket.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import de.rendavia.mticket.util.HashUtil;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackendTest {

    private final Backend backend = new BackendWienerlinienLive();

    @Test
    public void apiUrlsLiveUnderMobileService() {
        assertEquals("https://localhost/index.php/mobileService/manifest", backend.getManifestUrl().toString());
        assertEquals("https://localhost/index.php/mobileService/payment_method/set_default",
                backend.getPaymentMethodSetDefaultUrl().toString());
        assertEquals("https://localhost/index.php/mobileService/customer/login/credentials/save",
                backend.getLoginCredentialsSaveUrl().toString());
        assertEquals("https://localhost/index.php/mobile/webViews/appReEntryFallback",
                backend.getAppReEntryFallbackUrl().toString());
    }

    @Test
    public void hostNameIsASetting() {
        // The host comes from this system property when it is set. Clearing it in finally keeps
        // the default localhost for the other tests.
        System.setProperty("mticket.backend.host", "shop.test");
        try {
            assertEquals("https://shop.test/index.php/mobileService/buy", backend.getBuyUrl().toString());
        } finally {
            System.clearProperty("mticket.backend.host");
        }
    }

    @Test
    public void uploadUrlsAreSignedPerPath() {
        // The signature is HashUtil.hash over host, version and kind, separated by "|". It is the
        // same for every file of one kind and differs between manifest, product and messages.
        String manifestSignature = HashUtil.hash("localhost|2017.10|manifest");
        assertEquals("https://localhost/uploads/mobile/a.json/" + manifestSignature,
                backend.getManifestUploadUrl("a.json").toString());
        assertEquals("https://localhost/uploads/mobile/b.json/" + manifestSignature,
                backend.getManifestUploadUrl("b.json").toString());
        assertEquals("https://localhost/uploads/mobile/a.json/" + HashUtil.hash("localhost|2017.10|product"),
                backend.getProductUploadUrl("a.json").toString());
        assertEquals("https://localhost/uploads/mobile/a.json/" + HashUtil.hash("localhost|2017.10|messages"),
                backend.getMessagesUploadUrl("a.json").toString());
        // The signature is 40 lowercase hexadecimal characters.
        assertTrue(manifestSignature.matches("[0-9a-f]{40}"));
    }

    @Test
    public void userAgentNamesAppBackendAndDevice() {
        // Format: host/app version/version/backend id, then manufacturer, device, quoted model,
        // "Android", release and SDK level in parentheses.
        assertEquals("localhost/3.10.1/2017.10/live (" + Build.MANUFACTURER + " " + Build.DEVICE + " - '"
                + Build.MODEL + "'; Android; " + Build.VERSION.RELEASE + ", SDK: " + Build.VERSION.SDK_INT + ")",
                backend.getUserAgent());
    }

    @Test
    public void registryGivesTheRegisteredBackendsInOrder() {
        List<Backend> backends = BackendRegistry.getBackends();
        assertEquals(1, backends.size());
        assertTrue(backends.get(0) instanceof BackendWienerlinienLive);
        // Not in the (empty) sort list: the list length plus its registry index.
        assertEquals(1, backends.get(0).getSortIndex());
        // Each call returns a new list, so a caller changing it can't change the registry.
        assertNotSame(backends, BackendRegistry.getBackends());
    }
}

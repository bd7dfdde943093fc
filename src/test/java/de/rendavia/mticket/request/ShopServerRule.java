package de.rendavia.mticket.request;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.cookie.SessionCookieHandler;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookiePolicy;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import shopstub.Shop;
import shopstub.ShopServer;

/**
 * Runs the tests against the shop server replacement (started once, on 127.0.0.1:443), with the
 * backend set up and a fresh cookie store, as RenteroFragmentActivity installs it.
 */
public class ShopServerRule extends ExternalResource {

    private static ShopServer server;

    @Override
    protected void before() throws Exception {
        synchronized (ShopServerRule.class) {
            if (server == null) {
                server = ShopServer.start(new File("stubs/data"), new File("target/stub/shop.p12"));
            }
        }
        BackendManager.initialize(RuntimeEnvironment.getApplication());
        CookieHandler.setDefault(new SessionCookieHandler(CookiePolicy.ACCEPT_ALL));
    }

    public Shop getShop() {
        return server.getShop();
    }
}

/*
 * A JUnit rule that starts the stub shop server once per JVM from the stub data and keystore.
 * Before each test it initialises the backend and installs a new SessionCookieHandler, so no
 * session carries over from the previous test. buyBikeTicket chains pricing, an unpaid buy, the
 * stub's markPaid and a second buy, the same steps that ShopRequestsTest checks one by one.
 */
package de.rendavia.mticket.request;

import android.content.Context;
import android.net.Uri;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.cookie.SessionCookieHandler;
import de.rendavia.mticket.model.buy.BuyRequestBody;
import de.rendavia.mticket.model.buy.ProductBuyInfo;
import de.rendavia.mticket.model.cart.CartProduct;
import de.rendavia.mticket.model.cartprice.CartPriceRequestBody;
import de.rendavia.mticket.request.buy.BuyRequest;
import de.rendavia.mticket.request.price.CartPriceRequest;
import de.rendavia.mticket.util.GsonProvider;
import de.rendavia.ticketkauf.service.RequestTask;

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

    /**
     * Static and set lazily, so every test class that uses the rule shares one server.
     */
    private static ShopServer server;

    @Override
    protected void before() throws Exception {
        // The class lock keeps two rules from starting the server twice.
        synchronized (ShopServerRule.class) {
            if (server == null) {
                // Both paths are relative to the working directory.
                server = ShopServer.start(new File("stubs/data"), new File("target/stub/shop.p12"));
            }
        }
        BackendManager.initialize(RuntimeEnvironment.getApplication());
        CookieHandler.setDefault(new SessionCookieHandler(CookiePolicy.ACCEPT_ALL));
    }

    /**
     * Usable only after before has run, since server stays null until then.
     */
    public Shop getShop() {
        return server.getShop();
    }

    /**
     * Buys a bike ticket and pays it, priced for the session's customer (auth 1, a stored
     * payment) or a guest (auth 2, a payment type).
     *
     * @return the ticket's id
     */
    public String buyBikeTicket(int auth, String payment) {
        Context context = RuntimeEnvironment.getApplication();
        CartPriceRequestBody cart = new CartPriceRequestBody();
        cart.getCart().addProduct(GsonProvider.getGson().fromJson("{'guid':'b1','productKey':{'id':301},'count':'1'}", CartProduct.class));
        BuyRequestBody buy = new BuyRequestBody();
        buy.setCart(cart.getCart());
        // The price data from the pricing answer must go into the buy body.
        buy.setPriceData(RequestTask.performRequest(context, new CartPriceRequest(context, cart, auth), null).getData().getPriceData());
        buy.put("id", payment);
        ProductBuyInfo unpaid = RequestTask.performRequest(context, new BuyRequest(context, buy), null).getData();
        // The first buy answer is unpaid; the last segment of its browser URL names the order to
        // mark paid, and the repeated buy then returns the ticket.
        getShop().markPaid(Uri.parse(unpaid.getBrowserData().getUrl()).getLastPathSegment());
        return RequestTask.performRequest(context, new BuyRequest(context, buy), null).getData().getPurchaseResult().getTicketId();
    }
}

package de.rendavia.mticket.request;

import android.content.Context;
import android.net.Uri;

import de.rendavia.android.libesp.MobileShopAuthType;
import de.rendavia.android.libesp.MobileShopPrefKey;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.Prefs;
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

    /** An anonymous purchase of a bike ticket (paid through the billing stand-in). */
    public String buyBikeTicket() {
        Context context = RuntimeEnvironment.getApplication();
        Prefs.putString(context, MobileShopPrefKey.AUTH_TYPE, MobileShopAuthType.ANONYMOUS.name());
        CartPriceRequestBody cart = new CartPriceRequestBody();
        cart.getCart().addProduct(GsonProvider.getGson().fromJson("{'guid':'b1','productKey':{'id':301},'count':'1'}", CartProduct.class));
        BuyRequestBody buy = new BuyRequestBody();
        buy.setCart(cart.getCart());
        buy.setPriceData(RequestTask.performRequest(context, new CartPriceRequest(context, cart, 2), null).getData().getPriceData());
        buy.put("id", "creditcard");
        ProductBuyInfo unpaid = RequestTask.performRequest(context, new BuyRequest(context, buy), null).getData();
        getShop().markPaid(Uri.parse(unpaid.getBrowserData().getUrl()).getLastPathSegment());
        return RequestTask.performRequest(context, new BuyRequest(context, buy), null).getData().getPurchaseResult().getTicketId();
    }
}

/*
 * Sends the app's request classes through RequestTask to the stub shop server and checks what
 * comes back. It covers cart prices and field errors from product definitions, a purchase that
 * needs a browser payment before it issues tickets, login by password and by session cookie, and
 * the pseudo status codes a Response takes from an exception when no answer arrived. The helpers
 * at the end turn a request into its data, its status code or, for an exception, its pseudo-code;
 * perform also asserts a 200.
 */
package de.rendavia.mticket.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.CacheCleaner;
import de.rendavia.mticket.cookie.SessionCookieHandler;
import de.rendavia.mticket.model.buy.BuyRequestBody;
import de.rendavia.mticket.model.buy.ProductBuyInfo;
import de.rendavia.mticket.model.cart.CartProduct;
import de.rendavia.mticket.model.cartprice.CartPriceRequestBody;
import de.rendavia.mticket.model.cartprice.CartPriceResponse;
import de.rendavia.mticket.model.payment.Payment;
import de.rendavia.mticket.model.ticket.Ticket;
import de.rendavia.mticket.request.buy.BuyRequest;
import de.rendavia.mticket.request.cart.CartAddRequest;
import de.rendavia.mticket.request.payment.PaymentListRequest;
import de.rendavia.mticket.request.price.CartPriceRequest;
import de.rendavia.mticket.util.GsonProvider;
import de.rendavia.ticketkauf.service.RequestTask;
import de.rendavia.ticketkauf.service.ServiceResult;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.math.BigDecimal;
import java.net.CookieHandler;
import java.net.CookiePolicy;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The requests against the shop server replacement: prices, field errors, buying, login.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopRequestsTest {

    /**
     * Starts the stub server once, and before each test resets the backend and installs a fresh
     * cookie store.
     */
    @Rule
    public final ShopServerRule shop = new ShopServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void priceIsComputedFromTheFieldValues() throws Exception {
        // (2.40 base + 2.40 for three zones - 1.20 reduced) for two tickets
        CartProduct line = price(0, "{'guid':'g1','productKey':{'id':101},'zones':'3','reduced':'yes|123456','count':'2'}");
        // Per ticket, 2.40 + 2.40 - 1.20 = 3.60, and two tickets give 7.20.
        assertEquals(new BigDecimal("7.20"), line.getPrice());
        assertEquals("EUR", line.getCurrency());
        assertFalse(line.hasFieldErrors());
    }

    @Test
    public void missingRequiredFieldIsAFieldErrorUnlessPartialInput() throws Exception {
        String noZones = "{'guid':'g1','productKey':{'id':101},'count':'1'}";
        // Mode -1 reports the missing zones as a field error and leaves the price null, while mode
        // 0 accepts the same line without errors.
        CartProduct line = price(-1, noZones);
        assertNull(line.getPrice());
        assertEquals("zones", line.getFieldErrors().get(0).getName());
        assertEquals("This field is required.", line.getFieldErrors().get(0).getParams().get("error").getAsString());
        assertFalse(price(0, noZones).hasFieldErrors());
    }

    @Test
    public void buyIsUnpaidUntilPaidThenItIssuesSignedTickets() throws Exception {
        // The stored credentials make the pricing and buying below happen as that customer.
        CacheCleaner.setCredentials(context, "anna@example.org", "anna-secret");
        CartPriceRequestBody cart = new CartPriceRequestBody();
        cart.getCart().addProduct(GsonProvider.getGson().fromJson("{'guid':'b1','productKey':{'id':301},'count':'2'}", CartProduct.class));
        // Auth 1 prices for the logged-in customer, which supplies the preselected stored payment
        // used below.
        CartPriceResponse priced = perform(new CartPriceRequest(context, cart, 1));
        BuyRequestBody buy = new BuyRequestBody();
        buy.setCart(cart.getCart());
        buy.setPriceData(priced.getPriceData());
        buy.put("id", priced.getPreselectedPayment().getId());

        // The first submit only opens a browser payment, so there is no purchase result yet.
        ProductBuyInfo unpaid = perform(new BuyRequest(context, buy));
        assertTrue(unpaid.isBrowserPayment());
        assertNull(unpaid.getPurchaseResult());

        // The last path segment of the browser URL names the order to the stub, which then marks
        // it paid.
        shop.getShop().markPaid(Uri.parse(unpaid.getBrowserData().getUrl()).getLastPathSegment());
        // Submitting the very same body again now completes the purchase.
        ProductBuyInfo bought = perform(new BuyRequest(context, buy));
        Ticket ticket = bought.getTickets().get(0);
        assertTrue(bought.getPurchaseResult().isSuccess());
        assertEquals(bought.getPurchaseResult().getTicketId(), ticket.getId());
        assertEquals("Bike ticket", ticket.getTitle().toString());

        // The empty braces make an anonymous Request subclass that fetches the raw ticket JSON, so
        // that the server's signed strings can be checked as they were sent.
        JsonObject row = perform(new Request<JsonObject>(context, BackendManager.getActiveBackend().getTicketUrl(),
                null, JsonObject.class, false) {
        }).getAsJsonArray("tickets").get(0).getAsJsonObject();
        Signature signature = Signature.getInstance("SHA256withRSA");
        // Checks meta and template each with the key from the row's Base64 X.509 certificate,
        // against its own metaSignature or templateSignature field.
        for (String part : new String[] {"meta", "template"}) {
            signature.initVerify(CertificateFactory.getInstance("X.509").generateCertificate(
                    new ByteArrayInputStream(Base64.getDecoder().decode(row.get("certificate").getAsString()))));
            signature.update(row.get(part).getAsString().getBytes(StandardCharsets.UTF_8));
            assertTrue(part, signature.verify(Base64.getDecoder().decode(row.get(part + "Signature").getAsString())));
        }
    }

    @Test
    public void wrongPasswordIsUnauthorizedRightOneOpensASession() throws Exception {
        CacheCleaner.setCredentials(context, "anna@example.org", "wrong");
        // A wrong password gives 401 and the right one gives 200.
        assertEquals(401, status(new PaymentListRequest(context)));
        CacheCleaner.setCredentials(context, "anna@example.org", "anna-secret");
        assertEquals(200, status(new PaymentListRequest(context)));

        // not stored: the session cookie alone keeps the login, also for the WebView
        CacheCleaner.setCredentials(context, "anna@example.org", null);
        List<Payment> payments = perform(new PaymentListRequest(context));
        // Expects the customer's first payment, pm-1, which arrives only because the cookie still
        // names the session.
        assertEquals("pm-1", payments.get(0).getId());
        // The same session id must also be present in the WebView's cookie manager.
        assertNotNull(SessionCookieHandler.getSessionId(android.webkit.CookieManager.getInstance()));
        // Replacing the default handler drops the stored session cookie.
        CookieHandler.setDefault(new SessionCookieHandler(CookiePolicy.ACCEPT_ALL));
        // without it, a guest's list: the types alone
        assertFalse(perform(new PaymentListRequest(context)).get(0).isStored());
    }

    @Test
    public void failuresWithoutAnswerGetPseudoCodes() {
        // Each exception maps to a fixed pseudo status: connect timeout 2, read timeout 3, unknown
        // host 0, failed handshake 5, early end of stream 1, and unparsable JSON -1.
        assertEquals(2, code(new SocketTimeoutException("connect timed out")));
        assertEquals(3, code(new SocketTimeoutException("Read timed out")));
        assertEquals(0, code(new UnknownHostException("localhost")));
        assertEquals(5, code(new SSLHandshakeException("certificate not trusted")));
        assertEquals(1, code(new EOFException()));
        assertEquals(-1, code(new JsonParseException("not JSON")));
        // With no active network, the same unknown host maps to 4 instead of 0.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(4, code(new UnknownHostException("localhost")));
    }

    /**
     * Prices one cart line in the given mode and returns it by its guid, so the line's JSON must
     * use g1.
     */
    private CartProduct price(int mode, String line) {
        CartPriceRequestBody body = new CartPriceRequestBody();
        body.getCart().addProduct(GsonProvider.getGson().fromJson(line, CartProduct.class));
        return perform(new CartAddRequest(context, body, mode)).getCart().getProduct("g1");
    }

    /**
     * Runs the request and returns its data, failing the test unless the server answered 200.
     */
    private <T> T perform(Request<T> request) {
        ServiceResult<T> result = RequestTask.performRequest(context, request, null);
        assertEquals(200, result.getResponse().getStatus().getStatusCode());
        return result.getData();
    }

    /**
     * Unlike perform, accepts any status and simply returns it.
     */
    private int status(Request<?> request) {
        return RequestTask.performRequest(context, request, null).getResponse().getStatus().getStatusCode();
    }

    /**
     * Builds a Response straight from an exception, as happens when no answer came, and reads its
     * pseudo status.
     */
    private int code(Exception e) {
        return new Response(context, e).getStatus().getStatusCode();
    }
}

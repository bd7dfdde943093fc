/*
 * Runs RequestTask with different requests against the ShopServerRule shop and records the order
 * in which its callbacks fire. onFinished comes first every time, followed by success, the
 * unauthorized listener plus failure, the error listener plus failure, or cancellation. run()
 * subclasses RequestTask so every callback and both listeners append to the shared events list. It
 * then pumps the main looper, because the request runs on a background thread and reports back on
 * the main thread.
 */
package de.rendavia.mticket;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import de.rendavia.mticket.model.buy.BuyRequestBody;
import de.rendavia.mticket.model.cartprice.CartPriceRequestBody;
import de.rendavia.mticket.model.product.RelationProduct;
import de.rendavia.mticket.model.product.RelationQuery;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.Request;
import de.rendavia.mticket.request.ShopServerRule;
import de.rendavia.mticket.request.buy.BuyRequest;
import de.rendavia.mticket.request.price.CartPriceRequest;
import de.rendavia.mticket.request.relation.RelationProductRequest;
import de.rendavia.ticketkauf.listener.HttpErrorListener;
import de.rendavia.ticketkauf.listener.UnauthorizedListener;
import de.rendavia.ticketkauf.service.ServiceResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * RequestTask against the shop server replacement: how each answer is routed.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestTaskTest {

    /**
     * The rule provides a fresh shop server for each test.
     */
    @Rule
    public final ShopServerRule shop = new ShopServerRule();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the callbacks in the order they run; each test compares the whole sequence.
     */
    private final List<String> events = new ArrayList<>();

    @Test
    public void okWithDataGoesToSuccess() throws Exception {
        run(new RelationProductRequest(context, query("line-13A")));
        // 101 is the product id of the RelationProduct that the shop returns for this ref.
        assertEquals(Arrays.asList("finished", "success 101"), events);
    }

    @Test
    public void unauthorizedGoesToTheUnauthorizedListenerOnly() throws Exception {
        // auth flag 1 prices for the logged-in customer, and nobody is logged in
        run(new CartPriceRequest(context, new CartPriceRequestBody(), 1));
        assertEquals(Arrays.asList("finished", "unauthorized", "failure"), events);
    }

    @Test
    public void otherStatusGoesToTheErrorListenerWithTheServerMessage() throws Exception {
        run(new RelationProductRequest(context, query("no-such-line")));
        // The error entry carries both the HTTP status code and the message the server sent.
        assertEquals(Arrays.asList("finished", "error 404 No product for no-such-line.", "failure"), events);
    }

    @Test
    public void requestExceptionCancels() throws Exception {
        // a buy needs a user: with none (auth type NONE) it is not made
        run(new BuyRequest(context, new BuyRequestBody()));
        // Cancellation comes after onFinished, and onFailure is not called.
        assertEquals(Arrays.asList("finished", "cancelled"), events);
    }

    /**
     * Only the ref differs between tests; it decides which product the shop answers with, or none.
     */
    private static RelationQuery query(String ref) {
        RelationQuery query = new RelationQuery();
        query.setRef(ref);
        query.setPath("/lines/13A/zone-1");
        return query;
    }

    private <T> void run(Request<T> request) throws InterruptedException {
        UnauthorizedListener auth = new UnauthorizedListener() {
            @Override
            public void onUnauthorized() {
                events.add("unauthorized");
            }
        };
        HttpErrorListener errors = new HttpErrorListener() {
            @Override
            public void onHttpError(HttpResponseStatus status) {
                events.add("error " + status.getStatusCode() + " " + status.getServerMessage());
            }
        };
        new RequestTask<T>(context, auth, errors) {
            @Override
            protected void onSuccess(T entity) {
                // The cast holds because only the relation product request ends in success in
                // these tests.
                events.add("success " + ((RelationProduct) entity).getProductId());
            }

            @Override
            protected void onFailure(ServiceResult<T> result) {
                events.add("failure");
            }

            @Override
            protected void onCancelled() {
                events.add("cancelled");
            }

            @Override
            protected void onFinished() {
                events.add("finished");
            }
        }.execute(request);
        // Polls for up to 400 rounds of 25 ms, about 10 seconds, idling the main looper each round
        // so posted callbacks run. The loop ends at the first event, so the assertions expect
        // every callback of one result to have run in that same pass.
        for (int i = 0; i < 400 && events.isEmpty(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}

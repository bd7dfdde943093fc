/*
 * Checks the app's Gson from GsonProvider against JSON the app reads and stores. Ticket components
 * get their subclass from the type member, and dates come as backend-time strings or epoch
 * milliseconds. Content items and payment methods are picked by type or id, and ContentDetail is
 * read member by member. Unknown types and unreadable dates come back as null or 0 instead of
 * failing, while a primitive in place of an object throws. The JSON uses single quotes, which
 * Gson's fromJson reads leniently.
 */
package de.rendavia.mticket.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.model.ContentDetail;
import de.rendavia.mticket.model.MobilePayMethod;
import de.rendavia.mticket.model.PaymentMethod;
import de.rendavia.mticket.model.buy.ProductBuyInfo;
import de.rendavia.mticket.model.content.ContentItem;
import de.rendavia.mticket.model.content.DateItem;
import de.rendavia.mticket.model.content.SubProductItem;
import de.rendavia.mticket.model.layout.InheritComponent;
import de.rendavia.mticket.model.ticket.AnalogClockComponent;
import de.rendavia.mticket.model.ticket.AnimatedImageComponent;
import de.rendavia.mticket.model.ticket.CircularAnimation;
import de.rendavia.mticket.model.ticket.ColorComponent;
import de.rendavia.mticket.model.ticket.Component;
import de.rendavia.mticket.model.ticket.CountdownSecurityComponent;
import de.rendavia.mticket.model.ticket.CountupSecurityComponent;
import de.rendavia.mticket.model.ticket.GradientColorComponent;
import de.rendavia.mticket.model.ticket.GyroscopeImageComponent;
import de.rendavia.mticket.model.ticket.ImageComponent;
import de.rendavia.mticket.model.ticket.LinearAnimation;
import de.rendavia.mticket.model.ticket.SecurityDotsComponent;
import de.rendavia.mticket.model.ticket.TextComponent;
import de.rendavia.mticket.model.ticket.Ticket;
import de.rendavia.mticket.model.ticket.TicketHeader;
import de.rendavia.mticket.model.ticket.TicketTemplate;
import de.rendavia.mticket.util.GsonProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppGsonTest {

    private Gson gson;

    @Before
    public void setUp() {
        // Initialized before the Gson is fetched, in the same order as at the app's start.
        BackendManager.initialize(RuntimeEnvironment.getApplication());
        gson = GsonProvider.getGson();
    }

    @Test
    public void templateHeaderComponentsKeepTheirTypesThroughStorage() {
        // The header places one component on each of its five sides, including an inherit
        // background that also carries a color and a text component with no alignment.
        String json = "{'purchaseId':'p1','backendKey':'live','content':{'type':'vdv',"
                + "'headerSettings':{'validityDays':2},'images':{'logo':'AAAA'},'header':{"
                + "'background':{'type':'inherit','color':'#ff0000'},"
                + "'left':{'type':'text','text':'Adult','color':'#000000','textSize':14,'bold':true},"
                + "'right':{'type':'animated_image','imageName':'logo','animation':{'type':'circular'}},"
                + "'top':{'type':'gradient_color','gradientType':'horizontal','colors':['#000000','#ffffff']},"
                + "'bottom':{'type':'countdown_security_method','name':'clock'}}}}";
        TicketTemplate read = gson.fromJson(json, TicketTemplate.class);
        // Stored with plain Gson, read back with the app Gson.
        TicketTemplate template = gson.fromJson(new GsonBuilder().serializeNulls().create().toJson(read),
                TicketTemplate.class);
        TicketHeader header = template.getContent().getHeader();
        assertTrue(header.getBackground() instanceof InheritComponent);
        assertEquals("Adult", ((TextComponent) header.getLeft()).getText());
        // No alignment was given in the JSON, so the text component reads back as left.
        assertEquals("left", ((TextComponent) header.getLeft()).getAlignment());
        assertTrue(((AnimatedImageComponent) header.getRight()).getAnimation() instanceof CircularAnimation);
        assertEquals(2, ((GradientColorComponent) header.getTop()).getColors().size());
        assertEquals("clock", header.getBottom().getName());
        assertTrue(header.getBottom() instanceof CountdownSecurityComponent);
        assertEquals(2, template.getContent().getHeaderSettings().getValidityDays());

        // There are twelve entries: the eleven known types in order, then 'Text' with a capital
        // letter, which matches none and reads as null, so type names are case-sensitive.
        String all = "[{'type':'inherit'},{'type':'text'},{'type':'color'},{'type':'gradient_color'},"
                + "{'type':'analog_clock'},{'type':'image'},{'type':'animated_image','animation':{'type':'linear'}},"
                + "{'type':'countdown_security_method'},{'type':'countup_security_method'},"
                + "{'type':'security_dots'},{'type':'gyroscope_image'},{'type':'Text'}]";
        Component[] components = gson.fromJson(all, Component[].class);
        Class<?>[] expected = {InheritComponent.class, TextComponent.class, ColorComponent.class,
                GradientColorComponent.class, AnalogClockComponent.class, ImageComponent.class,
                AnimatedImageComponent.class, CountdownSecurityComponent.class, CountupSecurityComponent.class,
                SecurityDotsComponent.class, GyroscopeImageComponent.class};
        // Only the first eleven are checked by class, and assertSame demands the exact class, not
        // a subclass.
        for (int i = 0; i < expected.length; i++) {
            assertSame(expected[i], components[i].getClass());
        }
        assertTrue(((AnimatedImageComponent) components[6]).getAnimation() instanceof LinearAnimation);
        assertNull(components[11]);
    }

    @Test
    public void datesAreBackendTimeOrEpochMillisAndBadOnesNull() {
        Ticket ticket = gson.fromJson("{'purchaseId':'p1','backendKey':'live',"
                + "'validFrom':'2020-01-01 10:00:00','validUntil':1577872800000}", Ticket.class);
        // 10:00 in Berlin is 09:00 UTC.
        assertEquals(1577869200000L, ticket.getValidFrom());
        // Epoch milliseconds are taken unchanged.
        assertEquals(1577872800000L, ticket.getValidUntil());
        // The window lies in the past, yet isValid is true, so it does not compare with the clock;
        // the unreadable date below gives false.
        assertTrue(ticket.isValid());
        // The id joins purchaseId and backendKey with an underscore: p1 and live give p1_live.
        assertEquals("p1_live", ticket.getId());

        // A day-first date is not in the backend format, so it reads as 0 instead of throwing.
        Ticket bad = gson.fromJson("{'validFrom':'01.01.2020','validUntil':1577872800000}", Ticket.class);
        assertEquals(0L, bad.getValidFrom());
        assertFalse(bad.isValid());
    }

    @Test
    public void contentItemsByType() {
        // 'other' is not a known content type; it reads as null in its slot without failing the
        // rest of the array.
        ContentItem[] items = gson.fromJson(
                "[{'type':'date'},{'type':'subproduct','productId':42,'label':'Zone 100'},{'type':'other'}]",
                ContentItem[].class);
        assertTrue(items[0] instanceof DateItem);
        assertEquals(42L, ((SubProductItem) items[1]).getProductId());
        assertEquals("Zone 100", items[1].getLabel());
        assertNull(items[2]);
    }

    @Test
    public void paymentMethodsByIdWithoutRecursion() {
        // The id mobile_pay selects MobilePayMethod, which also makes isAppPayment true.
        ProductBuyInfo app = gson.fromJson("{'paymentMethod':{'id':'mobile_pay'}}", ProductBuyInfo.class);
        assertTrue(app.isAppPayment());
        assertTrue(app.getPaymentMethod() instanceof MobilePayMethod);

        PaymentMethod other = gson.fromJson("{'id':'creditcard'}", PaymentMethod.class);
        // Another id yields exactly the base PaymentMethod class, and an object without an id
        // yields null.
        assertSame(PaymentMethod.class, other.getClass());
        assertEquals("creditcard", other.getId());
        assertNull(gson.fromJson("{'name':'no id'}", PaymentMethod.class));
    }

    @Test
    public void contentDetailIsMappedMemberByMember() {
        // The unknown member is skipped; title and text fill the public fields.
        ContentDetail detail = gson.fromJson("{'title':'Zones','text':'All zones','unknown':1}",
                ContentDetail.class);
        assertEquals("Zones", detail.title);
        assertEquals("All zones", detail.text);
        // A JSON null reads as null, not as an empty detail.
        assertNull(gson.fromJson("null", ContentDetail.class));
        try {
            gson.fromJson("'text only'", ContentDetail.class);
            fail();
        } catch (JsonParseException expected) {
            // a primitive is no detail
        }
    }
}

/*
 * Writes each Parcelable into a Parcel and reads it back, then checks that every field survives.
 * The values cover locations with and without coordinates, a ticket with nested and null
 * locations, a hand-built product reference, ident codes, activity results carrying an Intent,
 * payment groups with fees, and a cart request whose lines were parsed from JSON. Most values are
 * built through the app's Gson, so they match what the app parses.
 */
package de.rendavia.mticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.buyticket.payment.PaymentGroup;
import de.rendavia.mticket.model.cart.CartProduct;
import de.rendavia.mticket.model.cartprice.CartPriceRequestBody;
import de.rendavia.mticket.model.location.BaseLocation;
import de.rendavia.mticket.model.payment.Payment;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.util.GsonProvider;
import de.rendavia.mticket.view.Ident;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ParcelRoundTripTest {

    @Before
    public void setUp() {
        BackendManager.initialize(RuntimeEnvironment.getApplication());
    }

    private static <T extends Parcelable> T roundTrip(T value) {
        Parcel parcel = Parcel.obtain();
        // Flags 0 means a plain write. The position is rewound so the read starts at the value
        // just written.
        parcel.writeParcelable(value, 0);
        parcel.setDataPosition(0);
        // The value's class loader lets readParcelable find its CREATOR.
        T copy = parcel.readParcelable(value.getClass().getClassLoader());
        // Recycling returns the parcel to the pool once the copy has been read.
        parcel.recycle();
        return copy;
    }

    private static <T> T fromJson(String json, Class<T> type) {
        // The app's Gson parses the single-quoted JSON used here the way the app does.
        return GsonProvider.getGson().fromJson(json, type);
    }

    @Test
    public void hostTicketAndLocationCrossWhole() {
        final BaseLocation station = fromJson("{'id':'at:1','type':1,'name':'Karlsplatz','region':'Wien',"
                + "'completeName':'Wien, Karlsplatz','lat':48.2,'lon':16.37}", BaseLocation.class);
        final ParcelableTmsLocation start = roundTrip(new ParcelableTmsLocation(station));
        assertEquals("at:1", start.getTMSIdentifier());
        assertEquals(1, start.getTMSType());
        assertEquals("Wien", start.getTMSRegion());
        assertEquals(16.37, start.getTMSGeoLocation().getLongitude(), 0);
        // This location has no lat or lon, so its geo location comes back null.
        final ParcelableTmsLocation nowhere = roundTrip(new ParcelableTmsLocation(
                fromJson("{'id':'at:2','name':'Ring'}", BaseLocation.class)));
        assertNull(nowhere.getTMSGeoLocation());

        // An anonymous ticket with a null destination and a via list that holds a location without
        // coordinates.
        SimpleProduct product = roundTrip(new SimpleProduct(new TmsIdentifiedTicket() {
            public String getTMSIdentifier() { return "single"; }
            public BigDecimal getTMSPrice() { return new BigDecimal("2.40"); }
            public String getTMSCurrency() { return "EUR"; }
            public int getTMSQuantity() { return 2; }
            public Date getTMSValidityBegin() { return new Date(1000L); }
            public TmsLocation getTMSStartLocation() { return start; }
            public TmsLocation getTMSDestinationLocation() { return null; }
            public List<TmsLocation> getTMSViaLocations() { return Arrays.<TmsLocation>asList(nowhere, start); }
            public List<String> getTMSTariffZoneIdentifiers() { return Collections.singletonList("100"); }
        }));
        assertEquals("single", product.getIdentifier());
        assertEquals(new BigDecimal("2.40"), product.getPrice());
        assertEquals("EUR", product.getCurrency().getCurrencyCode());
        assertEquals(2, product.getQuantity());
        assertEquals(1000L, product.getValidityBegin().getTime());
        assertEquals(48.2, product.getStartLocation().getTMSGeoLocation().getLatitude(), 0);
        // The via list keeps its order, with the Ring location at index 0 ahead of start.
        assertEquals("Ring", product.getViaLocations().get(0).getTMSName());
        assertEquals(2, product.getViaLocations().size());
        assertNull(product.getDestinationLocation());
        assertEquals(Collections.singletonList("100"), product.getTariffZoneIdentifiers());
    }

    @Test
    public void productReferenceCrossesWhole() {
        Parcel parcel = Parcel.obtain();
        // The parcel is built in the order the CREATOR reads it: the product, then the reference,
        // then the path.
        parcel.writeParcelable(fromJson("{'id':7,'name':'Single ticket','type':'relational'}",
                BaseProduct.class), 0);
        parcel.writeString("ref-1");
        parcel.writeString("a/b");
        parcel.setDataPosition(0);
        ProductPathReference reference = roundTrip(ProductPathReference.CREATOR.createFromParcel(parcel));
        parcel.recycle();
        assertEquals(7, reference.getProduct().getId());
        assertEquals("Single ticket", reference.getProduct().getName());
        assertEquals("ref-1", reference.getTMSReference());
        assertEquals("a/b", reference.getTMSPath());
    }

    @Test
    public void resultsCodesAndPaymentGroupsCrossWhole() {
        IdentCode code = new IdentCode(new Ident(0, "payment_method", "Pan"), 31);
        // Equality after the trip shows the ident and the code 31 both survived.
        assertEquals(code, roundTrip(code));

        Intent data = new Intent("done").putExtra("id", "42");
        // Request code 27 and result -1, which is Activity.RESULT_OK, with an Intent whose extra
        // must come through too.
        ActivityResult result = roundTrip(new ActivityResult(27, -1, data));
        assertEquals(new ActivityResult(27, -1, data), result);
        assertEquals("42", result.getData().getStringExtra("id"));

        PaymentGroup group = new PaymentGroup("Stored");
        // The payment carries a nested fee, so the group's trip has to carry nested objects as
        // well.
        group.addPayment(fromJson("{'id':'card','name':'Visa','default':true,'fee':{'valid':true,'feeText':'1 EUR'}}",
                Payment.class));
        PaymentGroup copy = roundTrip(group);
        assertEquals("Stored", copy.getName());
        Payment payment = copy.getPayments().get(0);
        assertEquals("Visa", payment.getName());
        assertEquals(true, payment.isDefault());
        assertEquals("1 EUR", payment.getFee().getFeeText());
    }

    @Test
    public void cartLinesKeepTheirFormValuesWhenTheRequestIsCopied() {
        CartPriceRequestBody request = new CartPriceRequestBody();
        // The quantity is given as a string and comes back as the string "2".
        CartProduct line = fromJson("{'quantity':'2','start_location':{'id':'at:1'}}", CartProduct.class);
        line.setGuid("g1");
        request.getCart().addProduct(line);
        // The line is found again by the guid set after parsing.
        CartProduct copy = roundTrip(request).getCart().getProduct("g1");
        // Checking the serialised form shows that the copy would still send the values parsed from
        // the form.
        JsonObject json = GsonProvider.getGson().toJsonTree(copy).getAsJsonObject();
        assertEquals("2", json.get("quantity").getAsString());
        assertEquals("at:1", json.getAsJsonObject("start_location").get("id").getAsString());
        assertEquals("g1", json.get("guid").getAsString());
    }
}

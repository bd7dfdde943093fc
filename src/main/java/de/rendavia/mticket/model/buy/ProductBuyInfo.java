/*
 * Gson model of the server's answer to a buy. It tells the caller whether payment continues in the
 * app or in a browser, and carries the lines, cart changes and missing customer data, plus the
 * final result. Presence checks such as isAppPayment and hasCartChanges are derived from whether
 * the member was sent at all.
 */
package de.rendavia.mticket.model.buy;

import com.google.gson.JsonObject;

import de.rendavia.mticket.model.BrowserData;
import de.rendavia.mticket.model.PaymentMethod;
import de.rendavia.mticket.model.cartprice.CartPrice;
import de.rendavia.mticket.model.payment.Payment;
import de.rendavia.mticket.model.product.FieldDefinition;
import de.rendavia.mticket.model.product.SelectedProduct;
import de.rendavia.mticket.model.ticket.Ticket;

import java.util.Collections;
import java.util.List;

/**
 * Response of the buy request: {"paymentMethod" (paid in the app), "browserData" (paid in a
 * browser), "payment" (to complete), "ticketItems", "bonusItems", "feeItems", "cartChanges",
 * "customerDataMissing", "customer", "missingCustomerFields", "purchaseResult", "tickets"}.
 */
public class ProductBuyInfo {

    private PaymentMethod paymentMethod;
    private BrowserData browserData;
    private Payment payment;
    private List<SelectedProduct> ticketItems;
    private List<SelectedProduct> bonusItems;
    private List<SelectedProduct> feeItems;
    private CartPrice cartChanges;
    private boolean customerDataMissing;
    private JsonObject customer;
    private List<FieldDefinition> missingCustomerFields;
    private PurchaseResult purchaseResult;
    private List<Ticket> tickets;

    public boolean isAppPayment() {
        // Decided only by the presence of paymentMethod; the browser check below is independent,
        // so callers choose which one to test first.
        return paymentMethod != null;
    }

    public PaymentMethod getPaymentMethod() {
        return paymentMethod;
    }

    public boolean isBrowserPayment() {
        return browserData != null;
    }

    public BrowserData getBrowserData() {
        return browserData;
    }

    public Payment getPayment() {
        return payment;
    }

    public boolean hasTicketItems() {
        return ticketItems != null && !ticketItems.isEmpty();
    }

    public List<SelectedProduct> getTicketItems() {
        // The list getters go through orEmpty, so they never return null, while the has methods
        // still tell an absent or empty list from a filled one.
        return orEmpty(ticketItems);
    }

    public boolean hasBonusItems() {
        return bonusItems != null && !bonusItems.isEmpty();
    }

    public List<SelectedProduct> getBonusItems() {
        return orEmpty(bonusItems);
    }

    public boolean hasFeeItems() {
        return feeItems != null && !feeItems.isEmpty();
    }

    public List<SelectedProduct> getFeeItems() {
        return orEmpty(feeItems);
    }

    public boolean hasCartChanges() {
        // True whenever the member was present, even if the cart it holds has no lines.
        return cartChanges != null;
    }

    public CartPrice getCartChanges() {
        return cartChanges;
    }

    public boolean isCustomerDataMissing() {
        // A missing member reads as false.
        return customerDataMissing;
    }

    public JsonObject getCustomer() {
        return customer;
    }

    public List<FieldDefinition> getMissingCustomerFields() {
        // Never null, for the same reason as the item lists.
        return orEmpty(missingCustomerFields);
    }

    public PurchaseResult getPurchaseResult() {
        return purchaseResult;
    }

    public List<Ticket> getTickets() {
        // Unlike the other lists this one is not wrapped, so it is null when the server sends no
        // tickets.
        return tickets;
    }

    private static <T> List<T> orEmpty(List<T> list) {
        // The empty fallback is Collections.emptyList, which is immutable; adding to it throws
        // UnsupportedOperationException, whereas a list that was sent is returned live.
        return list != null ? list : Collections.<T>emptyList();
    }
}

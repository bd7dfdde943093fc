/*
 * Gson model of the priced cart, and also the working cart that code edits. Lines are held in one
 * mutable list and found or removed by guid. Both getProducts and getItems expose that same live
 * list, and reset clears it in place. The other members come from the server's response and have
 * no setters, except state.
 */
package de.rendavia.mticket.model.cartprice;

import com.google.gson.JsonObject;

import de.rendavia.mticket.model.cart.CartProduct;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The cart: {"items" (cart lines), "state", "total", "errors" (field name → message), "form"
 * {"fields", "errors"}, "checkout" {"type"}, "summary"}.
 */
public class CartPrice {

    /**
     * Starts empty so a cart built in code can take lines; when Gson reads an items member, it
     * replaces this list with the one read.
     */
    private List<CartProduct> items = new ArrayList<>();
    private String state;
    private BigDecimal total;
    private Map<String, String> errors;
    private CartForm form;
    private Checkout checkout;
    private JsonObject summary;

    /**
     * @return the line with that guid, or null
     */
    public CartProduct getProduct(String guid) {
        for (CartProduct item : items) {
            // Returns the first line whose guid equals the argument; lines without a guid never
            // match, so a null guid always gives null.
            if (item.getId() != null && item.getId().equals(guid)) {
                return item;
            }
        }
        return null;
    }

    public void addProduct(CartProduct product) {
        items.add(product);
    }

    public void removeProduct(String guid) {
        // Removes every line with that guid, not just the first; the iterator's remove avoids
        // ConcurrentModificationException.
        for (Iterator<CartProduct> it = items.iterator(); it.hasNext(); ) {
            CartProduct item = it.next();
            if (item.getId() != null && item.getId().equals(guid)) {
                it.remove();
            }
        }
    }

    public Iterable<CartProduct> getProducts() {
        // Returns the same live list as getItems, only typed for iteration.
        return items;
    }

    public List<CartProduct> getItems() {
        return items;
    }

    public void setItems(List<CartProduct> items) {
        // The given list is stored itself, so later changes by either side show in both.
        this.items = items;
    }

    /**
     * Empties the cart and drops its state, total and errors.
     */
    public void reset() {
        // Clears the current list in place, so a list passed to setItems is emptied for its owner
        // too; form, checkout and summary are kept.
        items.clear();
        state = null;
        total = null;
        errors = null;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public BigDecimal getTotal() {
        return total;
    }

    public boolean hasErrors() {
        return errors != null && !errors.isEmpty();
    }

    public Map<String, String> getErrors() {
        return errors;
    }

    public CartForm getForm() {
        return form;
    }

    public Checkout getCheckout() {
        return checkout;
    }

    public JsonObject getSummary() {
        return summary;
    }
}

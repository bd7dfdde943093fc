/*
 * Serves the mobile service paths from in-memory state. call dispatches by path under the instance
 * lock, reading the catalogue and customers loaded once from the data folder. Quotes, orders,
 * payment registrations, issued tickets, logs and the paid set live only in memory. One counter,
 * sequence, numbers quotes, orders, ticket numbers, customers, registrations and payment methods
 * alike. A buy prices every line through priceCart, reuses the order tied to its price quote so
 * repeated buys wait on the same id, and issues signed ticket rows once that id is marked paid.
 * Tickets are kept under the session's owner string: a guest's under its session id, a customer's
 * under its login.
 */
package shopstub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * The shop's business on its own data (stubs/data): catalogue, prices and field errors, customers
 * and their payment methods, orders, and the tickets it issues for paid orders, signed with the
 * server's key. Billing is a stand-in that answers unpaid: only {@link #markPaid} (a Java call,
 * made by a test) pays an order or confirms a payment registration; no HTTP call can.
 */
public final class Shop {

    /** A failed call: answered with the code and {"message"}. */
    static final class ShopError extends RuntimeException {
        final int code;

        ShopError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** A client's session (cookie "session"): the customer once logged in, else a guest. */
    static final class Session {
        final String id;
        JsonObject customer;
        String backendKey = "live";
        /** A guest's payment methods, added for the purchase under way and stored on no customer. */
        final JsonObject guest = new JsonObject();

        Session(String id) {
            this.id = id;
            guest.addProperty("login", owner());
            guest.add("payments", new JsonArray());
        }

        String owner() {
            return customer != null ? "customer:" + str(customer, "login") : "guest:" + id;
        }
    }

    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static final String HOST = "https://localhost";

    private final File dataDir;
    private final JsonObject catalogue;
    private final JsonArray customers;
    private final PrivateKey key;
    private final String certificate;
    private final Map<String, JsonObject> quotes = new HashMap<>();
    private final Map<String, JsonObject> orders = new HashMap<>();
    private final Map<String, String> registrations = new HashMap<>();
    private final Map<String, List<JsonObject>> tickets = new HashMap<>();
    private final Set<String> paid = new HashSet<>();
    private final List<JsonObject> logs = new ArrayList<>();
    private int sequence = 1000;

    Shop(File dataDir, PrivateKey key, Certificate certificate) throws Exception {
        this.dataDir = dataDir;
        this.catalogue = read("catalogue.json").getAsJsonObject();
        this.customers = read("customers.json").getAsJsonArray();
        this.key = key;
        this.certificate = Base64.getEncoder().encodeToString(certificate.getEncoded());
    }

    private JsonElement read(String name) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8));
    }

    // ---- Java API (tests) ----

    /** The billing stand-in's only way to pay: marks an order or payment registration paid. */
    public synchronized void markPaid(String id) {
        paid.add(id);
    }

    /** The log rows received so far. */
    public synchronized List<JsonObject> getLogs() {
        return new ArrayList<>(logs);
    }

    // ---- the services of /index.php/mobileService/<path> ----

    synchronized JsonElement call(String path, Session s, JsonObject body, Map<String, String> query) {
        switch (path) {
            case "manifest": return manifest(s);
            case "product": return products(ids(body, query));
            case "productPresets": return wrap("presets", catalogue.get("presets"));
            case "messages": return wrap("messages", catalogue.get("messages"));
            case "resource_list": return resourceList();
            case "cartPrice": return cartPrice(s, body);
            case "buy": return buy(s, body);
            case "sync": return sync(s);
            case "ticket": return ticketRows(s, ids(body, query));
            case "log": return log(body);
            case "product/external": return externalProduct(body);
            case "stations/near": return nearStations(query);
            case "stations/search": return searchStations(query);
            case "customer/fields": return customerFields(s.customer);
            case "customer/save": return saveCustomer(s, body);
            default: return customerCall(path, s, body);
        }
    }

    /** The services for a logged-in customer (401 without one); a guest may list and add payment methods. */
    private JsonElement customerCall(String path, Session s, JsonObject body) {
        JsonObject c = path.matches("payment_method/(list|add)") ? payer(s)
                : path.matches("(payment_method|customer|connect)/.*|requestReceipt") ? customer(s) : null;
        switch (path) {
            case "payment_method/list": return paymentList(c);
            case "payment_method/add": return addPayment(c, body);
            case "payment_method/remove": return removePayment(c, str(body, "id"));
            case "payment_method/set_default": return setDefaultPayment(c, str(body, "id"));
            case "customer/credit": return c.get("credits");
            case "customer/login/credentials/fields": return credentialFields(c);
            case "customer/login/credentials/save": return saveCredentials(c, body);
            case "connect/list": return wrap("blocks", connectionBlocks(c));
            case "connect/revoke": return revokeConnections(c, body);
            case "requestReceipt": return receipt(c, str(body, "basketGuid"));
            default: throw new ShopError(404, "Unknown service " + path);
        }
    }

    /** Basic authentication: the customer whose login and password match, else null. */
    synchronized JsonObject login(String login, String password) {
        JsonObject c = findCustomer(login);
        return c != null && str(c, "password").equals(password) ? c : null;
    }

    private JsonObject customer(Session s) {
        if (s.customer == null) {
            throw new ShopError(401, "Please log in.");
        }
        return s.customer;
    }

    /** Whose payment methods a session uses: its customer's, or a guest's own. */
    private static JsonObject payer(Session s) {
        return s.customer != null ? s.customer : s.guest;
    }

    private JsonObject findCustomer(String login) {
        for (JsonElement c : customers) {
            if (str(c.getAsJsonObject(), "login").equalsIgnoreCase(String.valueOf(login))) {
                return c.getAsJsonObject();
            }
        }
        return null;
    }

    // ---- catalogue ----

    private JsonObject manifest(Session s) {
        JsonArray products = new JsonArray();
        JsonArray relations = new JsonArray();
        for (JsonElement e : catalogue.getAsJsonArray("products")) {
            JsonObject p = servedProduct(e.getAsJsonObject());
            p.remove("blocks");
            products.add(p);
            for (JsonElement category : e.getAsJsonObject().getAsJsonArray("categories")) {
                JsonObject r = new JsonObject();
                r.add("product", p.get("id"));
                r.add("category", category);
                r.addProperty("level", 0);
                relations.add(r);
            }
        }
        JsonObject m = new JsonObject();
        m.add("categories", catalogue.get("categories"));
        m.add("products", products);
        m.add("relations", relations);
        m.addProperty("hash", hash((catalogue.get("categories").toString() + products).getBytes(StandardCharsets.UTF_8)));
        m.add("personalTopSellers", topSellers(s));
        return m;
    }

    /** The customer's products bought most often, with the values bought last. */
    private JsonArray topSellers(Session s) {
        Map<String, JsonObject> byProduct = new HashMap<>();
        List<JsonObject> top = new ArrayList<>();
        for (JsonObject t : ticketsOf(s)) {
            JsonObject meta = JsonParser.parseString(str(t, "meta")).getAsJsonObject();
            JsonObject line = meta.getAsJsonObject("product");
            String id = str(productOf(line), "id");
            JsonObject entry = byProduct.get(id);
            if (entry == null) {
                entry = new JsonObject();
                entry.addProperty("customerCode", str(s.customer, "customerCode"));
                entry.addProperty("productId", Long.parseLong(id));
                entry.addProperty("weight", 0);
                byProduct.put(id, entry);
                top.add(entry);
            }
            entry.addProperty("name", str(meta, "title"));
            entry.addProperty("description", str(meta, "description"));
            entry.addProperty("parameters", line.toString());
            entry.addProperty("parametersHash", hash(line.toString().getBytes(StandardCharsets.UTF_8)));
            entry.addProperty("weight", entry.get("weight").getAsInt() + 1);
        }
        top.sort((a, b) -> b.get("weight").getAsInt() - a.get("weight").getAsInt());
        JsonArray out = new JsonArray();
        for (JsonObject entry : top) {
            entry.addProperty("order", out.size());
            out.add(entry);
        }
        return out;
    }

    private JsonObject products(List<String> ids) {
        JsonArray out = new JsonArray();
        for (JsonElement e : catalogue.getAsJsonArray("products")) {
            JsonObject p = e.getAsJsonObject();
            if (ids.isEmpty() || ids.contains(str(p, "id"))) {
                out.add(servedProduct(p));
            }
        }
        return wrap("products", out);
    }

    /** A product as the app reads it: the catalogue's own rules (price, validity) left out. */
    private JsonObject servedProduct(JsonObject p) {
        JsonObject served = p.deepCopy();
        served.remove("price");
        served.remove("validMinutes");
        served.addProperty("startingPrice", str(p.getAsJsonObject("price"), "base"));
        served.addProperty("currency", str(catalogue, "currency"));
        JsonObject category = new JsonObject();
        category.add("id", p.getAsJsonArray("categories").get(0));
        served.add("category", category);
        return served;
    }

    private JsonObject product(String id) {
        for (JsonElement e : catalogue.getAsJsonArray("products")) {
            if (str(e.getAsJsonObject(), "id").equals(id)) {
                return e.getAsJsonObject();
            }
        }
        throw new ShopError(404, "Unknown product " + id);
    }

    /** The catalogue product of a cart line: that of its relation (ref, path), else its productKey's. */
    private JsonObject productOf(JsonObject line) {
        JsonElement relation = line.get("relationData");
        if (relation != null && relation.isJsonObject()) {
            return product(str(relation(relation.getAsJsonObject()), "productId"));
        } else if (line.get("productKey") == null || !line.get("productKey").isJsonObject()) {
            throw new ShopError(400, "A cart line names no product.");
        }
        return product(str(line.getAsJsonObject("productKey"), "id"));
    }

    private JsonObject relation(JsonObject reference) {
        for (JsonElement e : catalogue.getAsJsonArray("relations")) {
            JsonObject r = e.getAsJsonObject();
            if (str(r, "ref").equals(str(reference, "ref")) && str(r, "path").equals(str(reference, "path"))) {
                return r;
            }
        }
        throw new ShopError(404, "No product for " + str(reference, "ref") + ".");
    }

    private static List<JsonObject> fields(JsonObject product) {
        List<JsonObject> fields = new ArrayList<>();
        for (JsonElement block : product.getAsJsonArray("blocks")) {
            for (JsonElement f : block.getAsJsonObject().getAsJsonArray("fields")) {
                fields.add(f.getAsJsonObject());
            }
        }
        return fields;
    }

    private JsonObject resourceList() {
        JsonArray list = new JsonArray();
        StringBuilder all = new StringBuilder();
        for (JsonElement e : catalogue.getAsJsonArray("resources")) {
            JsonObject r = e.getAsJsonObject();
            byte[] data = resource(str(r, "identifier"));
            JsonObject item = new JsonObject();
            item.add("identifier", r.get("identifier"));
            item.addProperty("hash", hash(data));
            item.add("mimetype", r.get("mimetype"));
            item.addProperty("size", data.length);
            item.addProperty("url", HOST + "/resources/" + str(r, "identifier"));
            list.add(item);
            all.append(item.get("hash").getAsString());
        }
        JsonObject out = wrap("resources", list);
        out.addProperty("hash", hash(all.toString().getBytes(StandardCharsets.UTF_8)));
        return out;
    }

    /** The bytes of a resource file, or null for an unknown identifier. */
    synchronized byte[] resource(String identifier) {
        JsonObject r = resourceEntry(identifier);
        try {
            return r == null ? null : Files.readAllBytes(new File(dataDir, "resources/" + str(r, "file")).toPath());
        } catch (IOException x) {
            throw new ShopError(500, x.getMessage());
        }
    }

    synchronized String mimetype(String identifier) {
        return str(resourceEntry(identifier), "mimetype");
    }

    private JsonObject resourceEntry(String identifier) {
        for (JsonElement e : catalogue.getAsJsonArray("resources")) {
            if (str(e.getAsJsonObject(), "identifier").equals(identifier)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    // ---- prices ----

    /**
     * Prices one cart line. Mode 0 (refresh) counts a missing required value as no error but as
     * no price; -1 and 1 report it. mode 1 also looks for a similar valid ticket of the owner.
     */
    private JsonObject priceLine(JsonObject line, int mode, Session s) {
        JsonObject product = productOf(line);
        JsonObject rule = product.getAsJsonObject("price");
        JsonArray errors = new JsonArray();
        BigDecimal price = new BigDecimal(str(rule, "base"));
        int quantity = 1;
        boolean complete = true;
        for (JsonObject field : fields(product)) {
            String name = str(field, "name");
            String value = value(line.get(name));
            JsonObject params = field.has("params") ? field.getAsJsonObject("params") : new JsonObject();
            if (value == null) {
                if (params.has("required") && params.get("required").getAsBoolean()) {
                    complete = false;
                    if (mode != 0) {
                        errors.add(fieldError(field, null, "This field is required."));
                    }
                }
                continue;
            }
            String message = check(field, params, line.get(name), value);
            if (message != null) {
                errors.add(fieldError(field, value, message));
                continue;
            }
            String key = value.split("\\|")[0];
            JsonObject surcharges = rule.has("surcharges") ? rule.getAsJsonObject("surcharges") : new JsonObject();
            if (surcharges.has(name) && surcharges.getAsJsonObject(name).has(key)) {
                price = price.add(new BigDecimal(surcharges.getAsJsonObject(name).get(key).getAsString()));
            }
            if (name.equals(str(rule, "quantity"))) {
                quantity = Integer.parseInt(key);
            }
        }
        JsonObject priced = line.deepCopy();
        for (String member : new String[] {"price", "currency", "priceLabel", "fieldErrors", "similarPurchase"}) {
            priced.remove(member);
        }
        priced.addProperty("allowsAnonymousPurchase", product.get("anonymous").getAsBoolean());
        if (errors.size() > 0) {
            priced.add("fieldErrors", errors);
        } else if (complete) {
            BigDecimal total = price.multiply(BigDecimal.valueOf(quantity));
            priced.addProperty("price", total);
            priced.addProperty("currency", str(catalogue, "currency"));
            priced.addProperty("priceLabel", total + " " + str(catalogue, "currency"));
        }
        if (!bool(line, "similarPurchaseConfirmed")) {
            priced.addProperty("similarPurchase", hasValidTicket(s, str(product, "id")));
        }
        return priced;
    }

    /** The value of a field as text; null when empty ({} and [] too). */
    private static String value(JsonElement e) {
        if (e == null || e.isJsonNull()
                || e.isJsonObject() && e.getAsJsonObject().size() == 0
                || e.isJsonArray() && e.getAsJsonArray().size() == 0) {
            return null;
        }
        String text = e.isJsonPrimitive() ? e.getAsString() : e.toString();
        return text.isEmpty() || "{}".equals(text) ? null : text;
    }

    /** The error message of a value that the field's definition does not allow, else null. */
    private static String check(JsonObject field, JsonObject params, JsonElement raw, String value) {
        String type = str(field, "type");
        if ("choice".equals(type)) {
            String[] parts = value.split("\\|", 2);
            for (JsonElement c : params.getAsJsonArray("choices")) {
                JsonObject choice = c.getAsJsonObject();
                if (str(choice, "key").equals(parts[0])) {
                    String pattern = str(choice, "field2_pattern");
                    return pattern == null || parts.length == 2 && parts[1].matches(pattern)
                            ? null : "Please check " + str(choice, "field2_label") + ".";
                }
            }
            return "Please choose one of the offered values.";
        } else if ("range_choice".equals(type) || "number".equals(type)) {
            try {
                int n = Integer.parseInt(value);
                return n < params.get("min").getAsInt() || n > params.get("max").getAsInt()
                        ? "Please choose from " + params.get("min") + " to " + params.get("max") + "." : null;
            } catch (NumberFormatException x) {
                return "Please enter a number.";
            }
        } else if ("location".equals(type) || "via".equals(type)) {
            int count = raw.isJsonArray() ? raw.getAsJsonArray().size() : 1;
            return params.has("min") && count < params.get("min").getAsInt()
                    || params.has("max") && count > params.get("max").getAsInt() ? "Please choose a valid number of stations." : null;
        }
        String pattern = str(params, "pattern");
        return pattern == null || value.matches(pattern) ? null : "Please check this value.";
    }

    /** A field error: the field's definition with the value sent and params.error = the message. */
    private static JsonObject fieldError(JsonObject field, String value, String message) {
        JsonObject error = field.deepCopy();
        error.addProperty("value", value);
        JsonObject params = error.has("params") ? error.getAsJsonObject("params") : new JsonObject();
        params.addProperty("error", message);
        error.add("params", params);
        return error;
    }

    private boolean hasValidTicket(Session s, String productId) {
        long now = System.currentTimeMillis();
        for (JsonObject t : ticketsOf(s)) {
            JsonObject meta = JsonParser.parseString(str(t, "meta")).getAsJsonObject();
            if (str(productOf(meta.getAsJsonObject("product")), "id").equals(productId)
                    && meta.get("validUntil").getAsLong() > now) {
                return true;
            }
        }
        return false;
    }

    /** Prices a cart; "auth" 1 needs a logged-in customer, 2 prices for a guest. */
    private JsonObject cartPrice(Session s, JsonObject body) {
        int auth = body.has("auth") ? body.get("auth").getAsInt() : 0;
        if (auth == 1) {
            customer(s);
        }
        int mode = body.has("mode") ? body.get("mode").getAsInt() : 1;
        JsonObject customer = auth == 2 ? null : s.customer;
        JsonObject cart = priceCart(lines(body), mode, s);
        JsonObject form = new JsonObject();
        JsonArray formFields = new JsonArray();
        for (JsonElement e : cart.getAsJsonArray("items")) {
            JsonObject line = e.getAsJsonObject();
            formFields.add(row("line_" + str(line, "guid"), str(productOf(line), "name"), str(line, "priceLabel")));
        }
        formFields.add(row("cart_total", "Total", cart.get("total").isJsonNull() ? null
                : cart.get("total").getAsString() + " " + str(catalogue, "currency")));
        formFields.add(paymentMethod());
        form.add("fields", formFields);
        form.add("errors", new JsonObject());
        cart.add("form", form);
        JsonObject checkout = new JsonObject();
        checkout.addProperty("type", customer == null ? "anonymous" : "customer");
        cart.add("checkout", checkout);

        JsonObject quote = new JsonObject();
        quote.addProperty("quote", "Q" + (++sequence));
        quote.add("total", cart.get("total"));
        quotes.put(str(quote, "quote"), new JsonObject());

        JsonObject out = new JsonObject();
        out.addProperty("failed", cart.get("total").isJsonNull());
        out.add("priceInfo", quote);
        out.add("cart", cart);
        JsonArray missing = customer == null ? new JsonArray() : missingCustomerFields(customer);
        out.addProperty("customerDataRequired", mode == 1 && missing.size() > 0);
        out.add("customer", customer == null ? new JsonObject() : customer.get("fields"));
        out.add("customerFields", missing);
        JsonArray payments = paymentList(customer);
        out.add("paymentMethods", payments);
        // A customer's default payment; a guest pays with a type, chosen in the summary form.
        for (JsonElement p : payments) {
            if (bool(p.getAsJsonObject(), "default") || customer == null) {
                out.add("preselectedPayment", p);
                break;
            }
        }
        out.add("requiredFields", new JsonArray());
        return out;
    }

    private static JsonArray lines(JsonObject body) {
        JsonObject cart = body.has("cart") && body.get("cart").isJsonObject() ? body.getAsJsonObject("cart") : body;
        return cart.has("items") ? cart.getAsJsonArray("items") : new JsonArray();
    }

    /** The cart priced line by line: {"items", "state", "total" (null unless every line has a price), "errors", "summary"}. */
    private JsonObject priceCart(JsonArray lines, int mode, Session s) {
        JsonArray items = new JsonArray();
        BigDecimal total = BigDecimal.ZERO;
        for (JsonElement e : lines) {
            JsonObject priced = priceLine(e.getAsJsonObject(), mode, s);
            items.add(priced);
            total = total == null || !priced.has("price") ? null : total.add(priced.get("price").getAsBigDecimal());
        }
        JsonObject cart = new JsonObject();
        cart.add("items", items);
        cart.addProperty("state", total != null ? "priced" : "incomplete");
        cart.add("total", total != null ? new JsonPrimitive(total) : JsonNull.INSTANCE);
        cart.add("errors", new JsonObject());
        JsonObject summary = new JsonObject();
        summary.addProperty("count", items.size());
        summary.add("total", cart.get("total"));
        summary.add("currency", catalogue.get("currency"));
        cart.add("summary", summary);
        return cart;
    }

    // ---- buy, orders, tickets ----

    /**
     * A buy: the lines are checked in full; a valid buy becomes an order (one per price quote)
     * that the billing stand-in reports unpaid, so the answer sends the app to the provider's page;
     * once paid (markPaid), the order's tickets are issued and returned.
     */
    private JsonObject buy(Session s, JsonObject body) {
        JsonArray lines = lines(body);
        if (lines.size() == 0) {
            lines = body.has("items") ? body.getAsJsonArray("items") : lines;
        }
        if (lines.size() == 0) {
            throw new ShopError(400, "The cart is empty.");
        }
        JsonObject out = new JsonObject();
        JsonObject cart = priceCart(lines, -1, s);
        for (JsonElement e : cart.getAsJsonArray("items")) {
            if (s.customer == null && !bool(e.getAsJsonObject(), "allowsAnonymousPurchase")) {
                throw new ShopError(401, "Please log in to buy this product.");
            }
        }
        if (cart.get("total").isJsonNull()) {
            out.add("cartChanges", cart);
            return out;
        }
        if (s.customer != null && missingCustomerFields(s.customer).size() > 0) {
            out.addProperty("customerDataMissing", true);
            out.add("customer", s.customer.get("fields"));
            out.add("missingCustomerFields", missingCustomerFields(s.customer));
            return out;
        }
        JsonObject payment = chosenPayment(s, body);
        JsonObject priceInfo = body.has("priceInfo") && body.get("priceInfo").isJsonObject() ? body.getAsJsonObject("priceInfo") : new JsonObject();
        JsonObject quote = quotes.get(str(priceInfo, "quote"));
        JsonObject order = quote != null && quote.has("order") ? orders.get(str(quote, "order")) : null;
        if (order == null) {
            order = new JsonObject();
            order.addProperty("id", "O" + (++sequence));
            order.addProperty("owner", s.owner());
            order.add("lines", cart.get("items"));
            order.add("total", cart.get("total"));
            orders.put(str(order, "id"), order);
            if (quote != null) {
                quote.add("order", order.get("id"));
            }
        }
        String orderId = str(order, "id");
        if (!paid.contains(orderId)) {
            JsonObject browser = paymentPage(orderId, "web");
            browser.addProperty("message", "Pay " + order.get("total").getAsString() + " " + str(catalogue, "currency")
                    + " with " + str(payment, "name") + ".");
            out.add("browserData", browser);
            return out;
        }
        if (!order.has("tickets")) {
            order.add("tickets", issueTickets(s, order));
            s.guest.add("payments", new JsonArray());
        }
        JsonObject result = new JsonObject();
        result.addProperty("success", true);
        JsonArray metas = new JsonArray();
        for (JsonElement t : order.getAsJsonArray("tickets")) {
            metas.add(JsonParser.parseString(str(t.getAsJsonObject(), "meta")));
            if (!result.has("ticketId")) {
                result.add("ticketId", t.getAsJsonObject().get("ticketId"));
            }
        }
        out.add("purchaseResult", result);
        out.add("tickets", metas);
        return out;
    }

    /** The payment method a buy names: "id", "payment_method" {"payment_choice" {"id"}} or "payment_method" (its key). */
    private JsonObject chosenPayment(Session s, JsonObject body) {
        String id = str(body, "id");
        JsonElement method = body.get("payment_method");
        if (id == null && method != null && method.isJsonObject() && method.getAsJsonObject().has("payment_choice")) {
            id = str(method.getAsJsonObject().getAsJsonObject("payment_choice"), "id");
        } else if (id == null && method != null && method.isJsonPrimitive()) {
            id = method.getAsString();
        }
        for (JsonElement p : paymentList(payer(s))) {
            if (str(p.getAsJsonObject(), "id").equals(id) && (s.customer == null || bool(p.getAsJsonObject(), "stored"))) {
                return p.getAsJsonObject();
            }
        }
        throw new ShopError(400, "Please choose a payment method.");
    }

    /** A page of the payment provider stand-in (it shows that nothing is paid). */
    private static JsonObject paymentPage(String id, String type) {
        JsonObject page = new JsonObject();
        page.addProperty("type", type);
        page.addProperty("url", HOST + "/index.php/mobile/payment/" + id);
        JsonObject parameters = new JsonObject();
        parameters.addProperty("done", "browser_done_url");
        parameters.addProperty("sid", "session_id");
        page.add("parameters", parameters);
        return page;
    }

    private JsonArray issueTickets(Session s, JsonObject order) {
        JsonArray issued = new JsonArray();
        int n = 0;
        for (JsonElement e : order.getAsJsonArray("lines")) {
            JsonObject line = e.getAsJsonObject();
            JsonObject product = productOf(line);
            long from = System.currentTimeMillis();
            long until = from + product.get("validMinutes").getAsLong() * 60000L;
            String purchaseId = str(order, "id") + "-" + (++n);
            String number = String.format(Locale.US, "%08d", ++sequence);
            JsonObject parameters = new JsonObject();
            StringBuilder description = new StringBuilder();
            for (JsonObject field : fields(product)) {
                String value = value(line.get(str(field, "name")));
                if (value != null) {
                    parameters.addProperty(str(field, "label"), value);
                    description.append(description.length() > 0 ? ", " : "").append(str(field, "label")).append(": ").append(value);
                }
            }
            JsonObject meta = new JsonObject();
            meta.addProperty("purchaseId", purchaseId);
            meta.addProperty("backendKey", s.backendKey);
            meta.add("title", product.get("name"));
            meta.addProperty("number", number);
            meta.addProperty("description", description.toString());
            meta.addProperty("distribution", "app");
            meta.addProperty("validityText", "Valid until " + format(until));
            meta.addProperty("validFrom", from);
            meta.addProperty("validUntil", until);
            meta.addProperty("anonymous", s.customer == null);
            meta.addProperty("hasTemplate", true);
            meta.add("parameters", parameters);
            meta.add("product", line);
            String template = catalogue.get("template").toString()
                    .replace("{title}", str(product, "name")).replace("{number}", number).replace("{validUntil}", format(until));
            JsonObject templateJson = JsonParser.parseString(template).getAsJsonObject();
            if (product.has("templateType")) {
                templateJson.getAsJsonObject("content").add("type", product.get("templateType"));
            }
            templateJson.addProperty("purchaseId", purchaseId);
            templateJson.addProperty("backendKey", s.backendKey);
            issued.add(signedRow(GSON.toJson(meta), GSON.toJson(templateJson), purchaseId, s.backendKey, number, until));
        }
        List<JsonObject> owned = ticketsOf(s);
        for (JsonElement t : issued) {
            owned.add(t.getAsJsonObject());
        }
        return issued;
    }

    /**
     * A row of the ticket table: META and TEMPLATE as exact JSON strings, each signed
     * SHA256withRSA over its UTF-8 bytes (signature Base64), and the signing certificate
     * (Base64 of its X.509 DER).
     */
    private JsonObject signedRow(String meta, String template, String purchaseId, String backendKey, String number, long until) {
        JsonObject row = new JsonObject();
        row.addProperty("ticketId", purchaseId + "_" + backendKey);
        row.addProperty("purchaseId", purchaseId);
        row.addProperty("backendKey", backendKey);
        row.addProperty("meta", meta);
        row.addProperty("metaSignature", sign(meta));
        row.addProperty("template", template);
        row.addProperty("templateSignature", sign(template));
        row.addProperty("certificate", certificate);
        row.addProperty("aztecContent", "MT|" + purchaseId + "|" + number + "|" + until);
        return row;
    }

    private String sign(String text) {
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(key);
            signature.update(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (Exception x) {
            throw new ShopError(500, x.getMessage());
        }
    }

    private List<JsonObject> ticketsOf(Session s) {
        List<JsonObject> owned = tickets.get(s.owner());
        if (owned == null) {
            owned = new ArrayList<>();
            tickets.put(s.owner(), owned);
        }
        return owned;
    }

    /** The owner's tickets (meta objects), the server time and the colours of this and next week. */
    private JsonObject sync(Session s) {
        JsonArray metas = new JsonArray();
        for (JsonObject t : ticketsOf(s)) {
            metas.add(JsonParser.parseString(str(t, "meta")));
        }
        JsonObject out = wrap("tickets", metas);
        out.addProperty("serverTime", System.currentTimeMillis());
        JsonArray colors = new JsonArray();
        JsonArray palette = catalogue.getAsJsonArray("weekColors");
        // Counted as the ticket screen counts them: weeks from Monday, in the calendar year.
        Calendar week = Calendar.getInstance(TimeZone.getTimeZone("Europe/Berlin"), Locale.GERMAN);
        week.setFirstDayOfWeek(Calendar.MONDAY);
        for (int i = 0; i < 2; i++) {
            JsonObject color = new JsonObject();
            color.addProperty("year", week.get(Calendar.YEAR));
            color.addProperty("week", week.get(Calendar.WEEK_OF_YEAR));
            color.add("color", palette.get(week.get(Calendar.WEEK_OF_YEAR) % palette.size()));
            colors.add(color);
            week.add(Calendar.WEEK_OF_YEAR, 1);
        }
        out.add("weekColors", colors);
        return out;
    }

    /** Signed rows of the owner's tickets named by id (all without ids); unknown ids in "missing". */
    private JsonObject ticketRows(Session s, List<String> ids) {
        JsonArray rows = new JsonArray();
        List<String> missing = new ArrayList<>(ids);
        for (JsonObject t : ticketsOf(s)) {
            if (ids.isEmpty() || missing.remove(str(t, "ticketId"))) {
                rows.add(t);
            }
        }
        JsonObject out = wrap("tickets", rows);
        out.add("missing", GSON.toJsonTree(missing));
        return out;
    }

    private JsonObject log(JsonObject body) {
        JsonArray rows = body.has("logs") ? body.getAsJsonArray("logs") : new JsonArray();
        for (JsonElement row : rows) {
            logs.add(row.getAsJsonObject());
        }
        JsonObject out = new JsonObject();
        out.addProperty("received", rows.size());
        return out;
    }

    private JsonObject externalProduct(JsonObject query) {
        JsonObject r = relation(query);
        JsonObject product = servedProduct(product(str(r, "productId")));
        JsonObject out = new JsonObject();
        out.add("product", product);
        out.add("fields", new JsonArray());
        out.add("productId", product.get("id"));
        JsonObject relation = new JsonObject();
        relation.add("ref", r.get("ref"));
        relation.add("path", r.get("path"));
        out.add("relation", relation);
        return out;
    }

    private JsonArray nearStations(Map<String, String> query) {
        final double lat = Double.parseDouble(query.get("lat"));
        final double lon = Double.parseDouble(query.get("lon"));
        List<JsonObject> stations = new ArrayList<>();
        for (JsonElement e : catalogue.getAsJsonArray("stations")) {
            stations.add(e.getAsJsonObject());
        }
        stations.sort((a, b) -> Double.compare(distance(a, lat, lon), distance(b, lat, lon)));
        return GSON.toJsonTree(stations.subList(0, Math.min(3, stations.size()))).getAsJsonArray();
    }

    private static double distance(JsonObject station, double lat, double lon) {
        double dLat = station.get("lat").getAsDouble() - lat;
        double dLon = (station.get("lon").getAsDouble() - lon) * Math.cos(Math.toRadians(lat));
        return dLat * dLat + dLon * dLon;
    }

    private JsonArray searchStations(Map<String, String> query) {
        String q = String.valueOf(query.get("q")).toLowerCase(Locale.ROOT);
        JsonArray found = new JsonArray();
        for (JsonElement e : catalogue.getAsJsonArray("stations")) {
            if (str(e.getAsJsonObject(), "completeName").toLowerCase(Locale.ROOT).contains(q)) {
                found.add(e);
            }
        }
        return found;
    }

    // ---- customers ----

    /** The customer data form with the customer's values; a registration adds the password. */
    private JsonArray customerFields(JsonObject customer) {
        JsonArray fields = catalogue.getAsJsonArray("customerFields").deepCopy();
        for (JsonElement f : fields) {
            JsonObject field = f.getAsJsonObject();
            if (customer != null) {
                field.add("value", customer.getAsJsonObject("fields").get(str(field, "name")));
            }
        }
        if (customer == null) {
            fields.addAll(catalogue.getAsJsonArray("registrationFields"));
        }
        return fields;
    }

    private JsonArray missingCustomerFields(JsonObject customer) {
        JsonArray missing = new JsonArray();
        for (JsonElement f : customerFields(customer)) {
            JsonObject field = f.getAsJsonObject();
            if (field.getAsJsonObject("params").get("required").getAsBoolean() && value(field.get("value")) == null) {
                missing.add(field);
            }
        }
        return missing;
    }

    /** Saves the customer data; without a customer it registers one (login = email) and logs it in. */
    private JsonObject saveCustomer(Session s, JsonObject values) {
        JsonObject errors = new JsonObject();
        for (JsonElement f : customerFields(s.customer)) {
            JsonObject field = f.getAsJsonObject();
            if (field.getAsJsonObject("params").get("required").getAsBoolean() && value(values.get(str(field, "name"))) == null) {
                errors.addProperty(str(field, "name"), "This field is required.");
            }
        }
        if (s.customer == null && errors.size() == 0 && findCustomer(str(values, "email")) != null) {
            errors.addProperty("email", "This email address is already registered.");
        }
        if (errors.size() > 0) {
            return wrap("errors", errors);
        }
        JsonObject customer = s.customer;
        if (customer == null) {
            customer = new JsonObject();
            customer.add("login", values.get("email"));
            customer.add("password", values.get("password"));
            customer.addProperty("customerCode", "C" + (++sequence));
            customer.add("fields", new JsonObject());
            customer.add("payments", new JsonArray());
            customer.add("credits", new JsonArray());
            customer.add("connections", new JsonArray());
            customers.add(customer);
            s.customer = customer;
        }
        for (JsonElement f : catalogue.getAsJsonArray("customerFields")) {
            String name = str(f.getAsJsonObject(), "name");
            if (values.has(name)) {
                customer.getAsJsonObject("fields").add(name, values.get(name));
            }
        }
        return wrap("customer", customer.get("fields"));
    }

    private JsonArray credentialFields(JsonObject c) {
        JsonArray fields = catalogue.getAsJsonArray("credentialFields").deepCopy();
        fields.get(0).getAsJsonObject().add("value", c.get("login"));
        return fields;
    }

    /** Changes login and password; the current password must be given. */
    private JsonObject saveCredentials(JsonObject c, JsonObject values) {
        JsonObject errors = new JsonObject();
        if (!str(c, "password").equals(str(values, "password"))) {
            errors.addProperty("password", "The password is wrong.");
        } else if (value(values.get("login")) == null) {
            errors.addProperty("login", "This field is required.");
        }
        if (errors.size() > 0) {
            return wrap("errors", errors);
        }
        c.add("login", values.get("login"));
        if (value(values.get("new_password")) != null) {
            c.add("password", values.get("new_password"));
        }
        JsonObject out = new JsonObject();
        out.addProperty("message", "Your login was changed.");
        return out;
    }

    private JsonObject receipt(JsonObject c, String basketGuid) {
        for (JsonObject order : orders.values()) {
            if (str(order, "owner").equals("customer:" + str(c, "login")) && order.has("tickets")) {
                for (JsonElement t : order.getAsJsonArray("tickets")) {
                    String ticketId = str(t.getAsJsonObject(), "ticketId");
                    String purchaseId = str(t.getAsJsonObject(), "purchaseId");
                    if (ticketId.equals(basketGuid) || purchaseId.equals(basketGuid) || str(order, "id").equals(basketGuid)) {
                        JsonObject out = new JsonObject();
                        out.addProperty("message", "The receipt for order " + str(order, "id") + " was sent to "
                                + str(c.getAsJsonObject("fields"), "email") + ".");
                        return out;
                    }
                }
            }
        }
        throw new ShopError(404, "No purchase " + basketGuid + ".");
    }

    // ---- payment methods ----

    /** The customer's stored methods and the types that can be added (a guest: the types). */
    private JsonArray paymentList(JsonObject customer) {
        JsonArray list = new JsonArray();
        if (customer != null) {
            for (JsonElement e : customer.getAsJsonArray("payments")) {
                JsonObject stored = e.getAsJsonObject();
                JsonObject p = paymentType(str(stored, "type")).deepCopy();
                p.add("id", stored.get("id"));
                p.add("details", stored.get("details"));
                p.addProperty("default", bool(stored, "default"));
                p.addProperty("stored", true);
                list.add(p);
            }
        }
        for (JsonElement e : catalogue.getAsJsonArray("paymentTypes")) {
            JsonObject p = e.getAsJsonObject().deepCopy();
            p.addProperty("stored", false);
            list.add(p);
        }
        return list;
    }

    private JsonObject paymentType(String id) {
        for (JsonElement e : catalogue.getAsJsonArray("paymentTypes")) {
            if (str(e.getAsJsonObject(), "id").equals(id)) {
                return e.getAsJsonObject();
            }
        }
        throw new ShopError(400, "Unknown payment method " + id + ".");
    }

    /** A read-only row of the summary: a choice of one, chosen (its text null without a price). */
    private static JsonObject row(String name, String label, String text) {
        JsonObject choice = new JsonObject();
        choice.addProperty("key", "1");
        choice.addProperty("value", text);
        JsonObject params = new JsonObject();
        params.addProperty("required", true);
        JsonArray choices = new JsonArray();
        choices.add(choice);
        params.add("choices", choices);
        return field("choice", name, label, params, "1");
    }

    /** The summary's payment: "payment_method" with the child "payment_choice" (the payment's JSON). */
    private static JsonObject paymentMethod() {
        JsonObject params = new JsonObject();
        params.addProperty("required", true);
        JsonArray children = new JsonArray();
        children.add(field("payment_choice", "payment_choice", "Payment method", params, null));
        JsonObject composite = field("empty", "payment_method", "Payment method", new JsonObject(), null);
        composite.add("children", children);
        return composite;
    }

    private static JsonObject field(String type, String name, String label, JsonObject params, String value) {
        JsonObject field = new JsonObject();
        field.addProperty("type", type);
        field.addProperty("name", name);
        field.addProperty("label", label);
        field.addProperty("value", value);
        field.add("params", params);
        return field;
    }

    /**
     * Adds a payment method of type "id" (the first type if none): the provider's registration
     * page first; once the registration is confirmed (markPaid), the same call stores the method.
     */
    private JsonObject addPayment(JsonObject c, JsonObject body) {
        String type = body.has("id") ? str(body, "id") : str(catalogue.getAsJsonArray("paymentTypes").get(0).getAsJsonObject(), "id");
        JsonObject paymentType = paymentType(type);
        String key = str(c, "login") + "|" + type;
        String registration = registrations.get(key);
        if (registration == null) {
            registration = "R" + (++sequence);
            registrations.put(key, registration);
        }
        JsonObject out = new JsonObject();
        if (!paid.contains(registration)) {
            JsonObject action = paymentPage(registration, "web");
            action.addProperty("label", "Add " + str(paymentType, "name"));
            out.add("action", action);
            return out;
        }
        registrations.remove(key);
        JsonObject stored = new JsonObject();
        stored.addProperty("id", "pm-" + (++sequence));
        stored.addProperty("type", type);
        stored.addProperty("details", "registered " + format(System.currentTimeMillis()));
        stored.addProperty("default", c.getAsJsonArray("payments").size() == 0);
        c.getAsJsonArray("payments").add(stored);
        out.add("payment", find(paymentList(c), stored.get("id").getAsString()));
        return out;
    }

    private JsonObject removePayment(JsonObject c, String id) {
        JsonObject payment = find(paymentList(c), id);
        JsonArray stored = c.getAsJsonArray("payments");
        for (int i = 0; i < stored.size(); i++) {
            if (str(stored.get(i).getAsJsonObject(), "id").equals(id)) {
                stored.remove(i);
            }
        }
        if (bool(payment, "default") && stored.size() > 0) {
            stored.get(0).getAsJsonObject().addProperty("default", true);
        }
        return wrap("payment", payment);
    }

    private JsonObject setDefaultPayment(JsonObject c, String id) {
        find(paymentList(c), id);
        for (JsonElement e : c.getAsJsonArray("payments")) {
            e.getAsJsonObject().addProperty("default", str(e.getAsJsonObject(), "id").equals(id));
        }
        return wrap("payment", find(paymentList(c), id));
    }

    /** A stored payment method of the list by id. */
    private static JsonObject find(JsonArray payments, String id) {
        for (JsonElement e : payments) {
            if (bool(e.getAsJsonObject(), "stored") && str(e.getAsJsonObject(), "id").equals(id)) {
                return e.getAsJsonObject();
            }
        }
        throw new ShopError(404, "No stored payment method " + id + ".");
    }

    // ---- T-Connect (sign-in service stand-in) ----

    private JsonArray connectionBlocks(JsonObject c) {
        JsonArray blocks = new JsonArray();
        JsonArray connections = c.getAsJsonArray("connections");
        if (connections.size() > 0) {
            JsonArray fields = new JsonArray();
            for (JsonElement e : connections) {
                JsonObject field = new JsonObject();
                field.addProperty("type", "checkbox");
                field.add("name", e.getAsJsonObject().get("id"));
                field.add("label", e.getAsJsonObject().get("label"));
                field.addProperty("value", "0");
                fields.add(field);
            }
            JsonObject button = new JsonObject();
            button.addProperty("type", "button");
            button.addProperty("name", "tconnect_revoke");
            button.addProperty("label", "Revoke");
            fields.add(button);
            blocks.add(wrap("fields", fields));
        }
        return blocks;
    }

    /** Revokes the connections whose form value is checked ("1" or true). */
    private JsonObject revokeConnections(JsonObject c, JsonObject values) {
        JsonArray connections = c.getAsJsonArray("connections");
        int revoked = 0;
        for (int i = connections.size() - 1; i >= 0; i--) {
            String value = value(values.get(str(connections.get(i).getAsJsonObject(), "id")));
            if ("1".equals(value) || "true".equals(value)) {
                connections.remove(i);
                revoked++;
            }
        }
        JsonObject out = wrap("blocks", connectionBlocks(c));
        out.addProperty("message", revoked + " connection(s) revoked.");
        return out;
    }

    // ---- helpers ----

    static String str(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    private static boolean bool(JsonObject o, String name) {
        return o.has(name) && o.get(name).isJsonPrimitive() && o.get(name).getAsBoolean();
    }

    private static JsonObject wrap(String name, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(name, value);
        return o;
    }

    /** Ids from the body's "ids" array or the query's comma-separated "ids". */
    private static List<String> ids(JsonObject body, Map<String, String> query) {
        List<String> ids = new ArrayList<>();
        if (body.has("ids")) {
            for (JsonElement e : body.getAsJsonArray("ids")) {
                ids.add(e.getAsString());
            }
        } else if (query.get("ids") != null) {
            for (String id : query.get("ids").split(",")) {
                ids.add(id);
            }
        }
        return ids;
    }

    private static String format(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));
        return format.format(new Date(millis));
    }

    private static String hash(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception x) {
            throw new ShopError(500, x.getMessage());
        }
    }
}

package shopstub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Shop server replacement: a stand-in for the shop's backend, serving the app's requests over
 * HTTPS on 127.0.0.1:443 from its own data (stubs/data) with the certificate made at build time
 * (target/stub/shop.p12). See stubs/README.md for the services and their JSON.
 * <p>
 * Sessions: every client gets the cookie "session". A request with HTTP Basic credentials logs
 * the session in (wrong ones: 401); services for customers answer 401 without a logged-in session.
 */
public final class ShopServer implements HttpHandler {

    private static final String API = "/index.php/mobileService/";
    private static final String PAYMENT_PAGE = "/index.php/mobile/payment/";
    private static final String RESOURCES = "/resources/";
    private static final String PAGES = "/index.php/mobile/webViews/";
    private static final char[] PASSWORD = "changeit".toCharArray();

    private final Shop shop;
    private final File pages;
    private final HttpsServer server;
    private final Map<String, Shop.Session> sessions = new HashMap<>();

    private ShopServer(File dataDir, File keyStore) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, PASSWORD);
        }
        pages = new File(dataDir, "pages");
        shop = new Shop(dataDir, (PrivateKey) keys.getKey("shop", PASSWORD), keys.getCertificate("shop"));
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this);
    }

    /** Starts a server on the data folder and key store; it runs until the JVM ends. */
    public static ShopServer start(File dataDir, File keyStore) throws Exception {
        ShopServer s = new ShopServer(dataDir, keyStore);
        s.server.start();
        return s;
    }

    /** The shop behind the server (Java API for tests, e.g. {@link Shop#markPaid}). */
    public Shop getShop() {
        return shop;
    }

    /** Runs from the checkout: data stubs/data, key store target/stub/shop.p12 (or the two arguments). */
    public static void main(String[] args) throws Exception {
        start(new File(args.length > 0 ? args[0] : "stubs/data"), new File(args.length > 1 ? args[1] : "target/stub/shop.p12"));
        System.out.println("Shop server replacement on https://127.0.0.1:443" + API);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            Shop.Session session = session(exchange);
            if (path.startsWith(API)) {
                if (!authenticate(exchange, session)) {
                    send(exchange, 401, error("The user name or password is wrong."));
                    return;
                }
                JsonElement answer = shop.call(path.substring(API.length()), session, body(exchange), query(exchange));
                send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=UTF-8");
            } else if (path.startsWith(RESOURCES) && shop.mimetype(path.substring(RESOURCES.length())) != null) {
                String id = path.substring(RESOURCES.length());
                send(exchange, 200, shop.resource(id), shop.mimetype(id));
            } else if (path.startsWith(PAGES) && new File(pages, path.substring(PAGES.length()) + ".html").isFile()) {
                send(exchange, 200, Files.readAllBytes(new File(pages, path.substring(PAGES.length()) + ".html").toPath()),
                        "text/html; charset=UTF-8");
            } else if (path.startsWith(PAYMENT_PAGE)) {
                String page = "<html><body><h1>Payment provider stand-in</h1><p>" + path.substring(PAYMENT_PAGE.length())
                        + " is not paid: this stand-in takes no payments.</p></body></html>";
                send(exchange, 200, page.getBytes(StandardCharsets.UTF_8), "text/html; charset=UTF-8");
            } else {
                send(exchange, 404, error("Not found: " + path));
            }
        } catch (Shop.ShopError e) {
            send(exchange, e.code, error(e.getMessage()));
        } catch (RuntimeException e) {
            boolean malformed = e instanceof JsonParseException || e instanceof IllegalStateException
                    || e instanceof IllegalArgumentException;
            send(exchange, malformed ? 400 : 500, error(String.valueOf(e)));
        }
    }

    /** The session of the cookie "session"; a new one (and its cookie) when there is none. */
    private synchronized Shop.Session session(HttpExchange exchange) {
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals("session") && sessions.containsKey(pair[1])) {
                    return backendKey(sessions.get(pair[1]), exchange);
                }
            }
        }
        Shop.Session session = new Shop.Session(UUID.randomUUID().toString());
        sessions.put(session.id, session);
        exchange.getResponseHeaders().add("Set-Cookie", "session=" + session.id + "; Path=/; Secure; HttpOnly");
        return backendKey(session, exchange);
    }

    /** The backend id from the user agent "<host>/<version>/<api version>/<backend id> (…)". */
    private static Shop.Session backendKey(Shop.Session session, HttpExchange exchange) {
        String agent = String.valueOf(exchange.getRequestHeaders().getFirst("User-Agent")).split(" \\(")[0];
        String[] parts = agent.split("/");
        if (parts.length == 4) {
            session.backendKey = parts[3];
        }
        return session;
    }

    /** HTTP Basic credentials log the session in; false when they are wrong. */
    private boolean authenticate(HttpExchange exchange, Shop.Session session) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return true;
        }
        String[] credentials = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        JsonObject customer = credentials.length == 2 ? shop.login(credentials[0], credentials[1]) : null;
        if (customer != null) {
            session.customer = customer;
        }
        return customer != null;
    }

    private static JsonObject body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        String text = new String(out.toByteArray(), StandardCharsets.UTF_8).trim();
        return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length == 2 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return query;
    }

    private static byte[] error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        return error.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        send(exchange, code, body, "application/json; charset=UTF-8");
    }

    private static void send(HttpExchange exchange, int code, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

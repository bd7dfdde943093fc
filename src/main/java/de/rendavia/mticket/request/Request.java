/*
 * Runs one HTTP call to the shop server and keeps its outcome. A subclass supplies the URL, an
 * optional body and the Gson type of the answer. execute() checks the login rule, serializes the
 * body once through prepare(), then sets timeouts and headers. It writes the body as a POST, or
 * sends a GET when there is none, and reads the whole answer as UTF-8. It stores a Response for
 * getResponse() and returns the parsed object only for 200. abort() may be called from another
 * thread while execute() blocks.
 */
package de.rendavia.mticket.request;

import android.content.Context;
import android.util.Base64;

import com.google.gson.JsonObject;

import de.rendavia.android.libesp.MobileShopAuthType;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.CacheCleaner;
import de.rendavia.mticket.exception.RequestException;
import de.rendavia.mticket.util.GsonProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

/**
 * One call of the shop server: the body (if any) is POSTed as JSON with the backend's user agent,
 * the session cookie (through the process-wide cookie handler) and, while the user's credentials
 * are stored, HTTP Basic authentication; a 200 answer is read with the app Gson. Without a body
 * the request is a GET.
 */
public abstract class Request<T> {

    /**
     * Used both to encode the Basic credentials and the body, and to decode every answer, whatever
     * charset the server declares.
     */
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    /**
     * Timeouts in milliseconds: 15 s to connect and 30 s between reads. When one of them expires,
     * execute() throws a SocketTimeoutException, which Response maps to pseudo-code 2 or 3.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    private final Context context;
    private final URL url;
    private final Object body;
    private final Type type;
    private final boolean needsLogin;

    /**
     * Null until prepare() runs with a non-null body. From then on the JSON text is fixed, and a
     * request without a body stays a GET.
     */
    private String payload;
    /**
     * Set only after the server answered. When connecting, writing or reading throws, this call
     * does not set it.
     */
    private Response response;
    /**
     * Volatile because abort() reads it on a thread other than the one running execute().
     */
    private volatile HttpURLConnection connection;

    /**
     * @param needsLogin the request is for a customer: with no user at all it is not made
     *                   (RequestException)
     */
    protected Request(Context context, URL url, Object body, Type type, boolean needsLogin) {
        this.context = context;
        this.url = url;
        this.body = body;
        this.type = type;
        this.needsLogin = needsLogin;
    }

    /**
     * The body as JSON with one more member, a flag that the server reads beside the body's own.
     */
    protected static JsonObject withValue(Object body, String name, int value) {
        // toJsonTree must yield a JSON object. A body that serializes to anything else, such as
        // null or a list, makes getAsJsonObject throw IllegalStateException in the constructor of
        // the subclass. If the body already has a member of that name, addProperty replaces it.
        JsonObject json = GsonProvider.getGson().toJsonTree(body).getAsJsonObject();
        json.addProperty(name, value);
        return json;
    }

    /**
     * Writes the body down now, so later changes to the body object do not reach this request.
     */
    public void prepare() {
        // Calling this again does nothing, so execute() may call it after a caller has already
        // frozen the body.
        if (body != null && payload == null) {
            payload = GsonProvider.getGson().toJson(body);
        }
    }

    public T execute() throws Exception {
        // Only auth type NONE stops a login-only request. Any other auth type passes, even without
        // stored credentials.
        if (needsLogin && CacheCleaner.getAuthType(context) == MobileShopAuthType.NONE) {
            throw new RequestException("Login required: " + url);
        }
        // The body is serialized here, before the connection opens, so a serialization error never
        // leaves a connection behind.
        prepare();
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        // Published before any network work, so abort() can already break off the connect.
        connection = c;
        try {
            c.setConnectTimeout(CONNECT_TIMEOUT);
            c.setReadTimeout(READ_TIMEOUT);
            c.setRequestProperty("User-Agent", BackendManager.getActiveBackend().getUserAgent());
            c.setRequestProperty("Accept", "application/json");
            // The Basic header is sent only for user-and-password auth with stored credentials.
            // For example, user "anna" with password "x" sends "Basic " plus the Base64 of
            // "anna:x", with no line breaks because of NO_WRAP.
            if (CacheCleaner.getAuthType(context) == MobileShopAuthType.USER_PASSWORD
                    && CacheCleaner.hasStoredCredentials(context)) {
                String credentials = CacheCleaner.getUsername(context) + ":" + CacheCleaner.getPassword(context);
                c.setRequestProperty("Authorization",
                        "Basic " + Base64.encodeToString(credentials.getBytes(UTF_8), Base64.NO_WRAP));
            }
            if (payload != null) {
                // Turning on output makes HttpURLConnection send a POST instead of a GET.
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                OutputStream out = c.getOutputStream();
                out.write(payload.getBytes(UTF_8));
                out.close();
            }
            int code = c.getResponseCode();
            // Codes below 400 are read from the input stream and others from the error stream.
            // getErrorStream() may return null, and read() then yields "".
            String text = read(code < HttpURLConnection.HTTP_BAD_REQUEST ? c.getInputStream() : c.getErrorStream());
            response = new Response(code, text);
            // Only 200 is parsed. A 201 or a 3xx also returns null, like an error; the caller then
            // tells them apart through getResponse().
            return code == HttpURLConnection.HTTP_OK ? GsonProvider.getGson().<T>fromJson(text, type) : null;
        } finally {
            // Runs on success, on an exception and after abort(), so the connection is released on
            // every path.
            c.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            in.close();
        }
        // Decoded as UTF-8 regardless of the Content-Type charset. A null stream gives the empty
        // string.
        return new String(out.toByteArray(), UTF_8);
    }

    /**
     * Breaks off a running call.
     */
    public void abort() {
        // Read once into a local, so the null check and the call act on the same connection.
        HttpURLConnection c = connection;
        if (c != null) {
            c.disconnect();
        }
    }

    public Response getResponse() {
        return response;
    }
}

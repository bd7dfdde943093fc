/*
 * Holds one lazily built Gson with the app's date handling and type-specific deserializers.
 * getGson builds it under the class lock on its first call and returns the same instance
 * afterwards; get is only an alias. PaymentMethod needs two Gson instances. One lacks the
 * PaymentMethod registration and serves as the deserialization context, and the other is the final
 * one.
 */
package de.rendavia.mticket.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import de.rendavia.mticket.json.AnimationTypeDeserializer;
import de.rendavia.mticket.json.ComponentDeserializer;
import de.rendavia.mticket.json.ContentDetailDeserializer;
import de.rendavia.mticket.json.ContentItemDeserializer;
import de.rendavia.mticket.json.DateDeserializer;
import de.rendavia.mticket.json.DateSerializer;
import de.rendavia.mticket.json.MobilePayDeserializer;
import de.rendavia.mticket.json.PaymentMethodDeserializer;
import de.rendavia.mticket.model.ContentDetail;
import de.rendavia.mticket.model.PaymentMethod;
import de.rendavia.mticket.model.content.ContentItem;
import de.rendavia.mticket.model.layout.Animation;
import de.rendavia.mticket.model.payment.MobilePayInfo;
import de.rendavia.mticket.model.ticket.Component;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * The app-wide Gson. It is built on first use, which must come after BackendManager.initialize:
 * DateDeserializer reads the active backend's time zone when it is created.
 */
public final class GsonProvider {

    /**
     * Null until the first getGson call; it is only written and read inside that synchronized
     * method.
     */
    private static Gson gson;

    private GsonProvider() {
    }

    public static synchronized Gson getGson() {
        if (gson == null) {
            GsonBuilder builder = new GsonBuilder()
                    .registerTypeAdapter(Date.class, new DateDeserializer())
                    .registerTypeAdapter(Date.class, new DateSerializer())
                    .registerTypeAdapter(Component.class, new ComponentDeserializer())
                    .registerTypeAdapter(Animation.class, new AnimationTypeDeserializer())
                    .registerTypeAdapter(ContentItem.class, new ContentItemDeserializer())
                    .registerTypeAdapter(MobilePayInfo.class, new MobilePayDeserializer())
                    .registerTypeAdapter(ContentDetail.class, new ContentDetailDeserializer());
            // The deserializer's fallback reads PaymentMethod.class through its context: that
            // context is a Gson without this registration, so the fallback does not come back here.
            builder.registerTypeAdapter(PaymentMethod.class, new PaymentMethodDelegate(builder.create()));
            // The builder is used twice, first for the inner plain Gson and now, with the delegate
            // added, for the shared one.
            gson = builder.create();
        }
        return gson;
    }

    public static Gson get() {
        return getGson();
    }

    /**
     * Wraps PaymentMethodDeserializer and stands in for Gson's own context, so calls back through
     * the context reach the plain Gson.
     */
    private static final class PaymentMethodDelegate
            implements JsonDeserializer<PaymentMethod>, JsonDeserializationContext {

        private final PaymentMethodDeserializer deserializer = new PaymentMethodDeserializer();
        private final Gson plain;

        PaymentMethodDelegate(Gson plain) {
            this.plain = plain;
        }

        @Override
        public PaymentMethod deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
            // Passes itself as the context, whatever context Gson supplied.
            return (PaymentMethod) deserializer.deserialize(json, type, this);
        }

        @Override
        public <T> T deserialize(JsonElement json, Type type) {
            // Context calls go to the plain Gson, so a nested PaymentMethod read here is
            // deserialized reflectively, not by PaymentMethodDeserializer.
            return plain.fromJson(json, type);
        }
    }
}

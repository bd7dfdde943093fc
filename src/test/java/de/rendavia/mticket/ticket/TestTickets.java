/*
 * Writes ticket rows straight into the app's ticket table. store builds the meta JSON from its
 * arguments. Given a template type, it also adds the template, the SHA256withRSA signatures of
 * both texts and the certificate, all taken from the PKCS12 key store in target/stub; sign does
 * the signing. The returned ticket id is always purchaseId followed by "_live", the same value
 * written to ticket_id.
 */
package de.rendavia.mticket.ticket;

import android.content.ContentValues;
import android.content.Context;

import de.rendavia.mticket.database.DatabaseHelper;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;

/**
 * Stores bought tickets of backend "live" as the ticket sync and download leave them, signed as
 * the shop server signs them (its key store, made at build time).
 */
public final class TestTickets {

    /**
     * Single quotes stand in for double quotes; store swaps them after String.format has put the
     * type in. The {title} placeholder stays literal, since nothing here fills it.
     */
    private static final String CONTENT = "{'type':'%s','headerSettings':{'validityDays':0},'header':{"
            + "'background':{'type':'color','color':'#E3F2FD'},"
            + "'left':{'type':'text','text':'{title}','color':'#000000','textSize':16},"
            + "'right':{'type':'analog_clock','bgColor':'#FFFFFF'},'top':{'type':'inherit'},"
            + "'bottom':{'type':'countdown_security_method','text':'Left','color':'#C62828','textSize':14}},"
            + "'images':{}}";

    private TestTickets() {
    }

    /**
     * @param type the template's type; null for a ticket whose data is not downloaded yet
     * @return the ticket's id
     */
    public static String store(Context context, String purchaseId, long from, long until, boolean guest,
                               String type) throws Exception {
        // purchaseId and the two times go into the JSON unescaped, so purchaseId must not hold
        // quotes or backslashes. This exact string is both stored and signed.
        String meta = "{\"purchaseId\":\"" + purchaseId + "\",\"backendKey\":\"live\",\"title\":\"Day pass\","
                + "\"number\":\"N" + purchaseId + "\",\"validFrom\":" + from + ",\"validUntil\":" + until
                + ",\"anonymous\":" + guest + ",\"hasTemplate\":true}";
        ContentValues values = new ContentValues();
        values.put("ticket_id", purchaseId + "_live");
        values.put("purchase_id", purchaseId);
        values.put("backend_key", "live");
        values.put("meta", meta);
        if (type != null) {
            // The quote swap runs after the type is inserted, so the stored template is exactly
            // the text signed below.
            String template = ("{'purchaseId':'" + purchaseId + "','backendKey':'live','content':"
                    + String.format(CONTENT, type) + "}").replace('\'', '"');
            // The same password opens both the key store and the "shop" key entry. A missing file
            // makes FileInputStream throw before anything is inserted.
            char[] password = "changeit".toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(new FileInputStream("target/stub/shop.p12"), password);
            PrivateKey key = (PrivateKey) keys.getKey("shop", password);
            values.put("template", template);
            values.put("meta_signature", sign(key, meta));
            values.put("template_signature", sign(key, template));
            values.put("certificate", Base64.getEncoder().encodeToString(keys.getCertificate("shop").getEncoded()));
            values.put("aztec_content", "MT|" + purchaseId);
        }
        // SQLiteDatabase.insert reports a failed insert by returning -1 rather than throwing, and
        // the id below is returned either way.
        DatabaseHelper.getInstance(context).getWritableDatabase().insert("ticket", null, values);
        return purchaseId + "_live";
    }

    private static String sign(PrivateKey key, String text) throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        signature.update(text.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signature.sign());
    }
}

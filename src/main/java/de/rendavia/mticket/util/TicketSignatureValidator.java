/*
 * Verifies a downloaded ticket in three steps. It reads the stored META and TEMPLATE strings of
 * the ticket's row, takes the public key from the certificate carried in the ticket data, and
 * checks both strings against their Base64 signatures with SHA256withRSA. Missing input, an absent
 * row, or any decoding or crypto error all end as false rather than an exception, so callers only
 * ever get a yes or no.
 */
package de.rendavia.mticket.util;

import android.content.Context;
import android.database.Cursor;
import android.util.Base64;

import de.rendavia.mticket.common.Logger;
import de.rendavia.mticket.database.DatabaseHelper;
import de.rendavia.mticket.model.ticket.Ticket;
import de.rendavia.mticket.model.ticket.TicketData;
import de.rendavia.mticket.model.ticket.TicketTemplate;
import de.rendavia.mticket.storage.ticket.TicketColumns;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;

/**
 * Checks a downloaded ticket: the META and TEMPLATE strings of its row in table ticket must carry
 * valid SHA256withRSA signatures (Base64) of the key of its certificate (Base64 X.509 DER).
 */
public class TicketSignatureValidator {

    private static final String TAG = TicketSignatureValidator.class.getSimpleName();

    private final Context context;

    public TicketSignatureValidator(Context context) {
        this.context = context;
    }

    /**
     * @return false when a signature, the certificate or a stored string is missing or a check fails
     */
    public boolean validate(TicketData data, Ticket ticket, TicketTemplate template) {
        // These are checked before the query, so no database read happens when there is nothing to
        // verify with.
        if (data == null || data.getMetaSignature() == null || data.getTemplateSignature() == null
                || data.getCertificate() == null) {
            return false;
        }
        // Only the two signed columns are selected, in a fixed order: index 0 is META and index 1
        // is TEMPLATE. If several rows match the id, the first one is used.
        Cursor cursor = DatabaseHelper.getInstance(context).getReadableDatabase().query("ticket",
                new String[]{TicketColumns.META.columnName, TicketColumns.TEMPLATE.columnName},
                TicketColumns.TICKET_ID.columnName + " = ?", new String[]{ticket.getTicketId()}, null, null, null);
        try {
            if (!cursor.moveToFirst() || cursor.isNull(0) || cursor.isNull(1)) {
                return false;
            }
            // Base64 text, then DER bytes, then an X.509 certificate, then its public key. A
            // malformed certificate throws and lands in the catch below.
            PublicKey key = CertificateFactory.getInstance("X.509").generateCertificate(
                    new ByteArrayInputStream(Base64.decode(data.getCertificate(), Base64.DEFAULT))).getPublicKey();
            // Both checks must pass. The template is only verified once the meta check has
            // succeeded.
            return verify(key, cursor.getString(0), data.getMetaSignature())
                    && verify(key, cursor.getString(1), data.getTemplateSignature());
        } catch (Exception e) {
            Logger.log(TAG, "validate: " + e);
            return false;
        } finally {
            // Runs on every path, including the early return, so the cursor is always closed.
            cursor.close();
        }
    }

    private static boolean verify(PublicKey key, String text, String signature) throws Exception {
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(key);
        // The UTF-8 bytes of the exact stored text are verified, so any change to the text, even
        // whitespace, makes verify return false.
        verifier.update(text.getBytes(Charset.forName("UTF-8")));
        return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
    }
}

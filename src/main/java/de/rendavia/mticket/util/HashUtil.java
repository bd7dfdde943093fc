/*
 * Turns a string into its 40-character lowercase hex SHA-1 digest.
 */
package de.rendavia.mticket.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hex digest used to sign upload URLs.
 */
public final class HashUtil {

    private HashUtil() {
    }

    /**
     * Returns the lowercase hex SHA-1 digest of the UTF-8 bytes of {@code value}.
     */
    public static String hash(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(value.getBytes(Charset.forName("UTF-8")));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // b & 0xff lifts the signed byte to 0–255 so it always formats as two digits. For
                // example, byte -1 gives "ff" rather than a sign-extended "ffffffff".
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide SHA-1, so this wraps a case that is not
            // expected to occur.
            throw new IllegalStateException(e);
        }
    }
}

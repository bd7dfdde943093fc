/*
 * Holds one process-wide AES key and uses it for byte-level encryption. init must run first: it
 * reads the Base64 key from the preferences file "crypto", or generates a key and commits it
 * there. encrypt writes the IV followed by the cipher text, and decrypt splits that layout again.
 * decode turns the result into text and rejects the null that decrypt returns on failure.
 */
package de.rendavia.mticket.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the app's private files: AES-128/CBC/PKCS5Padding with a random IV written before the
 * cipher text, under a key that the app makes on its first start and keeps in its private
 * preferences.
 */
public final class CryptoHelper {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_SIZE = 16;
    private static final String KEY = "key";

    /**
     * Shared by all callers; set only by init, and read and written under the class lock.
     */
    private static SecretKey key;

    private CryptoHelper() {
    }

    /**
     * Loads the app's key, made on first use.
     */
    public static synchronized void init(Context context) {
        // Later calls return at once, so a key loaded in this process is never replaced.
        if (key != null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("crypto", Context.MODE_PRIVATE);
        String stored = prefs.getString(KEY, null);
        if (stored != null) {
            // A stored key is reused so that data encrypted in an earlier run can still be
            // decrypted.
            key = new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
        } else {
            try {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(128);
                key = generator.generateKey();
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
            // commit writes synchronously, so the key is stored before any data is encrypted with
            // it.
            prefs.edit().putString(KEY, Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP)).commit();
        }
    }

    /**
     * The app's key; null before {@link #init}.
     */
    public static synchronized SecretKey getKey() {
        return key;
    }

    public static byte[] encrypt(byte[] data, SecretKey key) throws IOException {
        byte[] iv = new byte[IV_SIZE];
        // A new random IV for every call makes equal plain data encrypt differently.
        new SecureRandom().nextBytes(iv);
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(data);
            // copyOf puts the IV at the front and grows the array to full size; e.g. 20 data bytes
            // give 32 bytes of cipher text and 48 bytes in all.
            byte[] out = Arrays.copyOf(iv, IV_SIZE + encrypted.length);
            System.arraycopy(encrypted, 0, out, IV_SIZE, encrypted.length);
            return out;
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new IOException(e);
        }
    }

    /**
     * @return the plain data; null when the data was not encrypted with this key
     */
    public static byte[] decrypt(byte[] data, SecretKey key) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The first 16 bytes are the IV that encrypt wrote; the rest is the cipher text.
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(Arrays.copyOf(data, IV_SIZE)));
            return cipher.doFinal(data, IV_SIZE, data.length - IV_SIZE);
        } catch (GeneralSecurityException | RuntimeException e) {
            // A wrong key or damaged data usually fails here, so the caller gets null instead of
            // an exception.
            return null;
        }
    }

    /**
     * The UTF-8 text of decrypted data.
     *
     * @throws IOException when there is none or it is no UTF-8 text
     */
    public static String decode(byte[] data) throws IOException {
        if (data == null) {
            throw new IOException("Nothing to decode");
        }
        // A strict decoder: malformed bytes throw CharacterCodingException, an IOException,
        // instead of being replaced.
        return Charset.forName("UTF-8").newDecoder().decode(ByteBuffer.wrap(data)).toString();
    }
}

/*
 * Drains whatever is left in an input stream into a byte array, reading in 8 KiB chunks, and
 * leaves closing the stream to the caller. An IOException partway through is rethrown as
 * IllegalStateException, and the bytes already read are discarded.
 */
package de.rendavia.mticket.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class StreamUtils {

    private StreamUtils() {
    }

    /**
     * Everything left in the stream; a read error is thrown unchecked. The stream stays open.
     */
    public static byte[] readFully(InputStream in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}

/*
 * Close helper for finally blocks, where a close failure must neither escape nor hide an earlier
 * error.
 */
package elvetia.gamebox;

import java.io.Closeable;
import java.io.IOException;

public class IoUtils {

    /**
     * Closes quietly; null is ignored.
     */
    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
        }
    }
}

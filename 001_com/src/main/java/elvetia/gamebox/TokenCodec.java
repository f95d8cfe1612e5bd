/*
 * Reversible Base64 wrapping of token strings; decode undoes encode.
 */
package elvetia.gamebox;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

/**
 * Device tokens handed to the host app are Base64 of the UTF-8 token text.
 */
public class TokenCodec {

    public static String encode(String token) {
        try {
            // DEFAULT adds a line break every 76 characters and at the end; decode with DEFAULT
            // accepts those breaks.
            return Base64.encodeToString(token.getBytes("UTF-8"), Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Returns null when the text is not Base64.
     */
    public static String decode(String token) {
        try {
            return new String(Base64.decode(token, Base64.DEFAULT), "UTF-8");
        } catch (IllegalArgumentException e) {
            // Base64.decode throws IllegalArgumentException on bad padding, which ends here as
            // null.
            return null;
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }
}

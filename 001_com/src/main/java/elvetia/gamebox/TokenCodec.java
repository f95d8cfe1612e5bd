package elvetia.gamebox;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

/**
 * Device tokens handed to the host app are Base64 of the UTF-8 token text.
 */
public class TokenCodec {

    /**
     * Returns null when the text is not Base64.
     */
    public static String decode(String token) {
        try {
            return new String(Base64.decode(token, Base64.DEFAULT), "UTF-8");
        } catch (IllegalArgumentException e) {
            return null;
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }
}

/*
 * Derives the AES key and the IV from MD5 digests, so the key is always 128 bits and the IV always
 * 16 bytes, as CBC needs.
 */
package elvetia.gamebox;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts request bodies: AES/CBC/PKCS5Padding with key = MD5(secret), IV = MD5(time as text),
 * the result as Base64 without line breaks.
 */
public class Encryptor {

    /**
     * A null secret or text throws NullPointerException, which the catch below does not wrap.
     */
    public static String encrypt(String secret, long time, String text) {
        try {
            byte[] key = md5(secret.getBytes("UTF-8"));
            // The same time value always gives the same IV, so the receiver must know the time
            // used here to rebuild the IV and decrypt.
            byte[] iv = md5(String.valueOf(time).getBytes("UTF-8"));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            // AES, MD5 and UTF-8 are always there; a wrong key size cannot happen with MD5
            throw new IllegalStateException(e);
        }
    }

    private static byte[] md5(byte[] data) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("MD5").digest(data);
    }
}

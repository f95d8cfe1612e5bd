/*
 * Encrypts byte arrays and strings with DES under a key built from at most the first eight bytes
 * of a text key, returning raw ciphertext or lowercase hex, and separately hashes a file's
 * contents into hex with a named digest algorithm. The constructor must run first: it builds the
 * key and initialises the encrypting cipher, which encrypt and encryptString then reuse, with
 * encryptString passing through encrypt and then bytesToHex. fileDigest and bytesToHex are static
 * and need no instance.
 */
package com.nortetec.play.crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class DesCipher {

    /**
     * Key text for the no-argument constructor; makeKey keeps at most its first eight bytes.
     */
    private static String defaultKey = "national";
    /**
     * Set once by the constructor in encrypt mode; each encrypt call runs doFinal on this same
     * object.
     */
    private Cipher cipher = null;

    /**
     * Writes each byte as two lowercase hex digits, so the result is always twice the array
     * length; e.g. byte -1 becomes 255 and then "ff", and byte 10 becomes "0a". An empty array
     * gives an empty string.
     */
    public static String  bytesToHex(byte buf[]) {
        int rtnVal;
        byte tb;
        int tblen = buf.length;
        StringBuffer buff = new StringBuffer(tblen * 2);
        for (int idx = 0; idx < tblen; idx++) {
            tb = buf[idx];
            rtnVal = tb;
            // Adding 256 maps a signed byte from -128..-1 to its unsigned value 128..255; one pass
            // is always enough.
            while (rtnVal < 0)
                rtnVal = rtnVal + 256;
            // Values below 16 get a leading zero so every byte takes exactly two characters.
            if (rtnVal < 16)
                buff.append("0");
            buff.append(Integer.toString(rtnVal, 16));
        }
        return buff.toString();
    }
    public DesCipher() throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        this(defaultKey);
    }
    

    /**
     * keyText.getBytes uses the platform default charset, so a non-ASCII key can give different
     * key bytes on platforms with different defaults.
     */
    public DesCipher(String keyText) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        java.security.Security.addProvider(
                java.security.MessageDigest
                        .getInstance("MD5")
                        .getProvider());
        byte[] legacyKeyBytes = keyText.getBytes();
        java.security.Key key = makeKey(legacyKeyBytes);
        cipher = Cipher.getInstance("DES");
        // Only this encrypting cipher is stored in the field, and encrypt relies on it.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // Create the 2nd cipher
        Cipher cipher2 = Cipher.getInstance("DES");
        cipher2.init(Cipher.DECRYPT_MODE, key);
    }

    /**
     * Make a DES key.
     * <p>
     * A key must be 8 bytes long. If the bytes passed in are shorter, it is
     * right-padded with zeroes. If they are longer, extra bytes are truncated.
     * 
     */
    private java.security.Key makeKey(byte[] rawKey) {
        byte[] finalKey = new byte[8];
        int keylen = 8;

        // For a ten-byte key only indexes 0 to 7 are copied; for a three-byte key indexes 3 to 7
        // keep the zero the new array starts with.
        for (int i = 0; i < rawKey.length && i < keylen; i++)
            finalKey[i] = rawKey[i];

        return new SecretKeySpec(finalKey, "DES");
    }
    
    /**
     * Streams the file through a DigestInputStream so the hash is updated as bytes are read, then
     * hex-encodes it the same way bytesToHex does. Any failure, such as a missing file, an unknown
     * algorithm name, a read error or running out of memory, is printed and turned into an empty
     * string, so callers must treat "" as failure. Both streams are closed in finally on every
     * path.
     */
    public static String fileDigest(File file, String type){
        MessageDigest digest = null;
        FileInputStream fis = null;
        DigestInputStream dis = null;
        int len;
        byte[] buffer = new byte[1024];
        try {
            digest = MessageDigest.getInstance(type);
            fis = new FileInputStream(file);
            dis = new DigestInputStream(fis, digest);
            while ((len = dis.read(buffer)) > 0);
            byte [] digestBytes = dis.getMessageDigest().digest();
            StringBuilder stringBuilder = new StringBuilder(digestBytes.length * 2);
            for(byte b : digestBytes) {
                // b & 0xFF gives the unsigned value 0..255, matching the while loop in bytesToHex.
                if( (b & 0xFF) < 0x10) {
                    stringBuilder.append("0");
                }
                stringBuilder.append(Integer.toHexString(b & 0xFF));
            }
            return stringBuilder.toString();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return "";
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return "";
        } finally {
            // Closing dis also closes the fis it wraps; the second close on fis has no further
            // effect.
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Encrypt a chunk of data.
     * 
     * @param data
     *            The data to encrypt.
     * @return The encrypted data.
     */
    public byte[] encrypt(byte[] data) throws BadPaddingException, IllegalBlockSizeException {
        // doFinal returns the cipher to its initialised state, so repeated calls each encrypt
        // their input independently.
        return cipher.doFinal(data);
    }
    
    /**
     * Encrypt a chunk of data.
     * 
     * @param data
     *            The data to encrypt.
     * @return The encrypted data as a hex string.
     */
    public String encryptString(String data) throws BadPaddingException, IllegalBlockSizeException {
        // data.getBytes uses the platform default charset, so the same text can produce different
        // ciphertext on machines with different defaults.
        byte[] encryptedString = encrypt(data.getBytes());
        return bytesToHex(encryptedString);
    }
}

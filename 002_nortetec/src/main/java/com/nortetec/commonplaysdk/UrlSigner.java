/*
 * Signs a request URL and encrypts its JSON parameters for SWHttp. sign stores the credentials and
 * takes the current time in milliseconds as the nonce. It puts an MD5 hex digest of the appkey,
 * auth version, nonce and secret into the query string. It then calls encryptParams, which
 * triple-DES encrypts the JSON using that same nonce as the IV. sign must run before getSignedUrl
 * or getEncryptedParams are read.
 */
package com.nortetec.commonplaysdk;

import android.util.Base64;

import com.nortetec.play.SWLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

public class UrlSigner {
    private String appKey = "";
    private String authVer = "";
    private String appSecret = "";
    private String desKey = "";

    /**
     * Milliseconds since the epoch at signing; it feeds the signature, the URL, the IV and
     * createTime, so all four always agree.
     */
    private long nonce = 0;
    private String signedUrl = "";
    private String signature = "";
    /**
     * Stays null until encryptParams succeeds; SWHttp.request then sends no body.
     */
    private String encryptedParams = null;

    /**
     * Returns 0 when both signing and encryption succeed and -1 otherwise. A signing failure
     * returns before encryption, while an encryption failure still leaves signedUrl set.
     */
    public int sign(String url, String appKey, String authVer, String appSecret, String desKey, String jsonParams) {
        this.appKey    = appKey;
        this.authVer   = authVer;
        this.appSecret = appSecret;
        this.desKey    = desKey;
        nonce = System.currentTimeMillis();

        // The digest input is the key-value pairs run together with no separators, then the
        // secret; key "k", version "1", nonce 5 and secret "s" give "appkeykauth_ver1nonce5s".
        StringBuffer param = new StringBuffer();
        param.append("appkey").append(getAppKey());
        param.append("auth_ver").append(getAuthVer());
        param.append("nonce").append(getNonce());
        param.append(getAppSecret());

        try {
            MessageDigest instance = MessageDigest.getInstance("MD5");
            byte[] digestion = instance.digest(param.toString().getBytes("UTF-8"));

            StringBuffer sb = new StringBuffer(digestion.length * 2);
            for (byte b : digestion) {
                // Masking to 0–255 and padding with a zero gives each byte exactly two hex digits,
                // so 0x0A becomes "0a" and the signature is always 32 characters.
                int v = b & 0xFF;
                if (v < 0x10)
                    sb.append("0");
                sb.append(Integer.toHexString(v));
            }

            signature = sb.toString();

            // The query is appended directly after "?", so url must not carry a query string of
            // its own.
            StringBuffer urlBuilder = new StringBuffer(url);
            urlBuilder.append("?type=1");
            urlBuilder.append("&s=").append(signature);
            urlBuilder.append("&appkey=").append(getAppKey());
            urlBuilder.append("&auth_ver=").append(getAuthVer());
            urlBuilder.append("&nonce=").append(getNonce());

            signedUrl = urlBuilder.toString();
        } catch (Exception e) {
            e.printStackTrace();
            SWLog.info("SWURLSign-j", "sign Exception:" + e.getMessage());
            return -1;
        }
        return encryptParams(jsonParams);
    }

    private int encryptParams(String jsonParam) {
        // Empty or whitespace-only JSON is rejected and leaves encryptedParams unchanged.
        if (jsonParam == null || "".equals(jsonParam.trim())) {
            SWLog.info("SWURLSign-j", "encryptParams, jsonParam is null");
            return -1;
        }

        String cipher = null;
        try {
            Cipher instance = Cipher.getInstance("DESede/CBC/PKCS5Padding");

            SecretKeyFactory factory = SecretKeyFactory.getInstance("DESede");
            // DESedeKeySpec uses the first 24 bytes of the key and throws if there are fewer; the
            // catch below then leaves no cipher.
            SecretKey secretKey = factory.generateSecret(new DESedeKeySpec(getDesKey().getBytes("UTF-8")));

            // The nonce, as 8 big-endian bytes, serves as the CBC IV
            ByteBuffer bb = ByteBuffer.allocate(8);
            bb.order(ByteOrder.BIG_ENDIAN);
            bb.putLong(nonce);

            byte[] iv = bb.array();
            instance.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));

            byte[] result = instance.doFinal(jsonParam.getBytes("UTF-8"));
            // NO_WRAP keeps the Base64 text on one line, so it sits in a JSON string without line
            // breaks.
            cipher = new String(Base64.encode(result, Base64.NO_WRAP), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            SWLog.info("SWURLSign-j", "encryptParams Exception:" + e.getMessage());
        }

        // The body pairs the nonce as createTime with the cipher text as msg.
        if (cipher != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("createTime", getNonce());
                jsonObject.put("msg", cipher);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            encryptedParams = jsonObject.toString();
            return 0;
        }

        return -1;
    }

    public long getNonce() {
        return nonce;
    }

    public String getSignedUrl() {
        return signedUrl;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAuthVer() {
        return authVer;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public String getDesKey() {
        return desKey;
    }

    public String getEncryptedParams() {
        return encryptedParams;
    }
}

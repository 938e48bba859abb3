package com.pelnotra.tgsdklib.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Signs ad requests.
 */
public class SignUtil {

    /**
     * The request token: lowercase hex MD5 of the UTF-8 bytes of the text.
     */
    public static String sign(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // & 0xff makes the byte unsigned and %02x pads it, so 0x0a gives "0a"; the 16-byte
                // digest gives 32 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5.
            throw new IllegalStateException(e);
        }
    }
}

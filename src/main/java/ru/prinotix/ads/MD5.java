package ru.prinotix.ads;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * Hashes of strings as lowercase hex.
 */
class MD5 {

    /**
     * MD5 of the UTF-8 bytes of text, as 32 lowercase hex digits.
     */
    static String md5(String text) {
        return hash("MD5", text);
    }

    /**
     * Digest of the UTF-8 bytes of text with the given algorithm, as lowercase hex with leading
     * zeros kept.
     */
    static String hash(String algorithm, String text) {
        try {
            byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes("UTF-8"));
            // BigInteger drops leading zero bytes, so the width of two digits per byte puts them
            // back. The 16 bytes of MD5 give "%032x", and the 20 bytes of SHA-1 give "%040x".
            return String.format(Locale.US, "%0" + (digest.length * 2) + "x", new BigInteger(1, digest));
        } catch (Exception e) {
            // Every platform has MD5, SHA-1 and UTF-8
            throw new RuntimeException("Cannot hash with " + algorithm, e);
        }
    }
}

/*
 * Computes the lowercase hexadecimal SHA-1 of a string: sha1 hashes its ISO-8859-1 bytes, and
 * toHex turns the 20-byte digest into 40 characters.
 */
package com.sylebex.mydeals.network;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Utility class to create sha1 strings based from a given string.
 */
public class Sha1Util {

    private static String toHex(byte[] buffer) {
        StringBuilder sb = new StringBuilder();
        for (byte b : buffer) {
            for (int i = 0; i < 2; i++) {
                // The mask undoes sign extension from the byte. Shifting b left by four brings the
                // low nibble up for the second pass, so 0x3c yields 3 and then c.
                int v = (b >>> 4) & 0xf;
                sb.append((char) ((v >= 0 && v <= 9) ? ('0' + v) : ('a' - 10 + v)));
                b <<= 4;
            }
        }

        return sb.toString();
    }

    public static String sha1(String s) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        digest.update(s.getBytes("iso-8859-1"), 0, s.length());
        byte[] sha1hash = digest.digest();
        return toHex(sha1hash);
    }
}

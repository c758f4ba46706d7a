/*
 * Static checks on strings plus an MD5 hex digest reached under three names; the email pattern is
 * compiled once and shared.
 */
package com.pelralia.droid.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

/**
 * String checks and the one-way password hash.
 * encode, digest and encrypt are the same function: the lowercase hex MD5 of the UTF-8 bytes.
 */
public class StringUtils {

    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

    /** True when null or "". */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** True when null or whitespace only. */
    public static boolean isBlank(String s) {
        // trim strips control chars and spaces from both ends, so "  \t" counts as blank.
        return s == null || s.trim().length() == 0;
    }

    public static boolean isEmail(String s) {
        return s != null && EMAIL.matcher(s).matches();
    }

    /** Lowercase hex MD5 of the UTF-8 bytes; null stays null. */
    public static String encode(String s) {
        if (s == null) {
            return null;
        }
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // High nibble first, then low; forDigit gives lowercase, so each byte becomes two
                // chars and the 16-byte digest becomes 32.
                sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Wrapped in an unchecked exception so callers need no try block.
            throw new IllegalStateException(e);
        }
    }

    public static String digest(String s) {
        return encode(s);
    }

    public static String encrypt(String s) {
        return encode(s);
    }

}

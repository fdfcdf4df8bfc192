/*
 * Offers standard and URL-safe Base64 encoding and decoding through static methods that forward to
 * one of two implementations. The first call picks the implementation by reflection and caches it
 * in a static field: the commons-codec one if its Base64 class declares encodeBase64URLSafeString,
 * otherwise one built on android.util.Base64. Both implementations produce unwrapped output.
 */
package com.mellarel.security.fidoauthenticators;

import java.lang.reflect.Method;

/**
 * Provides Base64 encode/decode capabilities.
 *
 * If org.apache.commons.codec.binary.Base64 provides encodeBase64URLSafeString,
 * it is used, otherwise it'll fall back to android.util.Base64.
 */
public class Base64 {

    /**
     * Both implementations must agree on output shape: no line breaks, and no padding for the
     * URL-safe form.
     */
    private interface Base64Impl {
        String encodeBase64(byte[] data);
        String encodeBase64UrlSafe(byte[] input);
        byte[] decodeBase64(String base64Encoded);
        byte[] decodeBase64UrlSafe(String base64Encoded);
    }

    private static class CommonsCodecBase64Impl implements Base64Impl {

        @Override
        public String encodeBase64(byte[] data) {
            return org.apache.commons.codec.binary.Base64.encodeBase64String(data);
        }

        @Override
        public String encodeBase64UrlSafe(byte[] input) {
            return org.apache.commons.codec.binary.Base64.encodeBase64URLSafeString(input);
        }

        @Override
        public byte[] decodeBase64(String base64Encoded) {
            return org.apache.commons.codec.binary.Base64.decodeBase64(base64Encoded);
        }

        @Override
        public byte[] decodeBase64UrlSafe(String base64Encoded) {
            // The commons-codec decoder accepts both the standard and URL-safe alphabets, so the
            // same call serves both decode methods.
            return org.apache.commons.codec.binary.Base64.decodeBase64(base64Encoded);
        }
    }

    private static class AndroidBase64Impl implements Base64Impl {

        @Override
        public String encodeBase64(byte[] data) {
            // NO_WRAP keeps the output on one line, matching the unchunked output of
            // encodeBase64String.
            return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
        }

        @Override
        public String encodeBase64UrlSafe(byte[] input) {
            // Uses '-' and '_' in place of '+' and '/', omits trailing '=' padding and adds no
            // newline.
            return android.util.Base64.encodeToString(input, android.util.Base64.NO_PADDING
                    | android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP);
        }

        @Override
        public byte[] decodeBase64(String base64Encoded) {
            // Flag 0 is the default mode: standard alphabet, padding accepted.
            return android.util.Base64.decode(base64Encoded, 0);
        }

        @Override
        public byte[] decodeBase64UrlSafe(String base64Encoded) {
            return android.util.Base64.decode(base64Encoded, android.util.Base64.NO_PADDING
                    | android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP);
        }
    }

    private static Base64Impl sBase64Impl = null;

    /**
     * The lookup is by method name over the declared methods, so the result depends only on which
     * version of the commons-codec class is loaded at run time; later calls reuse the cached
     * choice.
     */
    private static Base64Impl getBase64Impl() {
        if (sBase64Impl == null) {
            for (Method method : org.apache.commons.codec.binary.Base64.class.getDeclaredMethods()) {
                if (method.getName().equals("encodeBase64URLSafeString")) {
                    sBase64Impl = new CommonsCodecBase64Impl();
                    break;
                }
            }
            if (sBase64Impl == null)
                sBase64Impl = new AndroidBase64Impl();
        }
        return sBase64Impl;
    }

    public static String encodeBase64(byte[] data) {
        return getBase64Impl().encodeBase64(data);
    }

    public static String encodeBase64UrlSafe(byte[] input) {
        return getBase64Impl().encodeBase64UrlSafe(input);
    }

    public static byte[] decodeBase64(String base64Encoded) {
        return getBase64Impl().decodeBase64(base64Encoded);
    }

    public static byte[] decodeBase64UrlSafe(String base64Encoded) {
        return getBase64Impl().decodeBase64UrlSafe(base64Encoded);
    }

}

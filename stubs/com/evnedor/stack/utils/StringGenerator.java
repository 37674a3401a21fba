/*
 * Stand-in for the host framework com.evnedor.stack (not served by any registry): only the members
 * that the login module and the example host call.
 */
package com.evnedor.stack.utils;

import java.security.SecureRandom;
import java.util.Base64;

public final class StringGenerator {

    private static final SecureRandom RANDOM = new SecureRandom();

    private StringGenerator() {
    }

    /**
     * nbBytes random bytes in URL-safe Base64, without padding.
     */
    public static String generateUrlBase64(int nbBytes) {
        byte[] bytes = new byte[nbBytes];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}

/*
 * Hands out a new JCE Cipher for each request, so callers never share cipher state, and one
 * SecureRandom that every caller shares.
 */
package com.ibm.jsse2;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;

/**
 * Makes the JCE ciphers and the random source that the record layer uses.
 */
final class CipherFactory {

    private static final SecureRandom RANDOM = new SecureRandom();

    private CipherFactory() {
    }

    static Cipher getCipher(String transformation) throws GeneralSecurityException {
        return Cipher.getInstance(transformation);
    }

    static SecureRandom getSecureRandom() {
        return RANDOM;
    }
}

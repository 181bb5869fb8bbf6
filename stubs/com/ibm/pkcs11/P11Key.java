/*
 * Stand-in for a key held on a PKCS#11 token, a device that is not here: the
 * key material is kept in memory until rm() removes the key from the "token".
 */
package com.ibm.pkcs11;

import java.util.Arrays;

import javax.crypto.SecretKey;

public class P11Key implements SecretKey {

    private static final long serialVersionUID = 1L;

    private final String algorithm;

    private byte[] material;

    public P11Key(String algorithm, byte[] material) {
        this.algorithm = algorithm;
        this.material = material.clone();
    }

    /** Removes the key from the token: it has no key material afterwards. */
    public void rm() {
        Arrays.fill(material, (byte) 0);
        material = null;
    }

    @Override
    public String getAlgorithm() {
        return algorithm;
    }

    @Override
    public String getFormat() {
        return "RAW";
    }

    @Override
    public byte[] getEncoded() {
        return material == null ? null : material.clone();
    }
}

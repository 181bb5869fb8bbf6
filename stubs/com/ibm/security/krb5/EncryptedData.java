/*
 * Stand-in for the platform's Kerberos encrypted data, which no registry
 * serves: it hands the work on to the JDK's own (sun.security.krb5.EncryptedData
 * and sun.security.krb5.internal.crypto.EType).
 */
package com.ibm.security.krb5;

import sun.security.krb5.internal.crypto.EType;

public class EncryptedData {

    private final sun.security.krb5.EncryptedData data;

    public EncryptedData(EncryptionKey key, byte[] plaintext, int usage) throws KrbException {
        try {
            data = new sun.security.krb5.EncryptedData(key.key, plaintext, usage);
        } catch (Exception e) {
            throw new KrbException(e);
        }
    }

    public EncryptedData(int etype, Integer kvno, byte[] cipher) {
        data = new sun.security.krb5.EncryptedData(etype, kvno, cipher);
    }

    public static boolean isSupportedEncType(int etype) {
        return EType.isSupported(etype);
    }

    public static String encTypeToString(int etype) {
        return EType.toString(etype);
    }

    public byte[] decrypt(EncryptionKey key, int usage) throws KrbException {
        try {
            return data.decrypt(key.key, usage);
        } catch (Exception e) {
            throw new KrbException(e);
        }
    }

    public int getEType() {
        return data.getEType();
    }

    public byte[] getBytes() {
        return data.getBytes();
    }
}

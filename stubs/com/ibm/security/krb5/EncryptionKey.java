/*
 * Stand-in for the platform's Kerberos encryption key, which no registry
 * serves: it holds the JDK's own (sun.security.krb5.EncryptionKey).
 */
package com.ibm.security.krb5;

public class EncryptionKey {

    final sun.security.krb5.EncryptionKey key;

    public EncryptionKey(byte[] keyValue, int etype) {
        key = new sun.security.krb5.EncryptionKey(keyValue, etype, null);
    }

    public int getEType() {
        return key.getEType();
    }
}

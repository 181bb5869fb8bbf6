/*
 * Holds the encrypted ticket bytes exactly as passed in. The getter returns that same array, so a
 * change through either reference is seen by both.
 */
package com.ibm.jsse2;

/**
 * The Kerberos credentials that a client sent: the pre-master secret,
 * encrypted with the service key.
 */
public final class KerberosCredentials {

    private final byte[] encryptedTicket;

    public KerberosCredentials(byte[] encryptedTicket) {
        this.encryptedTicket = encryptedTicket;
    }

    public byte[] getEncryptedTicket() {
        return encryptedTicket;
    }
}

/*
 * Exercises PreMasterSecret for Kerberos key exchange. The client constructor makes a 48-byte
 * secret and encrypts it under a service key. The server constructor reads the encrypted bytes
 * back from KerberosCredentials. When decryption or the version check fails, the server must
 * produce a fresh random secret carrying the expected version, rather than failing. Further cases
 * check that DES keys are refused, that the plain secret is random, and what the debug trace
 * prints.
 */
package com.ibm.jsse2.krb5;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.jsse2.KerberosCredentials;
import com.ibm.jsse2.ProtocolVersion;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.security.SecureRandom;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class PreMasterSecretTest {

    static {
        // the traces are on in this test's own JVM
        System.setProperty("javax.net.debug", "all");
    }

    /**
     * Kerberos encryption type number used with the 32-byte keys made by aesKey().
     */
    private static final int AES256_CTS_HMAC_SHA1_96 = 18;
    /**
     * An encryption type that keyOfUnsupportedTypeIsRefused expects both constructors to refuse.
     */
    private static final int DES_CBC_MD5 = 3;
    /**
     * Shared by all tests, both for key bytes and as the source of randomness passed into
     * PreMasterSecret.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * 32 fresh random bytes on each call, so two calls give different keys; the "another key" case
     * in serverFallsBackToRandomSecret relies on this.
     */
    private static EncryptionKey aesKey() {
        byte[] key = new byte[32];
        RANDOM.nextBytes(key);
        return new EncryptionKey(key, AES256_CTS_HMAC_SHA1_96);
    }

    /** The server's secret for what the client sent, with the versions the server knows of. */
    private static byte[] serverSecret(PreMasterSecret client, ProtocolVersion clientVersion,
            ProtocolVersion serverVersion, EncryptionKey serviceKey) throws IOException {
        // The server side sees only the client's encrypted bytes, as it would off the wire.
        // clientVersion is the version the server believes the client offered, and serverVersion
        // is the negotiated one.
        return new PreMasterSecret(clientVersion, serverVersion, RANDOM,
                new KerberosCredentials(client.getEncryptedSecret()), serviceKey).getPremasterSecret();
    }

    /**
     * Checks that the server did not use the client's secret: 48 bytes, different from the
     * client's, and starting with the major and minor bytes of version.
     */
    private static void assertFreshSecret(byte[] clientSecret, byte[] serverSecret, ProtocolVersion version) {
        assertEquals(48, serverSecret.length);
        assertFalse(Arrays.equals(clientSecret, serverSecret));
        assertEquals(version.major, serverSecret[0]);
        assertEquals(version.minor, serverSecret[1]);
    }

    @Test
    void serverReadsTheClientsSecret() throws Exception {
        EncryptionKey serviceKey = aesKey();
        PreMasterSecret client = new PreMasterSecret(ProtocolVersion.TLS12, RANDOM, serviceKey);
        byte[] secret = client.getPremasterSecret();
        assertEquals(48, secret.length);
        // Equality of all 48 bytes shows that decryption under the same key recovered exactly what
        // the client made.
        assertArrayEquals(secret, serverSecret(client, ProtocolVersion.TLS12, ProtocolVersion.TLS12, serviceKey));
    }

    @Test
    void serverFallsBackToRandomSecret() throws Exception {
        EncryptionKey serviceKey = aesKey();
        // The client's secret starts with the TLS 1.1 bytes 3, 2. The second server is told the
        // client offered TLS 1.2 (3, 3), so neither version matches. The third, running TLS 1.0,
        // accepts the 3, 2 secret as is.
        PreMasterSecret client = new PreMasterSecret(ProtocolVersion.TLS11, RANDOM, serviceKey);
        byte[] secret = client.getPremasterSecret();
        // another key
        assertFreshSecret(secret, serverSecret(client, ProtocolVersion.TLS11, ProtocolVersion.TLS11, aesKey()), ProtocolVersion.TLS11);
        // a version that matches neither side
        assertFreshSecret(secret, serverSecret(client, ProtocolVersion.TLS12, ProtocolVersion.TLS12, serviceKey), ProtocolVersion.TLS12);
        // a server of TLS 1.0 or below takes the client's version
        assertArrayEquals(secret, serverSecret(client, ProtocolVersion.TLS11, ProtocolVersion.TLS10, serviceKey));
    }

    @Test
    void keyOfUnsupportedTypeIsRefused() {
        // Both the client constructor and the server one must throw IOException for this
        // encryption type. The server's 64 credential bytes were never encrypted by anyone.
        EncryptionKey desKey = new EncryptionKey(new byte[8], DES_CBC_MD5);
        assertThrows(IOException.class, () -> new PreMasterSecret(ProtocolVersion.TLS12, RANDOM, desKey));
        assertThrows(IOException.class, () -> new PreMasterSecret(ProtocolVersion.TLS12, ProtocolVersion.TLS12, RANDOM,
                new KerberosCredentials(new byte[64]), desKey));
    }

    @Test
    void plainSecretIsRandomWithVersion() {
        // The two-argument constructor makes a secret without Kerberos. For TLS 1.2 its first two
        // bytes are 3, 3, and two calls differing shows the remaining bytes are random.
        byte[] secret = new PreMasterSecret(ProtocolVersion.TLS12, RANDOM).getPremasterSecret();
        assertEquals(48, secret.length);
        assertEquals(3, secret[0]);
        assertEquals(3, secret[1]);
        assertFalse(Arrays.equals(secret, new PreMasterSecret(ProtocolVersion.TLS12, RANDOM).getPremasterSecret()));
    }

    @Test
    void serverTracesWhenDebugIsOn() throws Exception {
        EncryptionKey serviceKey = aesKey();
        PreMasterSecret client = new PreMasterSecret(ProtocolVersion.TLS12, RANDOM, serviceKey);
        // System.out is swapped to capture the traces and restored in finally, so later output is
        // not lost even if serverSecret throws.
        PrintStream out = System.out;
        ByteArrayOutputStream traces = new ByteArrayOutputStream();
        System.setOut(new PrintStream(traces, true));
        try {
            serverSecret(client, ProtocolVersion.TLS12, ProtocolVersion.TLS12, serviceKey);
        } finally {
            System.setOut(out);
        }
        // the encrypted secret, the decrypted secret, then its version (the trace titles are empty)
        String[] lines = traces.toString().split("\\R");
        assertTrue(lines[0].startsWith(" [") && lines[lines.length - 1].equals("TLSv1.2"), traces.toString());
        assertTrue(traces.toString().contains(" [48 bytes]"), traces.toString());
    }
}

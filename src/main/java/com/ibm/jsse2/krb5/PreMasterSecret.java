/*
 * Builds the 48-byte pre-master secret for a Kerberos-based TLS key exchange. The client-side
 * constructor generates a random secret tagged with the protocol version and encrypts it with a
 * Kerberos key; the server-side constructor decrypts the client's encrypted ticket data with the
 * service key, strips known padding and reads the version from the first two bytes. When
 * decryption fails, the length is not 48, or the version does not fit the negotiated versions, the
 * server substitutes a fresh random secret with the server version. A third constructor simply
 * makes a random secret.
 */
package com.ibm.jsse2.krb5;

import com.ibm.jsse2.Debug;
import com.ibm.jsse2.JsseDebugConfig;
import com.ibm.jsse2.KerberosCredentials;
import com.ibm.jsse2.ProtocolVersion;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.net.ssl.SSLKeyException;

final class PreMasterSecret {

    /**
     * Either the given version, the version read from a decrypted secret, or the version of a
     * substituted random secret.
     */
    private ProtocolVersion protocolVersion;

    private byte[] premasterSecret;

    /**
     * Null for the random-only constructor; on the server it holds the received ticket bytes even
     * when the secret is replaced.
     */
    private byte[] encryptedSecret;

    private static final int DEFAULT_FLAGS = 0;

    /**
     * The encryption type is checked before any random bytes are drawn, so an unsupported key
     * fails with IOException and no secret is created.
     */
    PreMasterSecret(ProtocolVersion protocolVersion, SecureRandom randomSource, EncryptionKey encryptionKey) throws IOException {

        // The PreMasterSecret is encrypted with the given key, so its EType must be supported.
        if (! EncryptedData.isSupportedEncType(encryptionKey.getEType())) {
            throw new IOException(stringTable[5] + EncryptedData.encTypeToString(encryptionKey.getEType()) + stringTable[4]);
        }

        this.protocolVersion = protocolVersion;
        premasterSecret = generatePremasterSecret(randomSource, protocolVersion);

        try {
            // The same flags value is used here and in the server-side decrypt.
            encryptedSecret = new EncryptedData(encryptionKey, premasterSecret, DEFAULT_FLAGS).getBytes();
        } catch(KrbException exception) {
            // A Kerberos failure surfaces as SSLKeyException with the original exception kept as
            // its cause.
            throw (SSLKeyException) (new SSLKeyException(stringTable[8])).initCause(exception);
        }
    }

    /**
     * Decryption problems never escape; they only turn the result into a random secret.
     */
    PreMasterSecret(ProtocolVersion clientProtocolVersion, ProtocolVersion serverProtocolVersion, SecureRandom randomSource, KerberosCredentials clientGSSCredentials,
            EncryptionKey serviceKey) throws IOException {

        encryptedSecret = clientGSSCredentials.getEncryptedTicket();

        if (JsseDebugConfig.instance != null && Debug.isOn(stringTable[2]) && encryptedSecret != null) {
            Debug.println(System.out, stringTable[0], encryptedSecret);
        }

        if (! EncryptedData.isSupportedEncType(serviceKey.getEType())) {
            throw new IOException(stringTable[5] + EncryptedData.encTypeToString(serviceKey.getEType()) + stringTable[4]);
        }

        // A failure while decrypting falls back to a random secret below.
        try {
            EncryptedData encryptedData = new EncryptedData(serviceKey.getEType(), null, encryptedSecret);
            byte[] secret = encryptedData.decrypt(serviceKey, DEFAULT_FLAGS);
            
            if (JsseDebugConfig.instance != null && Debug.isOn(stringTable[2]) && encryptedSecret != null) {
                Debug.println(System.out, stringTable[7], secret);
            }
            
            // Strip padding after the 48-byte secret (etype 1 or 3).
            if (secret.length == 52 && encryptedData.getEType() == 1) {
                if (isPaddedWith(secret, 52, (byte) 4) || isPaddedWith(secret, 52, (byte) 0)) {
                    secret = Arrays.copyOf(secret, 48);
                }
            } else if (secret.length == 56 && encryptedData.getEType() == 3) {
                if (isPaddedWith(secret, 56, (byte) 8)) {
                    secret = Arrays.copyOf(secret, 48);
                }
            }
            
            this.premasterSecret = secret;
            // The first two bytes carry the major and minor version, as generatePremasterSecret
            // writes them.
            this.protocolVersion = ProtocolVersion.fromBytes(premasterSecret[0], premasterSecret[1]);
            
            if (JsseDebugConfig.instance != null && Debug.isOn(stringTable[2])) {
                System.out.println(stringTable[6] + protocolVersion);
            }
        } catch (Exception exception) {
            this.premasterSecret = null;
            this.protocolVersion = clientProtocolVersion;
        }

        // If both versions are greater than TLS1.0 then both should match.
        // If server is TLS1.0 or below, then match with client.
        boolean mismatch = protocolVersion.value != serverProtocolVersion.value;
        if (mismatch && serverProtocolVersion.value <= ProtocolVersion.TLS10.value) {
            mismatch = protocolVersion.value != clientProtocolVersion.value;
        }
        
        // If the extraction did not succeed, or the protocol version did not match what the 
        // server expected, replace the secret with a random one.
        if (premasterSecret == null || premasterSecret.length != 48 || mismatch) {
            if (JsseDebugConfig.instance != null && Debug.isOn(stringTable[2])) {
                System.out.println(stringTable[1]);
                if (premasterSecret != null) {
                    Debug.println(System.out, stringTable[3], premasterSecret);
                }
            }
            premasterSecret = generatePremasterSecret(randomSource, serverProtocolVersion);
            this.protocolVersion = serverProtocolVersion;
        }

    }
    
    /**
     * Checks only indexes 48 up to length minus 1; callers pass the array's own length, so every
     * index is in range.
     */
    private static boolean isPaddedWith(byte[] array, int length, byte value) {
        for (int idx = 48; idx < length; idx++) {
            if (array[idx] != value) {
                return false;
            }
        }
        return true;
    }

    PreMasterSecret(ProtocolVersion protocolVersion, SecureRandom randomSource) {
        this.protocolVersion = protocolVersion;
        premasterSecret = generatePremasterSecret(randomSource, this.protocolVersion);
    }

    /**
     * The 46 bytes after the two version bytes stay random; for example a TLS 1.2 version object
     * puts its major and minor values in bytes 0 and 1.
     */
    private static byte[] generatePremasterSecret(SecureRandom randomSource, ProtocolVersion protocolVersion) {
        byte[] secret = new byte[48];
        randomSource.nextBytes(secret);
        secret[0] = protocolVersion.major;
        secret[1] = protocolVersion.minor;
        return secret;
    }

    /**
     * Returns the field itself, which may be a decrypted, truncated or substituted random secret
     * depending on the constructor path.
     */
    byte[] getPremasterSecret() {
        return premasterSecret;
    }

    byte[] getEncryptedSecret() {
        return encryptedSecret;
    }

    /**
     * Holds the debug labels, debug option name and exception message parts used by the
     * constructors.
     */
    private static final String[] stringTable;

    static {
        String[] strings = new String[9];
        strings[0] = decode("");
        strings[1] = decode("");
        strings[2] = decode("");
        strings[3] = decode("");
        strings[4] = decode("");
        strings[5] = decode("");
        strings[6] = decode("");
        strings[7] = decode("");
        strings[8] = decode("");
        stringTable = strings;
    }

    // Decodes an entry of the obfuscated string table.
    private static String decode(String encoded) {
        // Each character is XORed with one of five keys chosen by its position modulo 5, then the
        // result is interned.
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 20;
                    break;
                case 1:
                    key = 101;
                    break;
                case 2:
                    key = 5;
                    break;
                case 3:
                    key = 119;
                    break;
                default:
                    key = 20;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }
}

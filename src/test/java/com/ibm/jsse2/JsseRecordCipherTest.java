/*
 * Exercises JsseRecordCipher with AES/CBC for TLS 1.0, whose records use the IV given at creation,
 * and TLS 1.2, whose records carry their own IV block. It covers round trips through byte arrays
 * and through heap and direct buffers, refusal of altered padding, the null cipher, an unavailable
 * cipher, key release and debug traces.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.pkcs11.P11Key;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class JsseRecordCipherTest {

    static {
        // the traces are on in this test's own JVM
        System.setProperty("javax.net.debug", "all");
    }

    private static final byte APPLICATION_DATA = 23;
    private static final byte[] RECORD = "eighteen byte text".getBytes();
    private static final SecretKey KEY = new SecretKeySpec(new byte[16], "AES");
    private static final IvParameterSpec IV = new IvParameterSpec(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 });

    private static JsseRecordCipher cipher(ProtocolVersion version, boolean encrypt) throws NoSuchAlgorithmException {
        // Only TLS 1.0 gets a fixed IV; for later versions it is null, as each record brings its
        // own.
        return JsseRecordCipher.create(version, CipherSuite.B_AES_CBC, KEY, version == ProtocolVersion.TLS10 ? IV : null, null, encrypt);
    }

    /** Encrypts the record in a buffer with room for the IV block and padding; returns the protected record. */
    private static byte[] encrypt(JsseRecordCipher cipher, byte[] record) {
        // 32 spare bytes hold up to 16 for the IV block and up to 16 for padding.
        byte[] buffer = Arrays.copyOf(record, record.length + 32);
        return Arrays.copyOf(buffer, cipher.encrypt(buffer, 0, record.length, APPLICATION_DATA));
    }

    @Test
    void byteArrayRecordsRoundTrip() throws Exception {
        for (ProtocolVersion version : new ProtocolVersion[] { ProtocolVersion.TLS10, ProtocolVersion.TLS12 }) {
            JsseRecordCipher writer = cipher(version, true);
            JsseRecordCipher reader = cipher(version, false);
            // Two records in a row show that writer and reader stay in step from one record to the
            // next.
            for (int i = 0; i < 2; i++) {
                byte[] protectedRecord = encrypt(writer, RECORD);
                // 18 bytes plus 14 of padding, the last holding the padding length 13, make 32;
                // TLS 1.2 adds a 16-byte IV block, making 48.
                assertEquals(version == ProtocolVersion.TLS10 ? 32 : 48, protectedRecord.length);
                assertEquals(RECORD.length, reader.decrypt(protectedRecord, 0, protectedRecord.length, APPLICATION_DATA));
                // Decryption works in place and leaves the plaintext at the start of the array.
                assertArrayEquals(RECORD, Arrays.copyOf(protectedRecord, RECORD.length));
            }
        }
    }

    @Test
    void byteBufferRecordsRoundTrip() throws Exception {
        for (ProtocolVersion version : new ProtocolVersion[] { ProtocolVersion.TLS10, ProtocolVersion.TLS12 }) {
            JsseRecordCipher writer = cipher(version, true);
            JsseRecordCipher reader = cipher(version, false);
            for (boolean direct : new boolean[] { false, true }) {
                ByteBuffer buffer = direct ? ByteBuffer.allocateDirect(64) : ByteBuffer.allocate(64);
                buffer.put(RECORD).flip();
                int length = writer.encrypt(buffer, APPLICATION_DATA);
                buffer.flip();
                // After the flip the buffer exposes exactly the protected record, so encrypt
                // leaves the position at its end.
                assertEquals(length, buffer.remaining());
                assertEquals(RECORD.length, reader.decrypt(buffer, APPLICATION_DATA));
                byte[] plain = new byte[RECORD.length];
                buffer.flip().get(plain);
                assertArrayEquals(RECORD, plain);
            }
        }
    }

    @Test
    void alteredPaddingIsRefused() throws Exception {
        byte[] protectedRecord = encrypt(cipher(ProtocolVersion.TLS10, true), RECORD);
        // in CBC, a change to the first block changes the same byte of the second: the padding length
        protectedRecord[15] ^= 1;
        JsseRecordCipher reader = cipher(ProtocolVersion.TLS10, false);
        // The padding length byte was 13 and becomes 12, so the 13 bytes before it no longer all
        // equal the length.
        assertThrows(BadPaddingException.class, () -> reader.decrypt(protectedRecord, 0, protectedRecord.length, APPLICATION_DATA));
    }

    @Test
    void nullCipherPassesDataThrough() throws Exception {
        JsseRecordCipher cipher = JsseRecordCipher.create(ProtocolVersion.TLS12, CipherSuite.BULK_NULL, null, null, null, true);
        // A null bulk cipher yields the shared NULL_CIPHER, which leaves the bytes unchanged and
        // returns the length given.
        assertSame(JsseRecordCipher.NULL_CIPHER, cipher);
        byte[] buffer = RECORD.clone();
        assertEquals(RECORD.length, cipher.encrypt(buffer, 0, buffer.length, APPLICATION_DATA));
        assertEquals(RECORD.length, cipher.decrypt(buffer, 0, buffer.length, APPLICATION_DATA));
        assertArrayEquals(RECORD, buffer);
    }

    @Test
    void bulkCipherThatIsNotAllowedIsRefused() {
        // The BulkCipher constructor already finds this transformation unavailable, so create
        // refuses it with NoSuchAlgorithmException.
        CipherSuite.BulkCipher unavailable = new CipherSuite.BulkCipher("NONE", "NoSuchCipher/CBC/NoPadding", 16, true);
        assertThrows(NoSuchAlgorithmException.class,
                () -> JsseRecordCipher.create(ProtocolVersion.TLS12, unavailable, KEY, null, null, true));
    }

    @Test
    void releaseRemovesTokenKey() throws Exception {
        P11Key key = new P11Key("AES", new byte[16]);
        JsseRecordCipher cipher = JsseRecordCipher.create(ProtocolVersion.TLS12, CipherSuite.B_AES_CBC, key, null, null, true);
        cipher.release();
        assertNull(key.getEncoded());
    }

    @Test
    void tracesRecordsWhenDebugIsOn() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream traces = new ByteArrayOutputStream();
        // System.out is swapped for a capturing, auto-flushing stream and restored in finally, so
        // later tests print normally.
        System.setOut(new PrintStream(traces, true));
        try {
            encrypt(cipher(ProtocolVersion.TLS12, true), RECORD);
        } finally {
            System.setOut(out);
        }
        // the cipher made, then the length of the padded record (the trace titles are empty)
        assertTrue(traces.toString().matches("(?s)AES/CBC/NoPadding.*\\R48\\R"), traces.toString());
    }
}

/*
 * Protects TLS record payloads in place by wrapping a javax.crypto Cipher. It handles two kinds of
 * cipher: a block or stream cipher, with padding added and removed here, or a GCM-style AEAD
 * cipher that isAeadCipher detects. create returns a shared no-op instance for the null bulk
 * cipher, or builds an instance whose cipher is initialised once, for either encryption or
 * decryption. For block ciphers at TLS 1.1 and later, encrypt adds a random leading block and
 * padding, and decrypt checks the padding and drops that block. The AEAD methods re-initialise the
 * cipher for every record with a fresh nonce and a sequence-numbered header, then advance the
 * sequence.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.pkcs11.P11Key;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Hashtable;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;

final class JsseRecordCipher {

    /**
     * Holds no Cipher, so encrypt and decrypt on it return the input length unchanged, and the
     * ByteBuffer overloads move position to limit; create returns it for BULK_NULL.
     */
    static final JsseRecordCipher NULL_CIPHER;

    /**
     * Set once in the static block; when it is null, all hex dumps and provider traces are
     * skipped.
     */
    private final static Debug debug;

    private final ProtocolVersion protocolVersion;

    private final Cipher cipher;

    private final SecretKey key;

    /**
     * Cipher block size, with 1 stored as 0, so 0 means no padding and no leading random block; it
     * is not final because the constructor adjusts it after init.
     */
    private int blockSize;

    /**
     * Copied from the suite and only returned by isExplicitIv; no encryption or decryption path
     * here reads it.
     */
    private final boolean explicitIv;

    /**
     * Supplies the leading random block on TLS 1.1+ block encryption and each 8-byte AEAD explicit
     * nonce; the constructor fills in a default when the caller passes null.
     */
    private SecureRandom random;

    /**
     * The IV passed to the constructor, or a cached zero IV for TLS 1.1+ decryption. The AEAD
     * methods cast it to IvParameterSpec and use its bytes as the nonce salt, so for AEAD it must
     * be non-null.
     */
    private AlgorithmParameterSpec paramSpec;

    /**
     * Record counter for the AEAD header. It is created only for AEAD ciphers at TLS 1.1 or later,
     * read before each AEAD record and incremented only after that record succeeds.
     */
    private SequenceNumber sequence;

    /**
     * Tag size in bytes; GCMParameterSpec takes bits, hence TAG_LENGTH * 8 = 128. Each AEAD record
     * grows by 8 nonce bytes plus 16 tag bytes, 24 in all.
     */
    static final int TAG_LENGTH = 16;

    /**
     * Created lazily and shared by all instances: it maps an IV size to one zero-filled spec, and
     * that same spec object is returned for every later request of that size.
     */
    private static Hashtable<Integer, IvParameterSpec> zeroIvCache = null;

    /**
     * A null cipher is the flag that the encrypt, decrypt and release paths test; finish on this
     * instance returns null because the resulting exception is caught.
     */
    private JsseRecordCipher() {
        cipher = null;
        key = null;
        protocolVersion = ProtocolVersion.DEFAULT;
        explicitIv = false;
    }

    /**
     * Resolves the Cipher from the suite's transformation, picks a default random source if
     * needed, and initialises the cipher once in the requested direction. Other exceptions and
     * initializer errors from the provider become NoSuchAlgorithmException with the suite
     * appended, so callers handle one checked type.
     */
    private JsseRecordCipher(ProtocolVersion protocolVersion, CipherSuite.BulkCipher suite,
            SecretKey key, IvParameterSpec iv, SecureRandom random,
            boolean encrypt) throws NoSuchAlgorithmException {
        int cipherMode;
        try {
            this.protocolVersion = protocolVersion;
            cipher = CipherFactory.getCipher(suite.transformation);
            this.key = key;
            cipherMode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
            explicitIv = suite.explicitIv;

            if (random == null) {
                random = CipherFactory.getSecureRandom();
            }

            this.random = random;

            // Decryption at TLS 1.1 and later drops the first decrypted block, and under CBC
            // chaining that is the only block the starting IV affects, so a zero IV is used when
            // none is given.
            if (iv == null && suite.ivSize != 0 && cipherMode == Cipher.DECRYPT_MODE && protocolVersion
                    .value >= ProtocolVersion.TLS11.value) {
                iv = zeroIvSpec(suite.ivSize);
            }
            paramSpec = iv;

            // Block and stream ciphers are initialised here once and then reused through update;
            // the AEAD methods call init again with each record's own nonce before they process
            // any data.
            if (!isAeadCipher(cipher)) {
                cipher.init(cipherMode, key, iv, random);
                if (debug != null && Debug.isOn(STRINGS[23])) {
                    System.out.println(STRINGS[18] + suite.transformation + STRINGS[22] + cipher.getProvider());
                }
            } else {
                byte[] nonce = new byte[0];

                byte[] aad = new byte[] { 1, 1, 1, 1, 1, 1 };

                AlgorithmParameterSpec parameterSpec = new GCMParameterSpec(TAG_LENGTH * 8, nonce);

                cipher.init(cipherMode, key, parameterSpec);
                cipher.updateAAD(aad, 0, aad.length);
            }

            // A block size of 1 is stored as 0, so encrypt and decrypt skip padding and the
            // leading block for such ciphers.
            blockSize = cipher.getBlockSize();
            if (blockSize == 1) {
                blockSize = 0;
            }

            // Only TLS 1.1+ AEAD instances get a counter; the AEAD methods read it on every
            // record.
            if ((protocolVersion.value >= ProtocolVersion.TLS11.value) && isAeadCipher(cipher)) {
                sequence = new SequenceNumber();
            }
        } catch (NoSuchAlgorithmException exc) {
            throw exc;
        } catch (Exception exc) {
            throw new NoSuchAlgorithmException(STRINGS[29] + suite, exc);
        } catch (ExceptionInInitializerError exc) {
            throw new NoSuchAlgorithmException(STRINGS[29] + suite, exc);
        }
    }

    /**
     * The allowed check runs first, so even the null suite is rejected when it is not allowed;
     * otherwise BULK_NULL returns the shared instance and every other suite gets a new one.
     */
    static JsseRecordCipher create(ProtocolVersion protocolVersion, CipherSuite.BulkCipher cipherSuite,
            SecretKey key, IvParameterSpec iv, SecureRandom random, boolean encrypt)
            throws NoSuchAlgorithmException {
        if (!cipherSuite.allowed) {
            throw new NoSuchAlgorithmException(STRINGS[6] + cipherSuite);
        }

        if (cipherSuite == CipherSuite.BULK_NULL) {
            return NULL_CIPHER;
        }

        return new JsseRecordCipher(protocolVersion, cipherSuite, key, iv, random, encrypt);
    }

    /**
     * Receives the suite's IV size despite the parameter name. For example, the first call with 16
     * caches a spec of 16 zero bytes, and later calls with 16 return that same object.
     */
    private static IvParameterSpec zeroIvSpec(int blockSize) {
        if (zeroIvCache == null) {
            zeroIvCache = new Hashtable<>(5);
        }
        IvParameterSpec iv = zeroIvCache.get(blockSize);
        if (iv == null) {
            iv = new IvParameterSpec(new byte[blockSize]);
            zeroIvCache.put(blockSize, iv);
        }

        return iv;
    }

    // Encrypt data. Space for any MAC or padding described by
    // offset and length is assumed to have been allocated already.
    int encrypt(byte[] buffer, int offset, int len, byte contentType) {
        // No cipher means no protection: the length comes back as given and the bytes are left
        // untouched.
        if (cipher == null) {
            return len;
        }

        if (isAeadCipher(cipher)) {
            return encryptAead(buffer, offset, len, contentType);
        }

        try {
            int newLen;

            // Example with blockSize 16 at TLS 1.1 and len 20: 16 random bytes are prepended,
            // giving 36, and addPadding rounds up to 48. The buffer must therefore have room past
            // offset for len plus one block plus up to one block of padding.
            if (blockSize != 0) {
                if (protocolVersion.value >= ProtocolVersion.TLS11.value) {
                    byte[] randomPadding = new byte[blockSize];
                    random.nextBytes(randomPadding);

                    // Move existing data, then insert random padding
                    // at the front of the buffer.
                    System.arraycopy(buffer, offset, buffer, offset + randomPadding.length, len);

                    System.arraycopy(randomPadding, 0, buffer, offset, randomPadding.length);
                    len += randomPadding.length;
                }

                newLen = addPadding(buffer, offset, len, blockSize);
            } else {
                newLen = len;
            }

            if (debug != null && Debug.isOn(STRINGS[8])) {
                HexDumpEncoder hd = new HexDumpEncoder();
                System.out.println(STRINGS[7] + newLen);
                dumpHex(hd, buffer, offset, newLen);
            }

            // Encrypts in place, with the same array as input and output. newLen is a whole number
            // of blocks, so a provider that buffers part of it returns fewer bytes and is rejected
            // just below.
            int outLen = cipher.update(buffer, offset, newLen, buffer, offset);

            if (outLen != newLen) {
                throw new RuntimeException(STRINGS[9] + cipher.getProvider().getName());
            }

            return outLen;
        } catch (ShortBufferException e) {
            // Converts the checked exception into an unchecked one, since this method declares no
            // checked exceptions.
            throw new ArrayIndexOutOfBoundsException(e.toString());
        }
    }

    // Encrypt the remaining bytes of the buffer in place.
    int encrypt(ByteBuffer bb, Byte contentType) {
        int newLen;
        int oldPos;
        int outLen;
        // Read before the cipher check, so the null path can report how many bytes it passed
        // through.
        int len = bb.remaining();

        if (cipher == null) {
            // The null cipher consumes the buffer, matching the encrypted paths, which also finish
            // with position at limit.
            bb.position(bb.limit());
            return len;
        }

        if (isAeadCipher(cipher)) {
            return encryptAead(bb, contentType.byteValue());
        }

        try {
            oldPos = bb.position();

            if (blockSize != 0) {
                if (protocolVersion.value >= ProtocolVersion.TLS11.value) {
                    byte[] randomPadding = new byte[blockSize];

                    random.nextBytes(randomPadding);
                    // Move existing data, then insert random padding
                    // at the front of the buffer.
                    byte[] dbuf = null;
                    int oldLim = bb.limit();

                    // Array-backed buffers are shifted inside the backing array, adjusted by
                    // arrayOffset. Other buffers are copied out to a temporary array and put back
                    // one block further on. Either way the limit grows by blockSize, so capacity
                    // must allow it.
                    if (bb.hasArray()) {
                        int offset = bb.arrayOffset();
                        dbuf = bb.array();
                        System.arraycopy(dbuf, oldPos + offset, dbuf, oldPos + offset
                                + randomPadding.length, oldLim - oldPos);
                        bb.limit(oldLim + randomPadding.length);
                    } else {
                        byte[] tmpArray = new byte[oldLim - oldPos];

                        bb.get(tmpArray, 0, oldLim - oldPos);
                        bb.position(oldPos + randomPadding.length);
                        bb.limit(oldLim + randomPadding.length);
                        bb.put(tmpArray);
                    }
                    // Writes the random block into the gap at oldPos and rewinds, so addPadding
                    // sees the whole record, leading block included, as remaining.
                    bb.position(oldPos);
                    bb.put(randomPadding);
                    bb.position(oldPos);
                }

                // addPadding leaves position and limit both at the end of the padding; the rewind
                // gives update the full padded range.
                newLen = addPadding(bb, blockSize);
                bb.position(oldPos);
            } else {
                newLen = len;
            }

            if (debug != null && Debug.isOn(STRINGS[8])) {
                HexDumpEncoder hd = new HexDumpEncoder();
                System.out.println(STRINGS[7] + newLen);
                dumpHex(hd, bb);
                // The hex dump consumes the remaining bytes, so position is reset before the
                // cipher reads the same range.
                bb.position(oldPos);
            }

            // The duplicate shares the contents but has its own position, so update reads and
            // writes the same bytes in place. After the call both positions must sit at the same
            // end, or the result is rejected.
            ByteBuffer bbIn = bb.duplicate();
            outLen = cipher.update(bbIn, bb);

            if (bb.position() != bbIn.position()) {
                throw new RuntimeException(STRINGS[28]);
            }

            if (outLen != newLen) {
                throw new RuntimeException(STRINGS[9] + cipher.getProvider().getName());
            }

            return outLen;
        } catch (ShortBufferException e) {
            // Keeps the ShortBufferException as the cause of the unchecked exception that is
            // thrown.
            RuntimeException ree = new RuntimeException(e.toString());
            ree.initCause(e);
            throw ree;
        }
    }

    /**
     * Encrypts the remaining bytes and writes back nonce, ciphertext and tag at the old position.
     * Example: 100 plaintext bytes become 8 + 100 + 16 = 124 bytes, limit becomes oldPos + 124 and
     * position ends there, so capacity must cover 24 extra bytes.
     */
    int encryptAead(ByteBuffer bb, byte type) {
        int oldPos = bb.position();
        int len = bb.remaining();
        int oldLim = bb.limit();

        // explicit nonce is 8 bytes long
        byte[] nonce = new byte[8];
        random.nextBytes(nonce);

        // The header carries the plaintext length, so the decrypting side rebuilds it from the
        // received length minus 24.
        byte[] aad = buildAadHeader(sequence.getBytes(), type, len);

        byte[] iv = ((IvParameterSpec) paramSpec).getIV();

        // The 12-byte GCM nonce is the stored IV bytes followed by the 8 random bytes; only the
        // random part is sent with the record.
        byte[] nonceSpec = buildNonce(iv, nonce);

        // Absolute gets leave bb's position alone until the result is written back.
        byte[] p = new byte[oldLim - oldPos];
        for (int i = 0; i < p.length; i++) {
            p[i] = bb.get(oldPos + i);
        }

        if (debug != null && Debug.isOn(STRINGS[8])) {
            HexDumpEncoder hd = new HexDumpEncoder();

            System.out.println(STRINGS[11]);
            System.out.println(STRINGS[14]);
            dumpHex(hd, nonceSpec);
            System.out.println(STRINGS[10]);
            dumpHex(hd, aad);
            System.out.println(STRINGS[13] + len);
            dumpHex(hd, p);
        }

        // Output buffer for ciphertext data
        byte[] c = new byte[p.length + TAG_LENGTH];

        AlgorithmParameterSpec parameterSpec = new GCMParameterSpec(TAG_LENGTH * 8, nonceSpec);

        try {
            cipher.init(Cipher.ENCRYPT_MODE, key, parameterSpec);
            cipher.updateAAD(aad, 0, aad.length);
            cipher.doFinal(p, 0, p.length, c, 0);

            if (debug != null && Debug.isOn(STRINGS[8])) {
                HexDumpEncoder hd = new HexDumpEncoder();
                System.out.println(STRINGS[15]);
                dumpHex(hd, c);
            }
        } catch (Exception ex) {
            // Any init or encryption failure surfaces as an unchecked exception that carries the
            // provider's message.
            throw new RuntimeException(STRINGS[12] + ex.getMessage());
        }

        byte[] netOutput = new byte[c.length + nonce.length];

        System.arraycopy(nonce, 0, netOutput, 0, nonce.length);
        System.arraycopy(c, 0, netOutput, nonce.length, c.length);

        // Runs only after encryption has succeeded, so a failed record leaves the counter
        // unchanged.
        sequence.increment();

        int newpos = oldPos + netOutput.length;

        bb.limit(newpos);
        bb.position(oldPos);
        bb.put(netOutput, 0, netOutput.length);
        bb.position(newpos);

        return netOutput.length;
    }

    // Decrypt data. Note that the data may overlap. The
    // contentType parameter is the content type of the record.
    // Returns the length of the decrypted data.
    int decrypt(byte[] buffer, int offset, int len, byte contentType) throws BadPaddingException {
        if (cipher == null) {
            return len;
        }

        if (isAeadCipher(cipher)) {
            return decryptAead(buffer, offset, len, contentType);
        }

        try {
            // Decrypts the whole range in place; block input must be a whole number of blocks for
            // the length check below to pass.
            int outLen = cipher.update(buffer, offset, len, buffer, offset);

            if (outLen != len) {
                throw new RuntimeException(STRINGS[9] + cipher.getProvider().getName());
            }

            if (debug != null && Debug.isOn(STRINGS[8])) {
                HexDumpEncoder hd = new HexDumpEncoder();
                dumpHex(hd, buffer, offset, outLen);
            }

            // Example with blockSize 16 at TLS 1.1: 48 decrypted bytes ending in 11 lose 12
            // padding bytes, giving 36. The leading 16-byte block is then removed by shifting the
            // rest left, which leaves 20.
            if (blockSize != 0) {
                outLen = removePadding(buffer, offset, outLen, blockSize, protocolVersion);

                if (protocolVersion.value >= ProtocolVersion.TLS11.value) {
                    // After padding removal a TLS 1.1+ record must still hold the leading block; a
                    // shorter one is reported as bad padding.
                    if (outLen < blockSize) {
                        throw new BadPaddingException(STRINGS[24]);
                    }

                    System.arraycopy(buffer, offset + blockSize, buffer, offset, outLen - blockSize);
                    outLen -= blockSize;
                }
            }

            return outLen;
        } catch (ShortBufferException e) {
            throw new ArrayIndexOutOfBoundsException(e.toString());
        }
    }

    // Decrypt the remaining bytes of the buffer in place.
    // Returns the length of the decrypted data.
    int decrypt(ByteBuffer bb, byte contentType) throws BadPaddingException {
        int oldPos;

        int len = bb.remaining();
        int outLen;

        if (cipher == null) {
            bb.position(bb.limit());
            return len;
        }

        if (isAeadCipher(cipher)) {
            return decryptAead(bb, contentType);
        }

        try {
            oldPos = bb.position();

            ByteBuffer bbIn = bb.duplicate();
            // update leaves bb's position at the end of the decrypted range; the code below resets
            // it before dumping and before padding removal.
            outLen = cipher.update(bbIn, bb);

            if (outLen != len) {
                throw new RuntimeException(STRINGS[9] + cipher.getProvider().getName());
            }

            if (debug != null && Debug.isOn(STRINGS[8])) {
                HexDumpEncoder hd = new HexDumpEncoder();
                bb.position(oldPos);
                dumpHex(hd, bb);
            }

            // remove padding, then discard explicit IV (TLS 1.1 and later)
            if (blockSize != 0) {
                bb.position(oldPos);
                // Sets position and limit to the end of the unpadded data, so lim below is oldPos
                // plus outLen.
                outLen = removePadding(bb, blockSize, protocolVersion);

                if (protocolVersion.value >= ProtocolVersion.TLS11.value) {
                    if (outLen < blockSize) {
                        throw new BadPaddingException(STRINGS[24]);
                    }
                    byte[] dbuf = null;
                    int lim = bb.limit();

                    // Shifts the data after the leading block down to oldPos, either directly in
                    // the backing array or through a temporary copy, then shortens the limit by
                    // one block.
                    if (bb.hasArray()) {
                        int aoff = bb.arrayOffset();
                        dbuf = bb.array();
                        System.arraycopy(dbuf, oldPos + aoff + blockSize, dbuf, oldPos + aoff, lim
                                - oldPos - blockSize);
                        bb.limit(lim - blockSize);
                    } else {
                        byte[] tmpArray = new byte[lim - oldPos - blockSize];
                        bb.position(oldPos + blockSize);
                        bb.get(tmpArray);
                        bb.position(oldPos);
                        bb.put(tmpArray);
                        bb.limit(lim - blockSize);
                    }
                    // On return position equals limit at the end of the plaintext, the same state
                    // the null path leaves.
                    bb.position(bb.limit());
                    outLen -= blockSize;
                }
            }
            return outLen;
        } catch (ShortBufferException e) {
            RuntimeException ree = new RuntimeException(e.toString());
            ree.initCause(e);
            throw ree;
        }
    }

    /*
     * Add padding to the buffer and return the padded length.
     */
    private static int addPadding(byte[] buffer, int offset, int len, int blockSize) {
        // The extra 1 makes room for the final padding byte, so at least one byte is always added.
        // Example with blockSize 16: len 31 gives newlen 32, already a whole block, so pad is 1.
        // len 36 gives 37, which rounds up through 52 - 4 to 48, so pad is 12.
        int newlen = len + 1;

        // Check if we need a new block
        if (newlen % blockSize != 0) {
            newlen += (blockSize - 1);
            newlen -= newlen % blockSize;
        }

        // Padding between 0..255 bytes, as needed to round out the block.
        byte pad = (byte) (newlen - len);
        // The size check covers only the padding; all of offset + newlen must fit in the array.
        if (buffer.length < newlen + offset) {
            throw new IllegalArgumentException(STRINGS[27]);
        }

        // Every padding byte holds pad - 1, which is the value removePadding reads from the last
        // byte as the padding length.
        for (int i = 0, j = offset + len; i < pad; i++) {
            buffer[j++] = (byte) (pad - 1);
        }

        return newlen;
    }

    /**
     * Same rounding as the array version, measured over bb's remaining bytes. The limit is raised
     * before the absolute puts, and position and limit both finish at the end of the padding, so
     * callers rewind before encrypting.
     */
    private static int addPadding(ByteBuffer bb, int blockSize) {
        int len = bb.remaining();
        int pos = bb.position();

        int newlen = len + 1;

        // Check if we need a new block
        if (newlen % blockSize != 0) {
            newlen += (blockSize - 1);
            newlen -= newlen % blockSize;
        }

        // Padding between 0..255 bytes, as needed to round out the block.
        byte pad = (byte) (newlen - len);
        bb.limit(pos + newlen);

        int j = pos + len;
        for (int i = 0; i < pad; i++) {
            bb.put(j++, (byte) (pad - 1));
        }

        bb.position(j);
        bb.limit(j);
        return newlen;
    }

    /*
     * Verify and remove the padding from the buffer.
     *
     * @param buffer the data
     * @param offset the starting offset in the data
     * @param len the length of the data
     * @param blockSize the cipher block size
     * @param protocolVersion the protocol version
     *
     * @returns the new length of the data
     */
    private static int removePadding(byte[] buffer, int offset, int len, int blockSize,
            ProtocolVersion protocolVersion) throws BadPaddingException {
        // last pad byte is the padding length
        int padOffset = offset + len - 1;
        // Masking gives 0 to 255, so padding is never negative; the declared length is padding + 1
        // bytes, including this one.
        int padding = buffer[padOffset] & 0xFF;

        // 1 + padding length should not be larger than data len
        int newlen = len - (padding + 1);

        // A length byte that claims more bytes than the record holds is rejected before any index
        // below could go under offset.
        if (newlen < 0) {
            throw new BadPaddingException(STRINGS[5] + padding);
        }

        // check the padding data for TLS 1.0 and later
        if (protocolVersion.value >= ProtocolVersion.TLS10.value) {
            // each of the padding byte has the same value as the padding length
            int begin = offset + newlen;

            // From TLS 1.0 on, every padding byte before the last must equal the length. Below
            // TLS10 the bytes are not checked, only that the length does not exceed the block
            // size.
            for (int i = offset + len - 2; i >= begin; i--) {
                if ((buffer[i] & 0xFF) != padding) {
                    throw new BadPaddingException(STRINGS[4] + (buffer[i] & 0xFF));
                }
            }
        } else {
            if (padding > blockSize) {
                throw new BadPaddingException(STRINGS[3] + padding);
            }
        }

        return newlen;
    }

    /**
     * Applies the same checks as the array version to bb's remaining bytes. It then sets position
     * and limit to the end of the data, which decrypt relies on to find the leading block.
     */
    private static int removePadding(ByteBuffer bb, int blockSize, ProtocolVersion protocolVersion)
            throws BadPaddingException {
        int len = bb.remaining();
        int pos = bb.position();

        // last pad byte is the padding length
        int padOffset = pos + len - 1;
        int padding = bb.get(padOffset) & 0xFF;

        // 1 + padding length should not be larger than data len
        int newlen = len - (padding + 1);

        if (newlen < 0) {
            throw new BadPaddingException(STRINGS[5] + padding);
        }

        // check the padding data for TLS 1.0 and later
        if (protocolVersion.value >= ProtocolVersion.TLS10.value) {
            // The length byte is zeroed before the other padding bytes are checked, so it is
            // cleared even when the check then fails.
            bb.put(padOffset, (byte) 0); // clear the padding length byte

            for (int i = pos + len - 2; i >= pos + newlen; i--) {
                if ((bb.get(i) & 0xFF) != padding) {
                    throw new BadPaddingException(STRINGS[4] + (bb.get(i) & 0xFF));
                }
            }
        } else {
            if (padding > blockSize) {
                throw new BadPaddingException(STRINGS[3] + padding);
            }
        }

        bb.position(pos + newlen);
        bb.limit(pos + newlen);

        return newlen;
    }

    // Call doFinal on the Cipher instance with the given byte array.
    // Return null in case of error.
    byte[] finish(byte[] data) {
        // Runs a single final operation over the whole array. Any failure, including the one on
        // the shared null instance, comes back as null rather than an exception.
        try {
            return cipher.doFinal(data);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Finishes the cipher and calls rm on a P11Key; any exception is swallowed, so release never
     * throws.
     */
    void release() {
        try {
            if (cipher != null) {
                cipher.doFinal();
            }
            if ((key != null) && (key instanceof P11Key)) {
                if (debug != null && Debug.isOn(STRINGS[23])) {
                    System.out.println(STRINGS[26]);
                }
                ((P11Key) key).rm();
            }
        } catch (Exception exc) {
            // ignored
        }
    }

    boolean isExplicitIv() {
        return explicitIv;
    }

    /**
     * Copies the input first, because the output (8-byte nonce, ciphertext, 16-byte tag) is
     * written back over the same region and is 24 bytes longer. Example: len 100 writes 124 bytes
     * from offset, so the array needs that room.
     */
    private int encryptAead(byte[] buffer, int offset, int len, byte contentType) {
        byte[] inbuffer = new byte[len];
        System.arraycopy(buffer, offset, inbuffer, 0, len);

        // explicit nonce is 8 bytes long
        byte[] nonce = new byte[8];
        random.nextBytes(nonce);

        byte[] aad = buildAadHeader(sequence.getBytes(), contentType, len);

        byte[] iv = ((IvParameterSpec) paramSpec).getIV();

        byte[] nonceSpec = buildNonce(iv, nonce);

        if (debug != null && Debug.isOn(STRINGS[8])) {
            HexDumpEncoder hd = new HexDumpEncoder();

            System.out.println(STRINGS[11]);

            System.out.println(STRINGS[14]);
            dumpHex(hd, nonceSpec);

            System.out.println(STRINGS[10]);
            dumpHex(hd, aad);

            System.out.println(STRINGS[13] + len);
            dumpHex(hd, inbuffer);
        }

        byte[] c = new byte[inbuffer.length + TAG_LENGTH];

        AlgorithmParameterSpec parameterSpec = new GCMParameterSpec(TAG_LENGTH * 8, nonceSpec);

        try {
            cipher.init(Cipher.ENCRYPT_MODE, key, parameterSpec);
            // The provider trace is printed after each AEAD init, because the cipher is
            // initialised again for every record.
            if (debug != null && Debug.isOn(STRINGS[23])) {
                System.out.println(STRINGS[18] + cipher.getAlgorithm() + STRINGS[22] + cipher.getProvider());
            }
            cipher.updateAAD(aad, 0, aad.length);
            cipher.doFinal(inbuffer, 0, inbuffer.length, c, 0);
        } catch (Exception e) {
            throw new RuntimeException(STRINGS[12] + e.getMessage());
        }

        byte[] netOutput = new byte[inbuffer.length + TAG_LENGTH + nonce.length];

        System.arraycopy(nonce, 0, netOutput, 0, nonce.length);
        System.arraycopy(c, 0, netOutput, nonce.length, c.length);
        // The caller's buffer receives nonce, then ciphertext and tag, in the layout decryptAead
        // expects.
        System.arraycopy(netOutput, 0, buffer, offset, netOutput.length);

        if (debug != null && Debug.isOn(STRINGS[8])) {
            HexDumpEncoder hd = new HexDumpEncoder();
            System.out.println(STRINGS[25] + c.length);
            dumpHex(hd, c);
        }

        sequence.increment();

        return netOutput.length;
    }

    /**
     * Reads the 8-byte nonce at position and treats the rest, minus the 16-byte tag, as
     * ciphertext. Example: 124 remaining bytes give len 100. The plaintext is written from pos, so
     * position and limit both end at pos + len.
     */
    private int decryptAead(ByteBuffer bb, byte contentType) {
        int pos = bb.position();
        int origLim = bb.limit();
        byte nonce[] = new byte[8];

        for (int i = 0; i < nonce.length; i++) {
            nonce[i] = bb.get(pos + i);
        }

        byte[] iv = ((IvParameterSpec) paramSpec).getIV();

        byte[] nonceSpec = buildNonce(iv, nonce);

        int len = (origLim - pos - (nonce.length) - TAG_LENGTH);

        // The header uses the plaintext length, matching what the encrypting side authenticated.
        byte[] aad = buildAadHeader(sequence.getBytes(), contentType, len);

        byte[] c = new byte[len + TAG_LENGTH];
        byte[] p1 = new byte[len];

        for (int i = 0; i < c.length; i++) {
            c[i] = bb.get(pos + nonce.length + i);
        }

        AlgorithmParameterSpec parameterSpec = new GCMParameterSpec(TAG_LENGTH * 8, nonceSpec);

        try {
            cipher.init(Cipher.DECRYPT_MODE, key, parameterSpec);
            if (debug != null && Debug.isOn(STRINGS[23])) {
                System.out.println(STRINGS[18] + cipher.getAlgorithm() + STRINGS[22] + cipher.getProvider());
            }
            cipher.updateAAD(aad, 0, aad.length);
            // A tag mismatch makes doFinal throw; that surfaces here as a RuntimeException and the
            // sequence is not advanced.
            cipher.doFinal(c, 0, c.length, p1, 0);
        } catch (Exception ex) {
            throw new RuntimeException(STRINGS[17] + ex.getMessage());
        }

        if (debug != null && Debug.isOn(STRINGS[8])) {
            HexDumpEncoder hd = new HexDumpEncoder();
            System.out.println(STRINGS[21]);
            System.out.println(STRINGS[20]);
            dumpHex(hd, nonceSpec);
            System.out.println(STRINGS[19]);
            dumpHex(hd, aad);
            System.out.println(STRINGS[16] + p1.length);
            dumpHex(hd, p1);
        }

        // A relative put writes from pos, over the old nonce, and moves position to pos + len,
        // which the new limit then matches.
        bb.put(p1, 0, len);
        bb.limit(pos + len);

        sequence.increment();

        return len;
    }

    /**
     * Same layout as the ByteBuffer version, but for an array range. The plaintext is copied to
     * offset, and the return value is len - 24, which equals p.length.
     */
    private int decryptAead(byte[] buffer, int offset, int len, byte type)
            throws BadPaddingException {

        byte[] inbuffer = new byte[len];
        System.arraycopy(buffer, offset, inbuffer, 0, len);

        byte[] nonce = new byte[8];

        System.arraycopy(inbuffer, 0, nonce, 0, nonce.length);

        byte[] iv = ((IvParameterSpec) paramSpec).getIV();

        byte[] nonceSpec = buildNonce(iv, nonce);

        byte[] c = new byte[inbuffer.length - nonce.length];
        System.arraycopy(inbuffer, nonce.length, c, 0, c.length);

        // The ciphertext array still includes the tag, so the tag length is subtracted to get the
        // plaintext length for the header.
        byte[] aad = buildAadHeader(sequence.getBytes(), type, c.length - TAG_LENGTH);
        byte[] p = new byte[c.length - TAG_LENGTH];

        if (debug != null && Debug.isOn(STRINGS[8])) {
            HexDumpEncoder hd = new HexDumpEncoder();
            System.out.println(STRINGS[21]);
            System.out.println(STRINGS[20]);
            dumpHex(hd, nonceSpec);
            System.out.println(STRINGS[19]);
            dumpHex(hd, aad);
            System.out.println(STRINGS[30] + c.length);
            dumpHex(hd, c);
        }

        try {
            AlgorithmParameterSpec parameterSpec = new GCMParameterSpec(TAG_LENGTH * 8, nonceSpec);

            cipher.init(Cipher.DECRYPT_MODE, key, parameterSpec);
            if (debug != null && Debug.isOn(STRINGS[23])) {
                System.out.println(STRINGS[18] + cipher.getAlgorithm() + STRINGS[22] + cipher.getProvider());
            }
            cipher.updateAAD(aad, 0, aad.length);
            cipher.doFinal(c, 0, c.length, p, 0);
        } catch (Exception e) {
            throw new RuntimeException(STRINGS[17] + e.getMessage());
        }

        if (debug != null && Debug.isOn(STRINGS[8])) {
            HexDumpEncoder hd = new HexDumpEncoder();
            System.out.println(STRINGS[16] + p.length);
            dumpHex(hd, p);
        }

        int outLen = len - nonce.length - TAG_LENGTH;

        System.arraycopy(p, 0, buffer, offset, p.length);

        sequence.increment();

        return outLen;
    }

    /**
     * Compares the cipher's algorithm string, ignoring case, with the first table entry. It is
     * evaluated on every encrypt and decrypt call to choose the AEAD path.
     */
    private boolean isAeadCipher(Cipher cipher) {
        return cipher.getAlgorithm().equalsIgnoreCase(STRINGS[0]);
    }

    /**
     * Builds the 13-byte header: sequence bytes from the start, content type at 8, version major
     * and minor at 9 and 10, and a big-endian length in the last two bytes. Example: length 300
     * gives 0x01 and 0x2C. Only the low 16 bits of length are kept.
     */
    private byte[] buildAadHeader(byte[] sequenceNumb, byte contentType, int length) {
        byte[] tmpHeader = new byte[13];
        System.arraycopy(sequenceNumb, 0, tmpHeader, 0, sequenceNumb.length);

        tmpHeader[8] = contentType;
        tmpHeader[9] = protocolVersion.major;
        tmpHeader[10] = protocolVersion.minor;
        tmpHeader[tmpHeader.length - 2] = (byte) (length >> 8);
        tmpHeader[tmpHeader.length - 1] = (byte) length;
        return tmpHeader;
    }

    /**
     * Builds a 12-byte nonce from the salt followed by the explicit nonce. With the 8-byte
     * explicit nonce used here, a salt longer than 4 bytes makes the second copy throw.
     */
    private byte[] buildNonce(byte[] salt, byte[] explicitNonce) {
        byte[] nonce = new byte[12];
        int saltLength = salt.length;

        System.arraycopy(salt, 0, nonce, 0, saltLength);
        System.arraycopy(explicitNonce, 0, nonce, saltLength, explicitNonce.length);

        return nonce;
    }

    /**
     * A null array prints a fixed table line instead of a dump. The dump text is converted with a
     * charset name from the table, and IOExceptions are ignored, so debugging output never breaks
     * the record path.
     */
    private static void dumpHex(HexDumpEncoder hd, byte[] out) {
        ByteArrayOutputStream out2 = new ByteArrayOutputStream();
        if (out == null) {
            System.out.println(STRINGS[1]);
        } else {
            try {
                hd.encodeBuffer(out, out2);
                System.out.println(out2.toString(STRINGS[2]));
                out2.reset();
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Copies only the given range, so the array dump shows just that slice.
     */
    private static void dumpHex(HexDumpEncoder hd, byte[] out, int offset, int length) {
        byte[] newb = new byte[length];
        System.arraycopy(out, offset, newb, 0, length);

        dumpHex(hd, newb);
    }

    /**
     * encodeBuffer consumes the remaining bytes, which is why callers reset the buffer's position
     * after dumping.
     */
    private static void dumpHex(HexDumpEncoder hd, ByteBuffer bb) {
        ByteArrayOutputStream out2 = new ByteArrayOutputStream();
        if (bb.limit() == 0) {
            System.out.println(STRINGS[1]);
        } else {
            try {
                hd.encodeBuffer(bb, out2);
                System.out.println(out2.toString(STRINGS[2]));
                out2.reset();
            } catch (IOException ex) {
            }
        }

    }

    /**
     * Holds 31 entries used as Debug.isOn arguments, message prefixes, the name isAeadCipher
     * compares against, and the charset name in dumpHex.
     */
    private static final String[] STRINGS;

    // A string of one character gets that character masked.
    private static char[] prepare(String value) {
        // The loop body runs once: any length other than 1 is returned unchanged, and a single
        // character is XORed with 0x3a.
        char[] chars = value.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length != 1) {
                return chars;
            }
        } while (length == 0);
        chars[0] = (char) (chars[0] ^ 0x3a);
        return chars;
    }

    // Unmasks each character with a key cycling over five positions.
    private static String decode(char[] chars) {
        // Uses key 7 at positions 0, 5, 10 and so on, 65 at positions 1, 6, 11, and 58 at the
        // other three positions in each group of five. It changes the array in place and returns
        // an interned string.
        int length = chars.length;
        int index = 0;

        while (index < length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 7;
                    break;
                case 1:
                    key = 65;
                    break;
                case 2:
                    key = 58;
                    break;
                case 3:
                    key = 58;
                    break;
                default:
                    key = 58;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }

        return new String(chars).intern();
    }

    static {
        // Fills the table before NULL_CIPHER and debug are set; debug's lookup name also passes
        // through decode.
        String[] decoded = new String[31];
        for (int index = 0; index < decoded.length; index++) {
            decoded[index] = decode(prepare(""));
        }
        STRINGS = decoded;
        NULL_CIPHER = new JsseRecordCipher();
        debug = Debug.getInstance(decode(prepare("")));
    }
}

/*
 * Describes the bulk ciphers the record layer can use; each BulkCipher decides once, when it is
 * built, whether this runtime can make its transformation.
 */
package com.ibm.jsse2;

/**
 * The parts of the cipher suites that the record layer uses.
 */
final class CipherSuite {

    static final BulkCipher BULK_NULL = new BulkCipher("NULL", null, 0, false);

    static final BulkCipher B_AES_CBC = new BulkCipher("AES/CBC", "AES/CBC/NoPadding", 16, true);

    private CipherSuite() {
    }

    /**
     * A bulk cipher: the JCE transformation that protects the records and
     * the size of its IV. A cipher that this runtime cannot make is not allowed.
     */
    static final class BulkCipher {

        private final String description;

        final String transformation;

        final int ivSize;

        // whether a CBC record of TLS 1.1 and later carries its own IV block
        final boolean explicitIv;

        final boolean allowed;

        BulkCipher(String description, String transformation, int ivSize, boolean explicitIv) {
            this.description = description;
            this.transformation = transformation;
            this.ivSize = ivSize;
            this.explicitIv = explicitIv;
            // A null transformation stands for no encryption and is always allowed. Any other
            // transformation is allowed only if making a Cipher for it succeeds. Because BULK_NULL
            // and B_AES_CBC are static fields, this probe runs when CipherSuite is initialised.
            this.allowed = transformation == null || isAvailable(transformation);
        }

        private static boolean isAvailable(String transformation) {
            try {
                CipherFactory.getCipher(transformation);
                return true;
            } catch (Exception e) {
                // Any exception, not only a missing algorithm, counts as unavailable.
                return false;
            }
        }

        @Override
        public String toString() {
            return description;
        }
    }
}

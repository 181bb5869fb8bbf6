/*
 * Counts records in one direction from zero and gives the count as 8 big-endian bytes.
 */
package com.ibm.jsse2;

/**
 * The 64-bit sequence number of the records of one direction of a connection.
 */
final class SequenceNumber {

    private long number;

    /** @return the number as 8 bytes, most significant first */
    byte[] getBytes() {
        byte[] bytes = new byte[8];
        // 258 gives 00 00 00 00 00 00 01 02.
        for (int i = 7, shift = 0; i >= 0; i--, shift += 8) {
            bytes[i] = (byte) (number >>> shift);
        }
        return bytes;
    }

    void increment() {
        number++;
    }
}

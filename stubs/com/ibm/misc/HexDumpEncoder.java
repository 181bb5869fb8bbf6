/*
 * Stand-in for the platform's hex dump encoder, which no registry serves: it
 * hands the work on to the JDK's own (sun.security.util.HexDumpEncoder).
 */
package com.ibm.misc;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class HexDumpEncoder {

    private final sun.security.util.HexDumpEncoder encoder = new sun.security.util.HexDumpEncoder();

    public void encodeBuffer(byte[] data, OutputStream out) throws IOException {
        encoder.encodeBuffer(data, out);
    }

    public void encodeBuffer(ByteBuffer data, OutputStream out) throws IOException {
        encoder.encodeBuffer(data, out);
    }
}

/*
 * Represents TLS protocol versions as shared constants and converts session protocol names and
 * wire bytes into them. Known versions always come back as the same instance, so == compares them.
 */
package com.ibm.jsse2;

/**
 * A SSL/TLS protocol version: its wire number, split into the major and
 * minor bytes, and its name.
 */
public final class ProtocolVersion {

    public static final ProtocolVersion TLS10 = new ProtocolVersion(0x0301, "TLSv1");

    public static final ProtocolVersion TLS11 = new ProtocolVersion(0x0302, "TLSv1.1");

    public static final ProtocolVersion TLS12 = new ProtocolVersion(0x0303, "TLSv1.2");

    public static final ProtocolVersion TLS13 = new ProtocolVersion(0x0304, "TLSv1.3");

    public static final ProtocolVersion DEFAULT = TLS12;

    private static final ProtocolVersion[] KNOWN = { TLS10, TLS11, TLS12, TLS13 };

    // the wire number, major byte first
    public final int value;

    public final byte major;

    public final byte minor;

    private final String name;

    private ProtocolVersion(int value, String name) {
        this.value = value;
        this.name = name;
        // 0x0303 splits into major 3 and minor 3; the cast to byte keeps the low eight bits.
        major = (byte) (value >>> 8);
        minor = (byte) value;
    }

    /**
     * @param name a protocol name as SSLSession.getProtocol() gives it
     * @return the version of that name
     * @throws IllegalArgumentException if the name is not a known protocol
     */
    public static ProtocolVersion fromName(String name) {
        for (ProtocolVersion version : KNOWN) {
            // The match is exact and case-sensitive: TLSv1.2 is found, tlsv1.2 throws.
            if (version.name.equals(name)) {
                return version;
            }
        }
        throw new IllegalArgumentException("Unsupported protocol: " + name);
    }

    public static ProtocolVersion fromBytes(byte major, byte minor) {
        // Masking with 0xFF stops bytes above 127 from sign-extending: major 3 and minor 4 give
        // 0x0304, which finds TLS13.
        int value = ((major & 0xFF) << 8) | (minor & 0xFF);
        for (ProtocolVersion version : KNOWN) {
            if (version.value == value) {
                return version;
            }
        }
        // An unknown pair makes a new instance on each call, named from its unsigned bytes, so 3
        // and 5 give Unknown-3.5. Since equals is not overridden, two such instances are never
        // equal.
        return new ProtocolVersion(value, "Unknown-" + (major & 0xFF) + "." + (minor & 0xFF));
    }

    @Override
    public String toString() {
        return name;
    }
}

/*
 * Stand-in for the platform's X.500 name, which no registry serves: it hands
 * the work on to the JDK's own (sun.security.x509.X500Name).
 */
package com.ibm.security.x509;

import com.ibm.security.util.DerValue;

import java.io.IOException;

import sun.security.util.ObjectIdentifier;

public class X500Name {

    public static final ObjectIdentifier commonName_oid = sun.security.x509.X500Name.commonName_oid;

    private final sun.security.x509.X500Name name;

    public X500Name(byte[] encoded) throws IOException {
        name = new sun.security.x509.X500Name(encoded);
    }

    /** @return the attribute of the most specific name part that has one, or null */
    public DerValue findMostSpecificAttribute(ObjectIdentifier attribute) {
        sun.security.util.DerValue value = name.findMostSpecificAttribute(attribute);
        return value == null ? null : new DerValue(value);
    }
}

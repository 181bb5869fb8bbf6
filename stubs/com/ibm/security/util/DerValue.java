/*
 * Stand-in for the platform's DER value, which no registry serves: it holds
 * the JDK's own (sun.security.util.DerValue).
 */
package com.ibm.security.util;

import java.io.IOException;

public class DerValue {

    private final sun.security.util.DerValue value;

    public DerValue(sun.security.util.DerValue value) {
        this.value = value;
    }

    public String getAsString() throws IOException {
        return value.getAsString();
    }
}

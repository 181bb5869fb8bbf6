/*
 * Extracts a common name from a principal's name, for use as a host name.
 */
package com.ibm.jsse2;

import com.ibm.security.util.DerValue;
import com.ibm.security.x509.X500Name;

import java.io.IOException;
import java.security.Principal;

import javax.security.auth.x500.X500Principal;

public final class PrincipalUtil {

    private PrincipalUtil() {
    }

    /**
     * @return the most specific common name of an X.500 principal, or null if it has none
     */
    public static String getHostName(Principal principal) {
        try {
            // The principal's name string is parsed as an X.500 name and re-encoded, so any
            // Principal whose getName gives a distinguished name works. A decoding IOException
            // gives null, like a name without a common name.
            X500Name name = new X500Name(new X500Principal(principal.getName()).getEncoded());
            DerValue commonName = name.findMostSpecificAttribute(X500Name.commonName_oid);
            return commonName == null ? null : commonName.getAsString();
        } catch (IOException e) {
            return null;
        }
    }
}

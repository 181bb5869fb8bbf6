/*
 * Maps an endpoint identification algorithm name, ignoring case, to a kind of host name check:
 * HTTPS uses the TLS rules, LDAP and LDAPS the LDAP rules.
 */
package com.ibm.jsse2;

import com.ibm.jsse2.util.HostnameChecker;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Checks the peer's host against its certificate in the manner of an
 * endpoint identification algorithm: HTTPS, LDAP or LDAPS.
 */
final class EndpointIdentityVerifier {

    private EndpointIdentityVerifier() {
    }

    static void verify(String host, X509Certificate cert, String algorithm) throws CertificateException {
        if (algorithm.equalsIgnoreCase("HTTPS")) {
            HostnameChecker.forType(HostnameChecker.TLS_TYPE).verify(host, cert);
        } else if (algorithm.equalsIgnoreCase("LDAP") || algorithm.equalsIgnoreCase("LDAPS")) {
            HostnameChecker.forType(HostnameChecker.LDAP_TYPE).verify(host, cert);
        } else {
            // Any other name fails the check rather than skipping it, so an unrecognised algorithm
            // refuses the peer.
            throw new CertificateException("Unknown identification algorithm: " + algorithm);
        }
    }
}

/*
 * Checks HostnameChecker for the TLS and LDAP kinds against self-signed certificates with chosen
 * subjects and alternative names. The cases cover wildcard rules that differ by kind,
 * case-insensitive matching, the subject CN used only when there are no DNS names, IP addresses
 * matched only against address entries, and the choice of the most specific CN.
 */
package com.ibm.jsse2.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.jsse2.TestCertificates;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.Test;

class HostnameCheckerTest {

    /**
     * Both checkers are made once and shared by all tests.
     */
    private static final HostnameChecker TLS = HostnameChecker.forType(HostnameChecker.TLS_TYPE);
    private static final HostnameChecker LDAP = HostnameChecker.forType(HostnameChecker.LDAP_TYPE);

    /**
     * Self-signed and not a CA. Names starting with a digit become IP address entries.
     */
    private static X509Certificate cert(String subject, String... altNames) throws Exception {
        return TestCertificates.issue(subject, null, false, altNames).cert;
    }

    @Test
    void wildcardsByKind() throws Exception {
        X509Certificate cert = cert("CN=ignored.example.org", "*.example.com", "www.*.org");
        // Mixed case matches, and the leftmost wildcard covers exactly one label:
        // "a.b.example.com" (two labels) and "example.com" (none) fail.
        TLS.verify("WWW.Example.com", cert);
        LDAP.verify("www.example.com", cert);
        TLS.verify("www.example.org", cert);
        assertThrows(CertificateException.class, () -> LDAP.verify("www.example.org", cert));
        assertThrows(CertificateException.class, () -> TLS.verify("a.b.example.com", cert));
        assertThrows(CertificateException.class, () -> TLS.verify("example.com", cert));
        // the subject CN is not used when there is a DNS name
        assertThrows(CertificateException.class, () -> TLS.verify("ignored.example.org", cert));
    }

    @Test
    void subjectCommonNameWithoutDnsNames() throws Exception {
        // With no alternative names, the CN is used and the O attribute plays no part.
        X509Certificate cert = cert("CN=host.example.com, O=Org");
        TLS.verify("host.example.com", cert);
        LDAP.verify("host.example.com", cert);
        assertThrows(CertificateException.class, () -> TLS.verify("other.example.com", cert));
    }

    @Test
    void ipAddresses() throws Exception {
        X509Certificate cert = cert("CN=127.0.0.1", "127.0.0.1");
        TLS.verify("127.0.0.1", cert);
        assertThrows(CertificateException.class, () -> TLS.verify("127.0.0.2", cert));
        // an address is never matched against the subject CN
        assertThrows(CertificateException.class, () -> TLS.verify("127.0.0.1", cert("CN=127.0.0.1")));
        // an IPv6 address matches in its compressed form too
        TLS.verify("::1", cert("CN=localhost", "0:0:0:0:0:0:0:1"));
    }

    @Test
    void principalNameIsTheMostSpecificCommonName() {
        // The string lists the most specific part first, so "host.example.com" is chosen and
        // "Parent" never matches. matchesSubject ignores case, as "HOST.example.com" shows.
        X500Principal subject = new X500Principal("CN=host.example.com, OU=Unit, CN=Parent");
        assertEquals("host.example.com", HostnameChecker.getPrincipalName(subject));
        assertTrue(HostnameChecker.matchesSubject("HOST.example.com", subject));
        assertFalse(HostnameChecker.matchesSubject("Parent", subject));
    }

    @Test
    void unknownKindIsRefused() {
        // forType throws IllegalArgumentException for a byte it has no checker for, instead of
        // returning null.
        assertThrows(IllegalArgumentException.class, () -> HostnameChecker.forType((byte) 3));
    }
}

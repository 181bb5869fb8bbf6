/*
 * Gathers the X.509 certificates held in a key store into one set, through a single static method
 * on a class that cannot be instantiated. Each alias is visited once: a certificate entry adds its
 * certificate, and a key entry adds the first certificate of its chain.
 */
package com.ibm.jsse2.util;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

public class CertificateCollector
{
    private CertificateCollector()
    {
    }
    
    /**
     * If any key store call throws KeyStoreException, the walk stops and the certificates found so
     * far are returned, so a store that fails at once yields an empty set.
     */
    public static Set<X509Certificate> collectTrustedCertificates(final KeyStore trustStore)
    {
        // A HashSet keeps one copy of a certificate stored under two aliases.
        final Set<X509Certificate> trustedCertificates = new HashSet<X509Certificate>();
        try
        {
            final Enumeration<String> aliases = trustStore.aliases();
            while (aliases.hasMoreElements())
            {
                final String alias = aliases.nextElement();
                if (trustStore.isCertificateEntry(alias))
                {
                    final Certificate certificate = trustStore.getCertificate(alias);
                    if (certificate instanceof X509Certificate)
                    {
                        trustedCertificates.add((X509Certificate)certificate);
                    }
                } 
                else if (trustStore.isKeyEntry(alias))
                {
                    final Certificate[] chain = trustStore.getCertificateChain(alias);
                    if (chain != null && chain.length > 0)
                    {
                        // Only the chain's first certificate is added, never the later ones.
                        if (chain[0] instanceof X509Certificate)
                        {
                            trustedCertificates.add((X509Certificate)chain[0]);
                        }
                    }
                }
            }
        }
        catch (final KeyStoreException kse)
        {
            // Ignored: the certificates collected so far are returned
        }
        
        return trustedCertificates;
    }
}

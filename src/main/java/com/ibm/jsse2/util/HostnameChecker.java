package com.ibm.jsse2.util;

import com.ibm.jsse2.PrincipalUtil;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.X500Name;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;

import javax.security.auth.x500.X500Principal;

import sun.net.util.IPAddressUtil;

/**
 * HostnameChecker does the verification process, ensuring that the
 * name used to contact the peer matches the names in its cert. The
 * top-level API is {@link #verify}.
 *
 */
public class HostnameChecker
{
    // name types
    public final static byte TLS_TYPE = 0x01;
    private static final HostnameChecker TLS_CHECKER = new HostnameChecker(TLS_TYPE);
    public final static byte LDAP_TYPE = 0x02;
    private static final HostnameChecker LDAP_CHECKER = new HostnameChecker(LDAP_TYPE);
    
    private static final int DNS_NAME_TYPE = 2;
    private static final int IP_ADDRESS_TYPE = 7;

    // what kind of identification do we do?
    private final byte checkingMode;

    
    
    private HostnameChecker(final byte checkingMode)
    {
        this.checkingMode = checkingMode;
    }


    /**
     * Gets a HostnameChecker instance which checks in the manner of the specified type.
     * @param type one of {@link HostnameChecker#TLS_TYPE} or {@link HostnameChecker#LDAP_TYPE}
     * @return A HostnameChecker instance matching the requested type.
     */
    public static HostnameChecker forType(final byte type)
    {
        if (TLS_TYPE == type)
            return TLS_CHECKER;
        if (LDAP_TYPE == type)
            return LDAP_CHECKER;
        throw new IllegalArgumentException(messages[0] + type);
    }


    /**
     * Performs the check. The top-level API for HostnameChecker.
     * @param hostname The hostname used to contact the peer 
     * @param cert The certificate presented by that peer
     * @exception CertificateException if no name with the given type matches the certificate
     */
    public void verify(final String hostname, final X509Certificate cert) throws CertificateException
    {
        if (isIpAddress(hostname))
            checkIpAddress(hostname, cert);
        else
            checkDnsName(hostname, cert);
    }


    /**
     * Simple validation: we compare with the name of the subject principal.
     */
    public static boolean matchesSubject(final String hostname,
                                         final Principal subject)
    {
        return hostname.equalsIgnoreCase(getPrincipalName(subject));
    }


    /**
     * Return the name of the subject principal in string form.
     */
    public static String getPrincipalName(final Principal subject)
    {
        return PrincipalUtil.getHostName(subject);
    }


    private static boolean isIpAddress(final String ip)
    {
        return (IPAddressUtil.isIPv4LiteralAddress(ip) || IPAddressUtil.isIPv6LiteralAddress(ip));
    }


    /**
     * Test whether the expected IPv{4,6} name is presented in the
     * given certificate
     * @param ip The IP we used to contact the peer
     * @param cert The X.509 certificate the peer presented
     * @exception CertificateException if no matching name is found
     */
    private static void checkIpAddress(final String ip, final X509Certificate cert)
        throws CertificateException
    {
        final Collection<List<?>> subjectAltNames;
        
        subjectAltNames = cert.getSubjectAlternativeNames();
        if (null == subjectAltNames)
            throw new CertificateException(messages[5]);

        for (final List<?> obj : subjectAltNames)
        {
            final int type = ((Integer) obj.get(0)).intValue();
            if (IP_ADDRESS_TYPE == type)
            {
                final String san = (String) obj.get(1);
                try
                {
                    // compare the addresses, not the way they are written
                    if (InetAddress.getByName(ip).equals(InetAddress.getByName(san)))
                        return;
                }
                catch (final UnknownHostException e)
                {
                    // not an address literal: no match
                }
            }
        }

        throw new CertificateException(messages[6] + ip + messages[2]);
    }

    /**
     * Test whether the expected name is presented in the
     * given certificate.
     *
     * @param name the expected name (identity)
     * @param cert the certificate to match the name against
     * @exception CertificateException if no matching name is found
     */
    private void checkDnsName(final String name, final X509Certificate cert) throws CertificateException
    {
        final Collection<List<?>> subjectAltNames;

        boolean foundDNS = false;
        subjectAltNames = cert.getSubjectAlternativeNames();
        if (null != subjectAltNames)
        {
            for (final List<?> obj : subjectAltNames)
            {
                final int type = ((Integer) obj.get(0)).intValue();
                if (DNS_NAME_TYPE == type)
                {
                    foundDNS = true;
                    final String dns = (String)obj.get(1);
                    if (matchesName(name, dns))
                        return;
                }
            }

            if (foundDNS)
                throw new CertificateException(messages[1] + name + messages[4]);
        }

        /*
         * We hit here without a DNS name in the SubjectAltNames, go on to check the subject CN
         */
        
        final X500Name x500Name = getSubjectX500Name(cert);
        final DerValue derValue = x500Name.findMostSpecificAttribute(X500Name.commonName_oid);
    
        if (null != derValue)
        {
           try
           {
               if (matchesName(name, derValue.getAsString()))
                   return;
           }
           catch (final IOException e)
           {
               // Ignore
           }
        }
    
        final String reason = messages[3] + name + messages[2];
        throw new CertificateException(reason);
    }


    /**
     * Return the subject of a certificate as X500Name which is the internal
     * type for subject.
     * 
     * @param cert
     * @return X500Name
     */
    public static X500Name getSubjectX500Name(final X509Certificate cert) throws CertificateParsingException
    {
        try
        {
            final Principal subjectDN = cert.getSubjectDN();
            if (subjectDN instanceof X500Name)
                return ((X500Name) subjectDN);

            final X500Principal subjectX500 = cert.getSubjectX500Principal();
            return (new X500Name(subjectX500.getEncoded()));
        }
        catch (final IOException e)
        {
            final CertificateParsingException cpe = new CertificateParsingException();
            cpe.initCause(e);
            throw cpe;
        }
    }


    /**
     * Does the pattern match the given string? A TLS checker matches
     * token by token, an LDAP checker matches the whole pattern.
     * 
     * @param name
     * @param template
     */
    private boolean matchesName(final String name, final String template)
    {
        if (checkingMode == TLS_TYPE)
            return (matchTokens(name, template));

        if (checkingMode == LDAP_TYPE)
            return (matchWildcard(name, template));

        return false;
    }

    /**
     * Does the pattern match the given string? Both are split into
     * tokens which must match one by one, case insensitive.
     *
     * @param name
     * @param pattern
     */
    private static boolean matchTokens(final String name, final String pattern)
    {
        final String nameLC = name.toLowerCase();
        final String patternLC = pattern.toLowerCase();

        final StringTokenizer nameST = new StringTokenizer(nameLC, ".");
        final StringTokenizer patternST = new StringTokenizer(patternLC, ".");

        if (nameST.countTokens() != patternST.countTokens()) {
            return false;
        }

        while (nameST.hasMoreTokens()) {
            final String nameToken = nameST.nextToken();
            final String patternToken = patternST.nextToken();

            if (!matchWildcardFragments(nameToken, patternToken))
                return false;

        }

        return true;
    }



    /**
     * Does the pattern match the given string? The parts before the
     * first separator are matched by fragments, the rest must be equal,
     * case insensitive.
     */
    private static boolean matchWildcard(final String name, final String pattern)
    {
        final String dot = ".";
        final String nameLC = name.toLowerCase();
        final String patternLC = pattern.toLowerCase();

        int patternLSWPos = patternLC.indexOf(dot);
        int nameLSWPos = nameLC.indexOf(dot);

        if (patternLSWPos == -1) patternLSWPos = patternLC.length();
        if (nameLSWPos == -1) nameLSWPos = nameLC.length();

        if (!matchWildcardFragments(nameLC.substring(0, nameLSWPos), patternLC.substring(0, patternLSWPos)))
            return false;

        final String patternTail = patternLC.substring(patternLSWPos);
        final String nameTail = nameLC.substring(nameLSWPos);

        return patternTail.equals(nameTail);
    }

    /**
     * Splits the given pattern and tests for matches on all the fragments
     * @param name
     * @param pattern
     */
    private static boolean matchWildcardFragments(String name, String pattern)
    {
        final String separator = "*";
        int splitPos = pattern.indexOf(separator);
        if (splitPos == -1)
            return name.equals(pattern);
        
        boolean first = true;
        while (splitPos != -1)
        {
            final String part = pattern.substring(0, splitPos);
            pattern = pattern.substring(splitPos+1);
            
            splitPos = name.indexOf(part);
            if (splitPos == -1)
                return false;
            if (first)
            {
                // The first fragment must match at the start of the name.
                if (splitPos != 0)
                    return false;
            }

            first = false;
            name = name.substring(splitPos+part.length());
            splitPos = pattern.indexOf(separator);
        }
        return name.endsWith(pattern);
    }


    /** Decodes a string constant by XOR with a repeating five-value key. */
    private static String decode(final String encoded)
    {
        final char[] cs = encoded.toCharArray();
        int i = 0;
        while (i < cs.length)
        {
            cs[i] = (char)(cs[i] ^ (i%5==0?0x3c:i%5==1?0x22:i%5==2?0x10:i%5==3?0x6b:0x3c));
            i++;
        }
        return new String(cs).intern();
    }

    private static final String[] messages = {
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode("")
    };

}

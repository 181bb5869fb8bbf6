/*
 * Builds RSA key pairs and X.509 v3 certificates with Bouncy Castle, so tests can make chains of
 * any depth. root() self-signs, and issue() signs a fresh key with the issuer's private key; the
 * Issued holder keeps both so the result can sign the next link. Serial numbers come from one
 * counter shared by all calls. refusing() builds AlgorithmConstraints that reject one public key,
 * so path validation can be made to fail on a chosen certificate.
 */
package com.ibm.jsse2;

import java.math.BigInteger;
import java.security.AlgorithmConstraints;
import java.security.AlgorithmParameters;
import java.security.CryptoPrimitive;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Makes RSA keys and certificates for the tests. */
public final class TestCertificates {

    /**
     * getAndIncrement hands out 1, 2, 3 and so on, atomically across threads, so no two
     * certificates made in one JVM share a serial number.
     */
    private static final AtomicLong SERIAL = new AtomicLong(1);

    /**
     * Milliseconds in a day, 86,400,000. Because DAY is a long, 30 * DAY (2,592,000,000) is
     * computed as a long and does not overflow int.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /** An RSA key pair with its certificate. */
    public static final class Issued {
        /**
         * The private key signs certificates issued under this one; the public key is the one
         * inside cert.
         */
        public final KeyPair keys;
        public final X509Certificate cert;

        Issued(KeyPair keys, X509Certificate cert) {
            this.keys = keys;
            this.cert = cert;
        }
    }

    /**
     * Only static helpers are offered; no instance is ever made.
     */
    private TestCertificates() {
    }

    /** A self-signed CA certificate. */
    public static Issued root(String subject) throws Exception {
        // With a null issuer, issue() uses the subject as the issuer name and the new key as the
        // signer. Passing true adds a critical CA basicConstraints extension.
        return issue(subject, null, true);
    }

    /**
     * A certificate, valid from yesterday for 30 days, signed with SHA256withRSA by the issuer.
     * Names with a digit first are IP addresses, the others DNS names.
     */
    public static Issued issue(String subject, Issued issuer, boolean ca, String... altNames) throws Exception {
        // A new 2048-bit pair on every call, so no two certificates share a key, and a root's key
        // is also its signing key.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        // One timestamp sets both bounds. With now = T, validity runs from T − 86,400,000 to T +
        // 2,592,000,000, so the certificate is valid as soon as it is made and for about 30 days
        // after.
        long now = System.currentTimeMillis();
        // The issuer name is the parent certificate's subject as getName() prints it. This makes
        // the child's issuer equal the parent's subject, which is what links the two in a chain. A
        // root uses its own subject string.
        X500Name issuerName = new X500Name(issuer == null ? subject : issuer.cert.getSubjectX500Principal().getName());
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuerName,
                BigInteger.valueOf(SERIAL.getAndIncrement()), new Date(now - DAY), new Date(now + 30 * DAY),
                new X500Name(subject), keys.getPublic());
        // CA certificates get basicConstraints marked critical, with cA true and no path length.
        // Other certificates get no basicConstraints extension at all.
        if (ca) {
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        }
        if (altNames.length > 0) {
            GeneralName[] names = new GeneralName[altNames.length];
            for (int i = 0; i < altNames.length; i++) {
                boolean ip = Character.isDigit(altNames[i].charAt(0));
                names[i] = new GeneralName(ip ? GeneralName.iPAddress : GeneralName.dNSName, altNames[i]);
            }
            // Added as non-critical, and only when at least one name was given.
            builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(names));
        }
        // A root is signed with its own new private key, so it verifies with the public key it
        // carries.
        KeyPair signer = issuer == null ? keys : issuer.keys;
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer.getPrivate())));
        return new Issued(keys, cert);
    }

    /** Constraints that permit all but the given key. */
    public static AlgorithmConstraints refusing(PublicKey refused) {
        // The algorithm-only check always permits, so signature algorithms such as SHA256withRSA
        // are never refused. The four-argument check defers to the key check, so refusal depends
        // only on the key.
        return new AlgorithmConstraints() {
            public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, AlgorithmParameters parameters) {
                return true;
            }

            public boolean permits(Set<CryptoPrimitive> primitives, Key key) {
                // Refuses exactly the keys that equals reports as equal to refused; a null key
                // throws NullPointerException.
                return !key.equals(refused);
            }

            public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, Key key, AlgorithmParameters parameters) {
                return permits(primitives, key);
            }
        };
    }
}

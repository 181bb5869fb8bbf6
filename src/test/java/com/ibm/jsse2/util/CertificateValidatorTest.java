/*
 * Checks CertificateValidator and CertificateCollector against one chain, root → intermediate →
 * end, plus an unrelated second root, all made once before the tests. Validators are built from a
 * collection of trusted certificates, from a key store, or from PKIX builder parameters. validate
 * returns the full path, from the end certificate to the trust anchor. Other cases cover anchors
 * passed per call, a broken link, a later validation date, algorithm constraints, and unknown
 * types or variants.
 */
package com.ibm.jsse2.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.jsse2.TestCertificates;
import com.ibm.jsse2.TestCertificates.Issued;

import java.security.AlgorithmConstraints;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CertificateValidatorTest {

    /**
     * Set once in makeChain and only read by the tests that follow.
     */
    private static Issued root;
    private static Issued intermediate;
    private static Issued end;
    /**
     * Signed nothing in the chain, so trusting only this root must make validation fail.
     */
    private static Issued otherRoot;
    /**
     * Holds root as its only trusted certificate entry.
     */
    private static KeyStore trustStore;

    @BeforeAll
    static void makeChain() throws Exception {
        root = TestCertificates.root("CN=Test Root");
        intermediate = TestCertificates.issue("CN=Test Intermediate", root, true);
        end = TestCertificates.issue("CN=host.example.com", intermediate, false, "host.example.com");
        otherRoot = TestCertificates.root("CN=Other Root");
        // load(null, null) initialises an empty in-memory store; KeyStore refuses
        // setCertificateEntry on a store that was never loaded.
        trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        trustStore.setCertificateEntry("root", root.cert);
    }

    /**
     * The chain as a peer would send it: end first, no root, so the validator must find and append
     * the anchor. A new array is made on each call.
     */
    private static X509Certificate[] chain() {
        return new X509Certificate[] { end.cert, intermediate.cert };
    }

    /**
     * A collection validator of the endpoint variant that trusts only the given certificate.
     */
    private static CertificateValidator collectionValidator(Issued trusted) {
        return CertificateValidator.getInstance(CertificateValidator.TYPE_COLLECTION,
                CertificateValidator.ENDPOINT_TYPE_NAME, Collections.singleton(trusted.cert));
    }

    /**
     * The parameters take every trusted entry of trustStore, here only root, as an anchor.
     * Revocation is off because the certificates carry no CRL or OCSP information, so a revocation
     * check could not succeed.
     */
    private static CertificateValidator builderValidator() throws Exception {
        PKIXBuilderParameters parameters = new PKIXBuilderParameters(trustStore, null);
        parameters.setRevocationEnabled(false);
        return CertificateValidator.getInstanceFromParameters(CertificateValidator.TYPE_PKIX,
                CertificateValidator.BUILDER_TYPE_NAME, parameters);
    }

    @Test
    void validatesChainUpToTrustedRoot() throws Exception {
        // The same chain with the root appended.
        X509Certificate[] expected = { end.cert, intermediate.cert, root.cert };
        CertificateValidator validator = collectionValidator(root);
        assertArrayEquals(expected, validator.validate(chain()));
        // A chain that already ends in the root gives the same three certificates, so the anchor
        // is not added a second time.
        assertArrayEquals(expected, validator.validate(expected, null, "purpose"));
        // Compared as sets so that neither the order nor the collection type of
        // getTrustedCertificates matters.
        assertEquals(Set.of(root.cert), Set.copyOf(validator.getTrustedCertificates()));

        CertificateValidator fromKeyStore = CertificateValidator.getInstanceFromKeyStore(
                CertificateValidator.TYPE_PKIX, CertificateValidator.ROOT_TYPE_NAME, trustStore);
        assertArrayEquals(expected, fromKeyStore.validate(chain()));
    }

    @Test
    void validatesChainByPkixPathBuilding() throws Exception {
        CertificateValidator validator = builderValidator();
        assertArrayEquals(new X509Certificate[] { end.cert, intermediate.cert, root.cert }, validator.validate(chain()));
        assertEquals(Set.of(root.cert), Set.copyOf(validator.getTrustedCertificates()));
    }

    @Test
    void trustAnchorsOfTheCallAreTrustedToo() throws Exception {
        // Trusts only otherRoot. The chain fails alone and passes with three certificates once
        // root is given for this call.
        CertificateValidator validator = collectionValidator(otherRoot);
        assertThrows(CertificateException.class, () -> validator.validate(chain()));
        assertEquals(3, validator.validate(chain(), Set.of(root.cert)).length);
        // a link of the chain that the next certificate did not sign
        assertThrows(CertificateException.class,
                () -> validator.validate(new X509Certificate[] { end.cert, otherRoot.cert }, Set.of(root.cert)));
    }

    @Test
    void refusesCertificateExpiredAtValidationDate() throws Exception {
        // A year ahead is past every certificate's end, which is about 30 days from creation. Both
        // the collection and the builder validator must refuse.
        Date nextYear = new Date(System.currentTimeMillis() + 365L * 24 * 60 * 60 * 1000);
        for (CertificateValidator validator : new CertificateValidator[] { collectionValidator(root), builderValidator() }) {
            validator.setValidationDate(nextYear);
            assertThrows(CertificateException.class, () -> validator.validate(chain()));
        }
    }

    @Test
    void refusesAlgorithmsThatConstraintsRefuse() throws Exception {
        // Only the intermediate's key is refused, and signature algorithms pass. Failure therefore
        // shows that both validators check the keys of the certificates in the middle of the
        // chain.
        AlgorithmConstraints refuseIntermediateKey = TestCertificates.refusing(intermediate.cert.getPublicKey());
        for (CertificateValidator validator : new CertificateValidator[] { collectionValidator(root), builderValidator() }) {
            assertThrows(CertificateException.class, () -> validator.validate(chain(), null, refuseIntermediateKey, null));
        }
    }

    @Test
    void refusesUnknownTypeAndVariant() {
        // An unknown type is refused with IllegalArgumentException as soon as a validator is
        // requested.
        assertThrows(IllegalArgumentException.class,
                () -> CertificateValidator.getInstance("unknown", CertificateValidator.ENDPOINT_TYPE_NAME, Set.of(root.cert)));
        assertThrows(IllegalArgumentException.class,
                () -> CertificateValidator.getInstanceFromParameters("unknown", CertificateValidator.BUILDER_TYPE_NAME, null));
        // An unknown variant is accepted here; the refusal comes only in validate, as a
        // CertificateException.
        CertificateValidator otherVariant = CertificateValidator.getInstance(
                CertificateValidator.TYPE_COLLECTION, "other", Set.of(root.cert));
        assertThrows(CertificateException.class, () -> otherVariant.validate(chain()));
    }

    @Test
    void collectsCertificateAndKeyEntries() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry("root", root.cert);
        store.setKeyEntry("end", end.keys.getPrivate(), "secret".toCharArray(),
                new X509Certificate[] { end.cert, intermediate.cert, root.cert });
        // The key entry adds only end.cert, the first certificate of its chain; the intermediate
        // is not collected. Root appears once because the result is a set.
        assertEquals(Set.of(root.cert, end.cert), CertificateCollector.collectTrustedCertificates(store));
    }
}

package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Rules for checking whether certificate key usage and extended key usage
 * are permitted.
 */
class CertificateUsageChecker {

    // encoded check variant names, messages and extension OIDs
    private static final String[] strings = {
        /* 0 */ fromChars(toXorChars("")),
        /* 1 */ fromChars(toXorChars("")),
        /* 2 */ fromChars(toXorChars("")),
        /* 3 */ fromChars(toXorChars("")),
        /* 4 */ fromChars(toXorChars("")),
        /* 5 */ fromChars(toXorChars("")),
        /* 6 */ fromChars(toXorChars("")),
        /* 7 */ fromChars(toXorChars("")),
        /* 8 */ fromChars(toXorChars("")),
        /* 9 */ fromChars(toXorChars("")),
        /* 10 */ fromChars(toXorChars("")),
        /* 11 */ fromChars(toXorChars("")),
        /* 12 */ fromChars(toXorChars("")),
        /* 13 */ fromChars(toXorChars("")),
        /* 14 */ fromChars(toXorChars("")),
        /* 15 */ fromChars(toXorChars("")),
        /* 16 */ fromChars(toXorChars("")),
        /* 17 */ fromChars(toXorChars("")),
        /* 18 */ fromChars(toXorChars("")),
        /* 19 */ fromChars(toXorChars("")),
        /* 20 */ fromChars(toXorChars("")),
        /* 21 */ fromChars(toXorChars("")),
        /* 22 */ fromChars(toXorChars("")),
    };

    // oid strings
    private static final String commonCriticalOid = fromChars(toXorChars("")),
        keyPurposeEkuOid = fromChars(toXorChars("")),
        signerEkuOid = fromChars(toXorChars("")),
        intermediateEkuOid = fromChars(toXorChars("")),
        requiredEkuOid = fromChars(toXorChars("")),
        anyExtendedKeyUsageOid = fromChars(toXorChars("")),
        keyPurposeFallbackEkuOid = fromChars(toXorChars("")),
        keyPurposeAlternateEkuOid = fromChars(toXorChars("")),
        reservedRuleOid = fromChars(toXorChars("")),
        signerRuleOid = fromChars(toXorChars("")),
        keyPurposeRuleOid = fromChars(toXorChars("")),
        intermediateRuleOid = fromChars(toXorChars(""));

    // key usage bits
    private static final int digitalSignatureBit = 0,
                             keyEnciphermentBit  = 2,
                             keyAgreementBit     = 4;

    // key purposes grouped by the key usage bit they require
    private static final Collection<String> digitalSignatureOids
      = Arrays.asList(fromChars(toXorChars("")), fromChars(toXorChars("")), fromChars(toXorChars("")),
                      fromChars(toXorChars("")), fromChars(toXorChars("")), fromChars(toXorChars("")));
    private static final Collection<String> keyEnciphermentOids
      = Arrays.asList(fromChars(toXorChars("")));
    private static final Collection<String> keyAgreementOids
      = Arrays.asList(fromChars(toXorChars("")), fromChars(toXorChars("")),
                      fromChars(toXorChars("")), fromChars(toXorChars("")));

    // the certificate check variant these check rules apply to
    private final String checkVariant;
    private final String checkLabel;

    private CertificateUsageChecker(String checkType, String checkVariant) {
        this.checkLabel = checkType;
        this.checkVariant = checkVariant;
    }

    /**
     * @param checkType label of the check
     * @param checkVariant the certificate check variant the rules apply to
     * @return an instance of CertificateUsageChecker for the given variant
     */
    static CertificateUsageChecker create(String checkType, String checkVariant) {
        return new CertificateUsageChecker(checkType, checkVariant);
    }

    /**
     * check the passed certificate
     *
     * @param cert the certificate to be checked.
     * @param extendedKeyUsage the key purpose to check when using the key purpose check variant.
     * @throws CertificateException if the certificate has verification errors.
     */
    void checkCertificate(X509Certificate cert, Object extendedKeyUsage) throws CertificateException {

        if (checkVariant.equals(strings[12]))
            return;

        if (checkVariant.equals(strings[18])) {
            checkKeyPurpose(cert, (String)extendedKeyUsage);
        } else if (checkVariant.equals(strings[17])) {
            checkSignerCertificate(cert);
        } else if (checkVariant.equals(strings[15])) {
            checkIntermediateCertificate(cert);
        } else if (checkVariant.equals(strings[16])) {
            checkIntermediateCertificate(cert);
        } else if (checkVariant.equals(strings[14])) {
            checkIntermediateCertificate(cert);
        }

        else if (checkVariant.equals(strings[13])) {
            checkEkuOnlyCertificate(cert);
        } else {
            // unknown check variant
            throw new CertificateException(strings[11] + checkVariant);
        }
    }


    /**
     * @return the critical extensions of a certificate, or an empty set if there are none.
     */
    private Set<String> getCriticalExtensionOids(X509Certificate cert) {
        Set<String> criticalExtensions = cert.getCriticalExtensionOIDs();
        if (criticalExtensions == null) {
           criticalExtensions = Collections.emptySet();
        }
        return criticalExtensions;
    }

    /**
     * removes the extension that is ignored regardless of the check variant
     */
    private void removeIgnoredOid(Set<String> criticalExtensions) throws CertificateException {
        criticalExtensions.remove(strings[5]);
    }

    /**
     * check permitted extended key usage values
     *
     * @return true if the certificate includes the given extended key usage value or the
     *   any-usage value, or if there is no extended key usage at all.
     */
    private boolean hasExtendedKeyUsage(X509Certificate cert, Set<String> criticalExtensions, String keyOid) throws CertificateException {
        List<String> extendedUsage = cert.getExtendedKeyUsage();
        if (extendedUsage == null)
            return true;
        else
            return ((extendedUsage.contains(keyOid))
              || (extendedUsage.contains(anyExtendedKeyUsageOid)));
    }

    /**
     * verify a particular key usage bit is set; true if the certificate has no key usage
     */
    private boolean hasKeyUsage(X509Certificate cert, int bit) throws CertificateException {
        boolean[] keyUsage = cert.getKeyUsage();
        if (keyUsage == null)
            return true;
        else
            return (keyUsage.length > bit && keyUsage[bit]);
    }

    /**
     * check signer certificate
     */
    private void checkSignerCertificate(X509Certificate cert) throws CertificateException {
        Set<String> criticalExtensions = getCriticalExtensionOids(cert);

        if (!hasKeyUsage(cert, digitalSignatureBit))
            throw new CertValidationException(strings[1], CertValidationException.USAGE_ERROR, cert);
        if (!hasExtendedKeyUsage(cert, criticalExtensions, signerEkuOid))
            throw new CertValidationException(strings[3], CertValidationException.USAGE_ERROR, cert);
        if (! CertificateChecks.satisfiesRule(cert, signerRuleOid))
            throw new CertValidationException(strings[4], CertValidationException.USAGE_ERROR, cert);

        criticalExtensions.remove(strings[0]);
        criticalExtensions.remove(commonCriticalOid);
        criticalExtensions.remove(strings[2]);
        removeIgnoredOid(criticalExtensions);
    }

    /**
     * check the key usage bit required by the given key purpose
     */
    private void checkKeyPurpose(X509Certificate cert, String keyPurposeOid) throws CertificateException {
        Set<String> criticalExtensions = getCriticalExtensionOids(cert);

        if (keyEnciphermentOids.contains(keyPurposeOid)) {
            if (!hasKeyUsage(cert, keyEnciphermentBit))
                throw new CertValidationException(strings[9], CertValidationException.USAGE_ERROR, cert);
        } else if (digitalSignatureOids.contains(keyPurposeOid)) {
            if (!hasKeyUsage(cert, digitalSignatureBit))
                throw new CertValidationException(strings[1], CertValidationException.USAGE_ERROR, cert);
        } else if (keyAgreementOids.contains(keyPurposeOid)) {
            if (!hasKeyUsage(cert, keyAgreementBit))
                throw new CertValidationException(strings[7], CertValidationException.USAGE_ERROR, cert);
        } else {
            throw new CertificateException(strings[10] + keyPurposeOid);
        }

        if (!hasExtendedKeyUsage(cert, criticalExtensions, keyPurposeEkuOid) && !hasExtendedKeyUsage(cert,criticalExtensions, keyPurposeAlternateEkuOid) && !hasExtendedKeyUsage(cert, criticalExtensions, keyPurposeFallbackEkuOid))
            throw new CertValidationException(strings[8], CertValidationException.USAGE_ERROR, cert);

        if (!CertificateChecks.satisfiesRule(cert, keyPurposeRuleOid))
            throw new CertValidationException(strings[6], CertValidationException.USAGE_ERROR, cert);

        criticalExtensions.remove(strings[0]);
        criticalExtensions.remove(commonCriticalOid);
        criticalExtensions.remove(strings[2]);
        removeIgnoredOid(criticalExtensions);
    }

    /**
     * check for intermediate certificate
     */
    private void checkIntermediateCertificate(X509Certificate cert) throws CertificateException {
        Set<String> criticalExtensions = getCriticalExtensionOids(cert);

        if (!hasKeyUsage(cert, digitalSignatureBit)) {
            throw new CertValidationException(strings[1], CertValidationException.USAGE_ERROR, cert);
        }

        if (!hasExtendedKeyUsage(cert, criticalExtensions, intermediateEkuOid))
            throw new CertValidationException(strings[22], CertValidationException.USAGE_ERROR, cert);

        // the rule check is skipped for one of the intermediate variants
        if (!(checkVariant.equals(strings[16]))) {
            if (!CertificateChecks.satisfiesRule(cert, intermediateRuleOid)) {
                throw new CertValidationException(strings[21], CertValidationException.USAGE_ERROR, cert);
            } else {
                criticalExtensions.remove(strings[2]);
            }
        }
        criticalExtensions.remove(strings[0]);
        criticalExtensions.remove(commonCriticalOid);
        removeIgnoredOid(criticalExtensions);
    }

    /**
     * extended key usage only rules: the extended key usage extension is required.
     */
    private void checkEkuOnlyCertificate(X509Certificate cert) throws CertificateException {
        Set<String> criticalExtensionOids = getCriticalExtensionOids(cert);

        if (!hasKeyUsage(cert, digitalSignatureBit)) {
            throw new CertValidationException(strings[1], CertValidationException.USAGE_ERROR, cert);
        }

        List<String> eku = cert.getExtendedKeyUsage();

        if (null == eku) {
            throw new CertValidationException(strings[19], CertValidationException.USAGE_ERROR, cert);
        } else if (!hasExtendedKeyUsage(cert, criticalExtensionOids, requiredEkuOid)) {
            throw new CertValidationException(strings[20], CertValidationException.USAGE_ERROR, cert);
        }

        criticalExtensionOids.remove(strings[0]);
        criticalExtensionOids.remove(commonCriticalOid);
        removeIgnoredOid(criticalExtensionOids);
    }

// first decoding step: a single character is xored with a fixed value
private static char[] toXorChars(String in) {
    char[] ret = in.toCharArray();
    if (ret.length == 1) {
        ret[0] ^= 0x1d;
    }
    return ret;
}

// second decoding step: each character is xored with a key chosen by its position
private static String fromChars(char[] toFix) {
    for (int i = 0; i < toFix.length; i++) {
        int key;
        switch (i % 5) {
        case 0:
            key = 117;
            break;
        case 1:
            key = 85;
            break;
        case 2:
            key = 75;
            break;
        case 3:
            key = 53;
            break;
        default:
            key = 29;
            break;
        }
        toFix[i] = (char) (toFix[i] ^ key);
    }
    return new String(toFix).intern();
}

}

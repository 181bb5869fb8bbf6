/*
 * Checks a PEM certificate chain from the command line. It loads the key store at the first
 * argument, using the second argument as its password, then reads every certificate in the third
 * argument's file. It validates them with a PKIX validator built from that key store and checks
 * the fourth argument as a host name. Finally it prints the subject of each certificate in the
 * validated path.
 */
import com.ibm.jsse2.util.CertificateValidator;
import com.ibm.jsse2.util.HostnameChecker;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Validates a PEM certificate chain against the trusted certificates of a key store,
 * then checks the host name against its end certificate.
 *
 * Usage: CheckChain KEYSTORE PASSWORD CHAIN.pem HOST
 */
public class CheckChain {

    public static void main(String[] args) throws Exception {
        // KeyStore.getInstance(File, char[]) works out the store type from the file and loads it
        // with the password in one call.
        KeyStore trustStore = KeyStore.getInstance(new java.io.File(args[0]), args[1].toCharArray());
        X509Certificate[] chain;
        try (InputStream in = new FileInputStream(args[2])) {
            chain = CertificateFactory.getInstance("X.509").generateCertificates(in).toArray(new X509Certificate[0]);
        }
        try {
            X509Certificate[] validated = CertificateValidator.getInstanceFromKeyStore(CertificateValidator.TYPE_PKIX,
                    CertificateValidator.ENDPOINT_TYPE_NAME, trustStore).validate(chain);
            // The host name is checked only after validation succeeds, and against the path the
            // validator returns, not the input chain.
            HostnameChecker.forType(HostnameChecker.TLS_TYPE).verify(args[3], validated[0]);
            for (X509Certificate cert : validated) {
                System.out.println(cert.getSubjectX500Principal());
            }
        } catch (CertificateException e) {
            // Any CertificateException, from validation or from the host check, ends the program
            // with status 1. Failures while loading the key store or reading the PEM file are
            // thrown out of main instead.
            System.out.println("Refused: " + e);
            System.exit(1);
        }
    }
}

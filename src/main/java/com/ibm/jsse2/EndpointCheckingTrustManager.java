/*
 * Adds checks to a wrapped X509TrustManager during TLS handshakes that expose a Socket or
 * SSLEngine. The three-argument client and server checks first let the delegate validate the
 * chain. They then read the in-progress handshake session and the endpoint's SSL parameters,
 * verify the peer host name against the leaf certificate when an identification algorithm is
 * configured, and run an AlgorithmChecker over the whole chain. The two-argument methods only
 * forward to the delegate. Failures from these extra checks are reported as CertificateException
 * with messages from stringTable.
 */
package com.ibm.jsse2;

import com.ibm.security.cert.AlgorithmChecker;

import java.net.Socket;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

final class EndpointCheckingTrustManager extends X509ExtendedTrustManager implements X509TrustManager {

    /**
     * Does the actual chain-trust decision; every check method calls it before any endpoint or
     * algorithm check.
     */
    private final X509TrustManager delegate;

    EndpointCheckingTrustManager(X509TrustManager delegate) {
        this.delegate = delegate;
    }

    /**
     * The overloads without a Socket or SSLEngine have no handshake session to inspect, so they
     * add nothing to the delegate's result.
     */
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        delegate.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        delegate.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return delegate.getAcceptedIssuers();
    }

    /**
     * The delegate runs first, so a chain it rejects throws before the endpoint and algorithm
     * checks are reached.
     */
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
        delegate.checkClientTrusted(chain, authType);
        verifyEndpointIdentity(chain, authType, socket, true);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
        delegate.checkServerTrusted(chain, authType);
        verifyEndpointIdentity(chain, authType, socket, false);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
        delegate.checkClientTrusted(chain, authType);
        verifyEndpointIdentity(chain, authType, engine, true);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
        delegate.checkServerTrusted(chain, authType);
        verifyEndpointIdentity(chain, authType, engine, false);
    }

    private void verifyEndpointIdentity(X509Certificate[] chain, String authType, Socket socket, boolean isClient) throws CertificateException {

        // For a null, unconnected or non-SSL socket the whole block is skipped and only the
        // delegate's verdict applies.
        if (socket != null && socket.isConnected() && socket instanceof SSLSocket) {
            SSLSocket s = (SSLSocket) socket;
            // The handshake session supplies the peer host and negotiated protocol; without it
            // neither check can run, so the call fails.
            SSLSession session = s.getHandshakeSession();
            if (session == null) {
                throw new CertificateException(stringTable[0]);
            }

            // A null or empty algorithm skips host-name verification, but the algorithm-constraint
            // check below still runs.
            String algorithm = s.getSSLParameters().getEndpointIdentificationAlgorithm();
            if (algorithm != null && algorithm.length() != 0) {
                EndpointIdentityVerifier.verify(session.getPeerHost(), chain[0], algorithm);
            }

            // From TLS 1.2 on, an ExtendedSSLSession can report locally supported signature
            // algorithms, which are handed to CertPathParams; older protocols or plain sessions
            // build params from the socket alone.
            ProtocolVersion protocolVersion = ProtocolVersion.fromName(session.getProtocol());
            CertPathParams params = null;
            if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
                if (session instanceof ExtendedSSLSession) {
                    ExtendedSSLSession extendedSession = (ExtendedSSLSession) session;
                    String[] signatureSchemes = extendedSession.getLocalSupportedSignatureAlgorithms();
                    params = new CertPathParams(s, signatureSchemes, true);
                } else {
                    params = new CertPathParams(s, true);
                }
            } else {
                params = new CertPathParams(s, true);
            }

            // init(false) together with the loop from the last index down to 0 hands certificates
            // over starting with the one farthest from the peer and ending with the leaf at
            // chain[0], with no unresolved critical extensions.
            AlgorithmChecker checker = new AlgorithmChecker(params);
            try {
                checker.init(false);
                for (int i = chain.length - 1; i >= 0; i--) {
                    checker.check(chain[i], Collections.<String>emptySet());
                }
            } catch (CertPathValidatorException cpve) {
                // CertificateException is the only checked exception the trust manager methods
                // declare, so the validator failure is reported in that type.
                throw new CertificateException(stringTable[1]);
            }

        }

    }

    private void verifyEndpointIdentity(X509Certificate[] chain, String authType, SSLEngine engine, boolean isClient) throws CertificateException {

        // Unlike the socket variant, an engine needs only a null check before its handshake
        // session is read; the remaining steps match the socket version.
        if (engine != null) {
            SSLSession session = engine.getHandshakeSession();
            if (session == null) {
                throw new CertificateException(stringTable[0]);
            }

            String algorithm = engine.getSSLParameters().getEndpointIdentificationAlgorithm();
            if (algorithm != null && algorithm.length() != 0) {
                EndpointIdentityVerifier.verify(session.getPeerHost(), chain[0], algorithm);
            }

            ProtocolVersion protocolVersion = ProtocolVersion.fromName(session.getProtocol());
            CertPathParams params = null;
            if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
                if (session instanceof ExtendedSSLSession) {
                    ExtendedSSLSession extendedSession = (ExtendedSSLSession) session;
                    String[] signatureSchemes = extendedSession.getLocalSupportedSignatureAlgorithms();
                    params = new CertPathParams(engine, signatureSchemes, true);
                } else {
                    params = new CertPathParams(engine, true);
                }
            } else {
                params = new CertPathParams(engine, true);
            }

            AlgorithmChecker checker = new AlgorithmChecker(params);
            try {
                checker.init(false);
                for (int i = chain.length - 1; i >= 0; i--) {
                    checker.check(chain[i], Collections.<String>emptySet());
                }
            } catch (CertPathValidatorException cpve) {
                throw new CertificateException(stringTable[1]);
            }
        }

    }

    /**
     * Index 0 is the message for a missing handshake session and index 1 the message for a failed
     * algorithm check.
     */
    private static final String[] stringTable;

    static {
        String[] strings = new String[2];
        strings[0] = decode("");
        strings[1] = decode("");
        stringTable = strings;
    }

    // Decodes an entry of the obfuscated string table.
    private static String decode(String encoded) {
        // Each character is XORed with one of five keys picked by its position modulo 5, and the
        // result is interned.
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 63;
                    break;
                case 1:
                    key = 27;
                    break;
                case 2:
                    key = 30;
                    break;
                case 3:
                    key = 57;
                    break;
                default:
                    key = 12;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }
}

/*
 * Runs real TLS handshakes, over loopback sockets and between in-memory SSLEngines, with client
 * certificates required. Both sides' trust managers are wrapped in EndpointCheckingTrustManager.
 * The handshakes check that host names and algorithm constraints set in SSLParameters reach the
 * certificate checks. makeContexts builds a root and two contexts once for all tests, and connect
 * and handshake each drive one handshake. CertPathParams is also tested directly against an
 * unconnected socket's parameters.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.jsse2.TestCertificates.Issued;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.AlgorithmConstraints;
import java.security.CryptoPrimitive;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.EnumSet;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Handshakes of the JDK's TLS on loopback, with EndpointCheckingTrustManager as the trust manager of both sides. */
class EndpointCheckingTrustManagerTest {

    private static final char[] PASSWORD = "secret".toCharArray();

    private static Issued root;
    private static SSLContext serverContext;
    private static SSLContext clientContext;

    @BeforeAll
    static void makeContexts() throws Exception {
        // root must be assigned first, because context puts root's certificate into every key
        // chain.
        root = TestCertificates.root("CN=Test Root");
        serverContext = context(TestCertificates.issue("CN=localhost", root, false, "localhost"), root);
        clientContext = context(TestCertificates.issue("CN=client", root, false), root);
    }

    private static SSLContext context(Issued own, Issued trusted) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        // A key store must be loaded before entries can be set; load(null, null) makes an empty
        // one in memory.
        keys.load(null, null);
        // The key entry carries own, then root, so the peer receives the issuer along with the end
        // certificate.
        keys.setKeyEntry("own", own.keys.getPrivate(), PASSWORD, new X509Certificate[] { own.cert, root.cert });
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("PKIX");
        keyManagers.init(keys, PASSWORD);
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("trusted", trusted.cert);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX");
        trustManagers.init(trust);
        // The first trust manager of a PKIX factory is an X509TrustManager. The wrapper receives
        // it, and wrappedTrustManagerStillDecidesTrust checks that its trust decisions still
        // apply.
        TrustManager trustManager = new EndpointCheckingTrustManager((X509TrustManager) trustManagers.getTrustManagers()[0]);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), new TrustManager[] { trustManager }, null);
        return context;
    }

    /**
     * Connects to a server that asks for the client's certificate, by the given host name, with the
     * endpoint identification algorithm; returns the byte that the server sends after its handshake.
     */
    private static int connect(SSLContext client, String host, String algorithm, AlgorithmConstraints constraints)
            throws Exception {
        try (SSLServerSocket server = (SSLServerSocket) serverContext.getServerSocketFactory()
                .createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            server.setNeedClientAuth(true);
            Thread serverThread = new Thread(() -> {
                try (Socket accepted = server.accept()) {
                    // The write drives the server's side of the handshake. When the client
                    // refuses, the write fails with an IOException that is ignored, so the thread
                    // still ends.
                    accepted.getOutputStream().write(42);
                } catch (IOException e) {
                    // the client refused the handshake
                }
            });
            serverThread.start();
            try (Socket plain = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
                    SSLSocket socket = (SSLSocket) client.getSocketFactory().createSocket(plain, host, server.getLocalPort(), true)) {
                SSLParameters parameters = socket.getSSLParameters();
                parameters.setEndpointIdentificationAlgorithm(algorithm);
                parameters.setAlgorithmConstraints(constraints);
                // The parameters must be set before startHandshake for this algorithm and these
                // constraints to apply to the handshake.
                socket.setSSLParameters(parameters);
                socket.startHandshake();
                return socket.getInputStream().read();
            } finally {
                // Waiting for the server thread before the server socket closes leaves no accept
                // pending for the next call.
                serverThread.join();
            }
        }
    }

    @Test
    void socketHandshakeChecksPeerHost() throws Exception {
        // The server's certificate matches localhost under both the HTTPS and the LDAP rules.
        assertEquals(42, connect(clientContext, "localhost", "HTTPS", null));
        assertEquals(42, connect(clientContext, "localhost", "LDAPS", null));
        // no identification algorithm, no check of the host
        assertEquals(42, connect(clientContext, "wrong.example.com", null, null));
        SSLHandshakeException refused = assertThrows(SSLHandshakeException.class,
                () -> connect(clientContext, "wrong.example.com", "HTTPS", null));
        // The refusal comes from the certificate check, whose CertificateException becomes the
        // cause of the handshake failure.
        assertInstanceOf(CertificateException.class, refused.getCause());
        // An unrecognised algorithm name fails the handshake even for the matching host.
        assertThrows(SSLHandshakeException.class, () -> connect(clientContext, "localhost", "unknown", null));
    }

    @Test
    void socketHandshakeAppliesAlgorithmConstraints() {
        // the root's key is used by no TLS message, only by the check of the path
        SSLHandshakeException refused = assertThrows(SSLHandshakeException.class,
                () -> connect(clientContext, "localhost", "HTTPS", TestCertificates.refusing(root.cert.getPublicKey())));
        assertInstanceOf(CertificateException.class, refused.getCause());
    }

    @Test
    void pathConstraintsOfTheHandshake() throws Exception {
        Set<CryptoPrimitive> signature = EnumSet.of(CryptoPrimitive.SIGNATURE);
        // An unconnected socket is enough, since only its SSLParameters are read.
        try (SSLSocket socket = (SSLSocket) clientContext.getSocketFactory().createSocket()) {
            SSLParameters parameters = socket.getSSLParameters();
            parameters.setAlgorithmConstraints(TestCertificates.refusing(null));
            socket.setSSLParameters(parameters);
            CertPathParams supported = new CertPathParams(socket, new String[] { "SHA256withRSA" }, false);
            assertTrue(supported.permits(signature, "sha256WithRSA", null));
            assertFalse(supported.permits(signature, "SHA384withRSA", null));
            // the JDK's default certificate path constraints refuse MD5
            assertFalse(new CertPathParams(socket, true).permits(signature, "MD5withRSA", null));
            // Without the defaults MD5withRSA passes, so the refusal above comes from the default
            // path constraints alone.
            assertTrue(new CertPathParams(socket, false).permits(signature, "MD5withRSA", null));
        }
    }

    @Test
    void wrappedTrustManagerStillDecidesTrust() throws Exception {
        Issued otherRoot = TestCertificates.root("CN=Other Root");
        // This client trusts only another root, so it refuses the server's chain even though the
        // host matches.
        SSLContext distrusting = context(TestCertificates.issue("CN=client", root, false), otherRoot);
        assertThrows(SSLHandshakeException.class, () -> connect(distrusting, "localhost", "HTTPS", null));
    }

    @Test
    void engineHandshakeChecksPeerHost() throws Exception {
        // The port given to createSSLEngine only names the peer; nothing connects to it.
        handshake(clientContext.createSSLEngine("localhost", 443));
        assertThrows(SSLHandshakeException.class, () -> handshake(clientContext.createSSLEngine("wrong.example.com", 443)));
    }

    /** Runs a handshake in memory between the client engine and a server engine that asks for the client's certificate. */
    private static void handshake(SSLEngine client) throws SSLException {
        SSLParameters parameters = client.getSSLParameters();
        parameters.setEndpointIdentificationAlgorithm("HTTPS");
        client.setSSLParameters(parameters);
        client.setUseClientMode(true);
        SSLEngine server = serverContext.createSSLEngine();
        server.setUseClientMode(false);
        server.setNeedClientAuth(true);
        ByteBuffer toServer = ByteBuffer.allocate(1 << 16);
        ByteBuffer toClient = ByteBuffer.allocate(1 << 16);
        ByteBuffer application = ByteBuffer.allocate(1 << 16);
        client.beginHandshake();
        server.beginHandshake();
        // Each round lets both engines send and receive once. The limit of 50 rounds ends a
        // stalled handshake in the assertions below rather than looping forever.
        for (int round = 0; round < 50 && (isHandshaking(client) || isHandshaking(server)); round++) {
            step(client, toServer, toClient, application);
            step(server, toClient, toServer, application);
        }
        assertEquals(HandshakeStatus.NOT_HANDSHAKING, client.getHandshakeStatus());
        assertEquals(HandshakeStatus.NOT_HANDSHAKING, server.getHandshakeStatus());
    }

    private static boolean isHandshaking(SSLEngine engine) {
        return engine.getHandshakeStatus() != HandshakeStatus.NOT_HANDSHAKING;
    }

    private static void step(SSLEngine engine, ByteBuffer out, ByteBuffer in, ByteBuffer application) throws SSLException {
        // Wrapping with no application data emits whatever handshake records are due into out, for
        // the other engine to read.
        engine.wrap(ByteBuffer.allocate(0), out);
        // in is flipped for reading and compacted afterwards, so bytes that unwrap left unread
        // stay at the front and new bytes append after them.
        in.flip();
        engine.unwrap(in, application);
        in.compact();
        // Tasks the engine delegates must run before its handshake can advance.
        for (Runnable task = engine.getDelegatedTask(); task != null; task = engine.getDelegatedTask()) {
            task.run();
        }
    }
}

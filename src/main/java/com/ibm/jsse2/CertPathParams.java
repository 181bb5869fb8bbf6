/*
 * Combines up to three sources of algorithm constraints into one AlgorithmConstraints for checking
 * a peer's certificate path. The sources are the constraints of a socket's or engine's
 * SSLParameters, an optional list of signature algorithms, and, optionally, the default
 * certificate path constraints. The public constructors only choose where SSLParameters come from
 * and forward to the private one. The private one reads the constraints once, so later changes to
 * the socket's parameters never reach an existing instance. Each permits method asks every source
 * that is present and allows only what all of them allow.
 */
package com.ibm.jsse2;

import java.security.AlgorithmConstraints;
import java.security.AlgorithmParameters;
import java.security.CryptoPrimitive;
import java.security.Key;
import java.util.Set;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocket;

import sun.security.util.DisabledAlgorithmConstraints;

/**
 * The algorithm constraints of a certificate path checked for a TLS peer: those
 * of the socket's or engine's SSLParameters, the signature algorithms that the
 * handshake supports when they are given, and the default certificate path
 * constraints when asked for.
 */
final class CertPathParams implements AlgorithmConstraints {

    /**
     * Null when the SSLParameters carry no constraints; a null source is skipped, not treated as a
     * refusal.
     */
    private final AlgorithmConstraints userConstraints;

    /**
     * Null means no restriction by name; an empty array refuses every signature algorithm.
     */
    private final String[] signatureAlgorithms;

    private final AlgorithmConstraints defaultConstraints;

    CertPathParams(SSLSocket socket, boolean withDefaultConstraints) {
        this(socket, null, withDefaultConstraints);
    }

    CertPathParams(SSLSocket socket, String[] signatureAlgorithms, boolean withDefaultConstraints) {
        this(socket.getSSLParameters().getAlgorithmConstraints(), signatureAlgorithms, withDefaultConstraints);
    }

    CertPathParams(SSLEngine engine, boolean withDefaultConstraints) {
        this(engine, null, withDefaultConstraints);
    }

    CertPathParams(SSLEngine engine, String[] signatureAlgorithms, boolean withDefaultConstraints) {
        this(engine.getSSLParameters().getAlgorithmConstraints(), signatureAlgorithms, withDefaultConstraints);
    }

    private CertPathParams(AlgorithmConstraints userConstraints, String[] signatureAlgorithms,
            boolean withDefaultConstraints) {
        this.userConstraints = userConstraints;
        this.signatureAlgorithms = signatureAlgorithms;
        this.defaultConstraints = withDefaultConstraints ? DisabledAlgorithmConstraints.certPathConstraints() : null;
    }

    @Override
    public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, AlgorithmParameters parameters) {
        // The && chain short-circuits from left to right, so a refusal by the socket's constraints
        // stops the check before the list or the defaults are consulted.
        return (userConstraints == null || userConstraints.permits(primitives, algorithm, parameters))
                && isSupported(primitives, algorithm)
                && (defaultConstraints == null || defaultConstraints.permits(primitives, algorithm, parameters));
    }

    /**
     * A key alone carries no algorithm name to match, so the signature list plays no part in this
     * overload.
     */
    @Override
    public boolean permits(Set<CryptoPrimitive> primitives, Key key) {
        return (userConstraints == null || userConstraints.permits(primitives, key))
                && (defaultConstraints == null || defaultConstraints.permits(primitives, key));
    }

    @Override
    public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, Key key, AlgorithmParameters parameters) {
        return (userConstraints == null || userConstraints.permits(primitives, algorithm, key, parameters))
                && isSupported(primitives, algorithm)
                && (defaultConstraints == null || defaultConstraints.permits(primitives, algorithm, key, parameters));
    }

    // a signature algorithm must be one of those given, when they are given
    private boolean isSupported(Set<CryptoPrimitive> primitives, String algorithm) {
        // Only checks that include the SIGNATURE primitive are limited by the list; with no list,
        // or with other primitives only, any name passes.
        if (signatureAlgorithms == null || !primitives.contains(CryptoPrimitive.SIGNATURE)) {
            return true;
        }
        for (String supported : signatureAlgorithms) {
            // The match ignores case: a list holding SHA256withRSA admits sha256WithRSA.
            if (supported.equalsIgnoreCase(algorithm)) {
                return true;
            }
        }
        return false;
    }
}

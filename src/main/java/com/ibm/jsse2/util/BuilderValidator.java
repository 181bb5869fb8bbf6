/*
 * Validates a chain by handing it to the JDK's PKIX CertPathBuilder. A fixed
 * PKIXBuilderParameters, made from the trusted certificates with revocation checking off, is
 * copied for each call. The copy is extended with that call's extra anchors, validation date,
 * algorithm checker, target and intermediates. The builder searches for a path from the chain's
 * first certificate to an anchor, and the path comes back target first with the anchor's
 * certificate appended.
 */
package com.ibm.jsse2.util;

import com.ibm.security.cert.AlgorithmChecker;

import java.security.AlgorithmConstraints;
import java.security.GeneralSecurityException;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The PKIX builder validator: the JDK's PKIX certificate path builder finds
 * the path from the end certificate to a trust anchor.
 */
class BuilderValidator extends CertificateValidator
{
	/**
	 * Shared by every call and never changed after construction; validateCore works only on a
	 * clone.
	 */
	private final PKIXBuilderParameters parameters;

	BuilderValidator(String variant, Collection<X509Certificate> trustedCertificates)
	{
		this(variant, toParameters(trustedCertificates));
	}

	BuilderValidator(String variant, PKIXBuilderParameters parameters)
	{
		super(TYPE_PKIX, variant);
		this.parameters = parameters;
	}

	private static PKIXBuilderParameters toParameters(Collection<X509Certificate> trustedCertificates)
	{
		try
		{
			// PKIXBuilderParameters refuses an empty anchor set with
			// InvalidAlgorithmParameterException, so an empty collection of trusted certificates
			// fails here as IllegalArgumentException.
			final PKIXBuilderParameters parameters = new PKIXBuilderParameters(toAnchors(trustedCertificates), null);
			parameters.setRevocationEnabled(false);
			return parameters;
		}
		catch (final GeneralSecurityException e)
		{
			throw new IllegalArgumentException(e);
		}
	}

	private static Set<TrustAnchor> toAnchors(Collection<X509Certificate> certificates)
	{
		final Set<TrustAnchor> anchors = new HashSet<TrustAnchor>();
		for (final X509Certificate certificate : certificates)
			anchors.add(new TrustAnchor(certificate, null));
		return anchors;
	}

	@Override
	X509Certificate[] validateCore(final X509Certificate[] chain, Collection<X509Certificate> trustAnchors, AlgorithmConstraints constraints, Object params) throws CertificateException
	{
		try
		{
			// The clone keeps this call's anchors, date, checker and store off the shared
			// parameters, so nothing accumulates across calls.
			final PKIXBuilderParameters builderParameters = (PKIXBuilderParameters) parameters.clone();
			if (trustAnchors != null)
			{
				final Set<TrustAnchor> anchors = new HashSet<TrustAnchor>(builderParameters.getTrustAnchors());
				anchors.addAll(toAnchors(trustAnchors));
				builderParameters.setTrustAnchors(anchors);
			}
			if (validationDate != null)
				builderParameters.setDate(validationDate);
			if (constraints != null)
				builderParameters.addCertPathChecker(new AlgorithmChecker(constraints));

			final X509CertSelector target = new X509CertSelector();
			// The chain must hold at least one certificate. chain[0] is the target the builder
			// must reach, and the rest go into a store it searches, so their order does not
			// matter.
			target.setCertificate(chain[0]);
			builderParameters.setTargetCertConstraints(target);
			final List<X509Certificate> intermediates = Arrays.asList(chain).subList(1, chain.length);
			builderParameters.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(intermediates)));

			final PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult) CertPathBuilder.getInstance("PKIX").build(builderParameters);
			final List<X509Certificate> path = new ArrayList<X509Certificate>();
			for (final Certificate certificate : result.getCertPath().getCertificates())
				path.add((X509Certificate) certificate);
			// The builder's path stops short of the anchor. For an end certificate with one
			// intermediate and a root anchor, appending the anchor gives end, intermediate, root.
			path.add(result.getTrustAnchor().getTrustedCert());
			return path.toArray(EMPTY_CHAIN);
		}
		catch (final GeneralSecurityException e)
		{
			throw new CertificateException(e);
		}
	}

	@Override
	public Collection<X509Certificate> getTrustedCertificates()
	{
		// Lists only the anchors given at construction, never those added per call, in a new list
		// each time.
		final List<X509Certificate> certificates = new ArrayList<X509Certificate>();
		for (final TrustAnchor anchor : parameters.getTrustAnchors())
			certificates.add(anchor.getTrustedCert());
		return certificates;
	}
}

/*
 * Validates a chain without a path builder, walking it from the end certificate. Each certificate
 * must be within its validity period, and the walk stops at the first one that is trusted or
 * signed by a trusted certificate. Until then, each certificate must have been signed by the next
 * one in the chain. The path found is checked against the algorithm constraints from its trusted
 * end down. The class also answers whether a certificate allows a given certificate policy.
 */
package com.ibm.jsse2.util;

import com.ibm.security.cert.AlgorithmChecker;

import java.io.IOException;
import java.security.AlgorithmConstraints;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import sun.security.util.DerInputStream;
import sun.security.util.DerValue;

/**
 * The certificate collection validator: a chain is valid when each certificate
 * is signed by the next one, up to a certificate that is trusted or is issued
 * by a trusted one.
 */
class CertificateChecks extends CertificateValidator
{
	private static final String CERTIFICATE_POLICIES_OID = "2.5.29.32";

	private static final String ANY_POLICY_OID = "2.5.29.32.0";

	private final Collection<X509Certificate> trustedCertificates;

	CertificateChecks(String variant, Collection<X509Certificate> trustedCertificates)
	{
		super(TYPE_COLLECTION, variant);
		// Copied into a set, so duplicates are dropped and later changes to the caller's
		// collection have no effect.
		this.trustedCertificates = Collections.unmodifiableCollection(new HashSet<X509Certificate>(trustedCertificates));
	}

	@Override
	X509Certificate[] validateCore(final X509Certificate[] chain, Collection<X509Certificate> trustAnchors, AlgorithmConstraints constraints, Object params) throws CertificateException
	{
		final Set<X509Certificate> trusted = new HashSet<X509Certificate>(trustedCertificates);
		if (trustAnchors != null)
			trusted.addAll(trustAnchors);
		// Without a fixed validation date, every certificate is checked against the current time.
		final Date date = validationDate == null ? new Date() : validationDate;

		final List<X509Certificate> path = new ArrayList<X509Certificate>();
		// Take a chain of leaf and intermediate with only the root trusted. The leaf is neither
		// trusted nor issued by the root, but the intermediate signed it. The intermediate was
		// issued by the root, so the result is leaf, intermediate, root. Certificates after the
		// point of trust are never examined, and an empty chain falls through to the final
		// exception.
		for (int i = 0; i < chain.length; i++)
		{
			final X509Certificate cert = chain[i];
			cert.checkValidity(date);
			path.add(cert);
			if (trusted.contains(cert))
				return checkAlgorithms(path, constraints);
			// HashSet order is unspecified, so when two trusted certificates could have issued
			// cert, either may end the path.
			for (final X509Certificate anchor : trusted)
			{
				if (isIssuedBy(cert, anchor))
				{
					anchor.checkValidity(date);
					path.add(anchor);
					return checkAlgorithms(path, constraints);
				}
			}
			if (i + 1 < chain.length && !isIssuedBy(cert, chain[i + 1]))
				throw new CertificateException("Certificate " + i + " of the chain is not issued by the next one");
		}
		throw new CertificateException("No trusted certificate found for the chain");
	}

	private static boolean isIssuedBy(X509Certificate cert, X509Certificate issuer)
	{
		// Names are compared first, so the signature is verified only against a plausible issuer;
		// a signature that fails to verify with the issuer's key means not issued.
		if (!cert.getIssuerX500Principal().equals(issuer.getSubjectX500Principal()))
			return false;
		try
		{
			cert.verify(issuer.getPublicKey());
			return true;
		}
		catch (final GeneralSecurityException e)
		{
			return false;
		}
	}

	/**
	 * Checks the path, from its trusted end, against the constraints when they are given.
	 */
	private static X509Certificate[] checkAlgorithms(List<X509Certificate> path, AlgorithmConstraints constraints) throws CertificateException
	{
		if (constraints != null)
		{
			try
			{
				final AlgorithmChecker checker = new AlgorithmChecker(constraints);
				// false selects reverse checking, from the trust anchor towards the target, which
				// is why the loop runs from the end of the path.
				checker.init(false);
				for (int i = path.size() - 1; i >= 0; i--)
					checker.check(path.get(i), Collections.<String>emptySet());
			}
			catch (final GeneralSecurityException e)
			{
				throw new CertificateException(e);
			}
		}
		return path.toArray(EMPTY_CHAIN);
	}

	@Override
	public Collection<X509Certificate> getTrustedCertificates()
	{
		return trustedCertificates;
	}

	/**
	 * A rule is a certificate policy.
	 * 
	 * @return true if the certificate has no certificate policies, or lists the rule or any policy.
	 */
	static boolean satisfiesRule(X509Certificate cert, String ruleOid)
	{
		// getExtensionValue gives the DER octet string that wraps the extension, so it is
		// unwrapped before the policy sequence is read; each entry's first element is its policy
		// identifier.
		final byte[] extension = cert.getExtensionValue(CERTIFICATE_POLICIES_OID);
		if (extension == null)
			return true;
		try
		{
			final DerInputStream policies = new DerInputStream(new DerValue(extension).getOctetString());
			for (final DerValue policy : policies.getSequence(1))
			{
				final String policyOid = policy.data.getOID().toString();
				if (policyOid.equals(ruleOid) || policyOid.equals(ANY_POLICY_OID))
					return true;
			}
		}
		catch (final IOException e)
		{
			// a policy that can't be read satisfies no rule
		}
		return false;
	}
}

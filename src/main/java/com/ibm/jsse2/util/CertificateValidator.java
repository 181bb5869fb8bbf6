package com.ibm.jsse2.util;

import java.security.AlgorithmConstraints;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;

/**
 * The super class for certificate validators.
 */
public abstract class CertificateValidator
{
	/**
	 * Empty certificate chain.
	 */
	static final X509Certificate[] EMPTY_CHAIN = new X509Certificate[0];
	
	/**
	 * Identifies that the certificate collection validator is used.  
	 */
	public static final String TYPE_COLLECTION = decode(""); //$NON-NLS-1$

	/**
	 * Identifies that the PKIX builder validator is used.
	 */
	public static final String TYPE_PKIX = decode(""); //$NON-NLS-1$

	/**
	 * The checker used to verify that the end certificate is valid.  
	 */
	final CertificateUsageChecker checker;
	
	final String variant;

	/**
	 * Cached time which will be used to check the certificates validity period against. 
	 * This is an internal value that can be set using internal interfaces. 
	 */
	@Deprecated
	volatile Date validationDate;
	
	/**
	 * Initialize the certificate validator object.
	 * 
	 * @param usage The usage purpose for to verify validity of end certificate.
	 * @param variant Specifies security variant to be used
	 */
	CertificateValidator(String usage, String variant)
	{
		this.variant = variant;
		checker = CertificateUsageChecker.create(usage, variant);
	}

	public static final String ENDPOINT_TYPE_NAME = decode(""); //$NON-NLS-1$

	public static final String BUILDER_TYPE_NAME = decode(""); //$NON-NLS-1$

	/**
	 * Get a new certificate validator instance from a key store.
	 * This creates an instance of a validator class implementing a validation
	 * mechanism of the specified variant. This variant string is also passed
	 * to used sub-objects.
	 *  
	 * @param type The type of validator to be created
	 * @param variant The name of the security variant to be used
	 * @param trustStore The input keystore.
	 * @return The validator object.
	 */
	public static CertificateValidator getInstanceFromKeyStore(String type, String variant, final KeyStore trustStore)
	{
		Collection<X509Certificate> trustedCertificates = CertificateCollector.collectTrustedCertificates(trustStore);
		return getInstance(type, variant, trustedCertificates);
	}
	
	public static final String ALT_TYPE_NAME = decode(""); //$NON-NLS-1$

	public static final String ROOT_TYPE_NAME = decode(""); //$NON-NLS-1$

	public static final String SIGNATURE_TYPE_NAME = decode(""); //$NON-NLS-1$

	public static final String TRUST_TYPE_NAME = decode(""); //$NON-NLS-1$

	public static final String CHAIN_TYPE_NAME = decode(""); //$NON-NLS-1$

	/**
	 * Get a new certificate validator instance from a collection of certificates.
	 * This creates an instance of a validator class implementing a validation
	 * mechanism of the specified variant. This variant string is also passed
	 * to used sub-objects.
	 *  
	 * @param type The type of validator to be created.
	 * @param variant The name of the security variant to be used.
	 * @param trustedCertificates The list of trusted certificates.
	 * @return The validator object.
	 */
	public static CertificateValidator getInstance(String type, String variant, Collection<X509Certificate> trustedCertificates)
	{
		if(type.equals(TYPE_COLLECTION))
			return new CertificateChecks(variant, trustedCertificates);
		else if(type.equals(TYPE_PKIX))
			return new BuilderValidator(variant, trustedCertificates);
		else
			throw new IllegalArgumentException(messages[1] + type);
	}

	/**
	 * Get a certificate validator instance using a defined parameter object.
	 * This creates an instance of a validator class implementing a PKIX 
	 * mechanism.
	 *  
	 * @param type The type of validator to be created
	 * @param variant The name of the security variant to be used
	 * @param params The input parameter.
	 * @return The validator object.
	 */
	public static CertificateValidator getInstanceFromParameters(
			String type, String variant, PKIXBuilderParameters params)
	{
		if(!type.equals(TYPE_PKIX))
			throw new IllegalArgumentException(messages[0]);
		return new BuilderValidator(variant, params);
	}

	public final X509Certificate[] validate(final X509Certificate[] chain) throws CertificateException
	{
		return validate(chain, null, null);
	}
	
	public final X509Certificate[] validate(final X509Certificate[] chain, Collection<X509Certificate> trustAnchors) throws CertificateException
	{
		return validate(chain, trustAnchors, null);
	}

	public final X509Certificate[] validate(final X509Certificate[] chain, Collection<X509Certificate> trustAnchors, Object params) throws CertificateException
	{
		return validate(chain, trustAnchors, null, params);
	}

	public final X509Certificate[] validate(final X509Certificate[] chain, Collection<X509Certificate> trustAnchors, AlgorithmConstraints constraints, Object params) throws CertificateException
	{
		X509Certificate[] result = validateCore(chain, trustAnchors, constraints, params);
		
		if(result.length > 1)
			checker.checkCertificate(result[0], params);
		
		return result;
	}
	
	abstract X509Certificate[] validateCore(final X509Certificate[] chain, Collection<X509Certificate> trustAnchors, AlgorithmConstraints constraints, Object params) throws CertificateException;
	
	/**
	 * Gets the collection of trusted certificates.
	 * @return The trusted certificates. 
	 */
	public abstract Collection<X509Certificate> getTrustedCertificates();
	
	/**
	 * Internal interface to set the validation date.
	 * 
	 * @param validationDate the new validation date to be used
	 */
	@Deprecated
	public void setValidationDate(Date validationDate) 
	{
		this.validationDate = validationDate;
	}

	private static final String[] messages = { decode(""), decode("") };

	/** Decodes a string constant by XOR with a repeating five-value key. */
	private static String decode(String encoded)
	{
		final char[] cs = encoded.toCharArray();
		int i = 0;
		while (i < cs.length)
		{
			cs[i] = (char)(cs[i] ^ (i%5==0?0x0b:i%5==1?0x53:i%5==2?0x51:i%5==3?0x7a:0x1b));
			i++;
		}
		return new String(cs).intern();
	}
}

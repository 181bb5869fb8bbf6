/*
 * Carries, beside the message, a rule kind such as USAGE_ERROR and the refused certificate; both
 * are readable only within the package.
 */
package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * A certificate refused by a validation rule, with the kind of the rule and the certificate.
 */
public class CertValidationException extends CertificateException
{
	private static final long serialVersionUID = 1L;

	/**
	 * The certificate may not be used for the purpose checked.
	 */
	public static final int USAGE_ERROR = 1;

	final int type;

	/**
	 * Transient: the certificate is not serialised and is null in a deserialised copy.
	 */
	final transient X509Certificate cert;

	public CertValidationException(String message, int type, X509Certificate cert)
	{
		super(message);
		this.type = type;
		this.cert = cert;
	}
}

/*
 * A certificate exception whose message is also its reason; getErrorCode turns that message into a
 * numeric code by its place in a fixed list.
 */
package com.adventnet.wms.common.exception;

import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.List;

public class WMSSSLCertificateException extends CertificateException
{
	// error codes 1 to 7, in this order, for the reasons TCPSSLTrustManager throws
	private static final List<String> reasons=Arrays.asList("Certificate Expired", "Subject DN not present", "Subject DN Mismatch", "subject/issuer verification failed of", "signature verification failed", "certificate chain not trusted", "Unknown issue");
	public WMSSSLCertificateException(String msg)
	{
		super(msg);
	}
	public WMSSSLCertificateException(String msg,Throwable cause)
	{
		super(msg,cause);
	}
	/**
	 * Matching is on the exact message text, so "Subject DN Mismatch" gives 3, and any message not
	 * in the list gives 0 because indexOf returns -1.
	 */
	public int getErrorCode()
	{
		return reasons.indexOf(getMessage())+1;
	}
	public String getErrorMsg()
	{
		return getMessage();
	}
}

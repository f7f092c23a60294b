/*
 * Checks which test-keystore chains TCPSSLTrustManager accepts and the exact message and code of
 * each rejection, then checks that TCPSSLManager caches a client context.
 */
package com.adventnet.wms.common.nio.tcp;

import static com.adventnet.wms.common.nio.tcp.TestSupport.chain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.adventnet.wms.common.exception.WMSSSLCertificateException;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.SSLContext;

import org.junit.Test;

public class TCPSSLTrustManagerTest
{
	private static void assertRejected(TCPSSLTrustManager tm,X509Certificate[] certs,int code,String msg) throws Exception
	{
		try
		{
			// Passes only on a WMSSSLCertificateException with this message and code; acceptance
			// fails the test, and any other exception errors it.
			tm.checkServerTrusted(certs,"RSA");
			fail("accepted, expected "+msg);
		}
		catch(WMSSSLCertificateException ex)
		{
			assertEquals(msg,ex.getErrorMsg());
			assertEquals(code,ex.getErrorCode());
		}
	}

	// a trust manager whose cacerts is the JDK's own, which lacks the test CA
	private static TCPSSLTrustManager withJdkCacerts(String domain)
	{
		String testhome=System.getProperty("jre.home");
		// The property matters only while the manager is built, so it is put back in finally, even
		// if construction throws.
		System.setProperty("jre.home",System.getProperty("java.home"));
		try
		{
			return new TCPSSLTrustManager(domain);
		}
		finally
		{
			System.setProperty("jre.home",testhome);
		}
	}

	@Test
	public void acceptsDomainWildcardAndAltName() throws Exception
	{
		new TCPSSLTrustManager("localhost").checkServerTrusted(chain("localhost"),"RSA");
		new TCPSSLTrustManager("www.example.com").checkServerTrusted(chain("wildcard"),"RSA");
		new TCPSSLTrustManager("alt.example.com").checkServerTrusted(chain("localhost"),"RSA");
	}

	@Test
	public void rejectsEachFaultWithItsOwnCode() throws Exception
	{
		TCPSSLTrustManager tm=new TCPSSLTrustManager("localhost");
		// Expired gives 1, a foreign host 3, a pair whose subject and issuer do not link 4, a pair
		// failing the signature check 5, and a root absent from the JDK trust store 6.
		assertRejected(tm,chain("expired"),1,"Certificate Expired");
		assertRejected(new TCPSSLTrustManager("other.example.org"),chain("localhost"),3,"Subject DN Mismatch");
		assertRejected(tm,new X509Certificate[] {chain("localhost")[0],chain("wildcard")[0]},4,"subject/issuer verification failed of");
		assertRejected(tm,new X509Certificate[] {chain("localhost")[0],chain("rogue")[0]},5,"signature verification failed");
		assertRejected(withJdkCacerts("localhost"),chain("localhost"),6,"certificate chain not trusted");
	}

	@Test
	public void acceptsExternalDomains() throws Exception
	{
		TCPSSLTrustManager tm=new TCPSSLTrustManager("default");
		assertRejected(tm,chain("wildcard"),3,"Subject DN Mismatch");
		tm.setExternalDomains(new ArrayList<String>(Arrays.asList("www.example.com")));
		tm.checkServerTrusted(chain("wildcard"),"RSA");
		tm=new TCPSSLTrustManager("other.example.org");
		tm.setExternalDomains(new ArrayList<String>(Arrays.asList("localhost")));
		tm.checkServerTrusted(chain("localhost"),"RSA");
	}

	@Test
	public void ignoreFlagsSkipWhatTheyName() throws Exception
	{
		TCPSSLTrustManager tm=new TCPSSLTrustManager("other.example.org");
		// ignoreCertificateValidation lets an expired chain for another host through;
		// ignoreChainVerification skips the issuer, signature and trust-store checks but still
		// rejects expiry with code 1.
		tm.ignoreCertificateValidation();
		tm.checkServerTrusted(chain("expired"),"RSA");
		tm=withJdkCacerts("localhost");
		tm.ignoreChainVerification();
		tm.checkServerTrusted(new X509Certificate[] {chain("localhost")[0],chain("rogue")[0]},"RSA");
		assertRejected(tm,chain("expired"),1,"Certificate Expired");
	}

	@Test
	public void managerCachesContextUnlessIgnoring() throws Exception
	{
		TCPSSLManager.initializeClientManager(new ArrayList<String>(Arrays.asList("cached.example.com")));
		// The plain lookup and the false, false overload share the cached context; either ignore
		// flag yields a separate one that leaves the cache untouched.
		SSLContext cntx=TCPSSLManager.getSSLClientContext("cached.example.com");
		assertSame(cntx,TCPSSLManager.getSSLClientContext("cached.example.com",false,false));
		SSLContext ignoring=TCPSSLManager.getSSLClientContext("cached.example.com",true,false);
		assertNotSame(cntx,ignoring);
		assertNotSame(ignoring,TCPSSLManager.getSSLClientContext("cached.example.com",false,true));
		assertSame(cntx,TCPSSLManager.getSSLClientContext("cached.example.com"));
	}
}

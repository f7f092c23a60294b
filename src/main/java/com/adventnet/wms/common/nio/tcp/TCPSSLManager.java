/*
 * Caches one TLS client SSLContext per domain name, each one checking servers through a
 * TCPSSLTrustManager bound to that domain. initializeClientManager fills the cache for the listed
 * domains plus a "default" entry, and getSSLClientContext looks up existing contexts or builds new
 * ones for PacketAssembler.
 */
package com.adventnet.wms.common.nio.tcp;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class TCPSSLManager
{
	private static Hashtable<String,SSLContext> sslClientCntxMap=new Hashtable<String,SSLContext>();
	/**
	 * Entries for a repeated domain are replaced. A failure partway leaves the earlier domains
	 * cached and no "default" entry.
	 */
	public static void initializeClientManager(ArrayList domains) throws Exception
	{
		Iterator itr=domains.iterator();
		while(itr.hasNext())
		{
			String domain=(String)itr.next();
			SSLContext sslClientCntx = SSLContext.getInstance("TLS");
			sslClientCntx.init(null, new TrustManager[] { new TCPSSLTrustManager(domain) }, null);
			sslClientCntxMap.put(domain,sslClientCntx);
		}
		String domain="default";
		SSLContext sslClientCntx = SSLContext.getInstance("TLS");
		sslClientCntx.init(null, new TrustManager[] { new TCPSSLTrustManager(domain) }, null);
		sslClientCntxMap.put(domain,sslClientCntx);
	}
	public static SSLContext getSSLClientContext(String indomain)
	{
		return getSSLClientContext(indomain, false, false); 
	}
	/**
	 * Either ignore flag forces a fresh context whose trust manager skips those checks; that
	 * context is returned but never cached, so relaxed contexts never enter the shared map. A
	 * cache miss builds and stores a strict context. Any exception returns the "default" entry,
	 * which is null until initializeClientManager has run.
	 */
	public static SSLContext getSSLClientContext(String indomain , boolean ignorecertificatevalidation ,boolean ignorechainverification)
	{
		try
		{
			if(ignorecertificatevalidation || ignorechainverification || sslClientCntxMap.get(indomain)==null)
			{
				SSLContext sslClientCntx = SSLContext.getInstance("TLS");
				if(ignorecertificatevalidation || ignorechainverification)
				{
					TCPSSLTrustManager manager=  new TCPSSLTrustManager(indomain);
					if(ignorecertificatevalidation)
					{
						manager.ignoreCertificateValidation();
					}
					if(ignorechainverification)
					{
						manager.ignoreChainVerification();
					}
					sslClientCntx.init(null, new TrustManager[] { manager  }, null);
				}
				else
				{
					sslClientCntx.init(null, new TrustManager[] { new TCPSSLTrustManager(indomain) }, null);
					sslClientCntxMap.put(indomain,sslClientCntx);
				}
				return sslClientCntx;
			}
			return sslClientCntxMap.get(indomain);
		}
		catch(Exception ex)
		{
			return sslClientCntxMap.get("default");
		}
	}
}

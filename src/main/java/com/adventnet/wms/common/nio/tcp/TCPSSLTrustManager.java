/*
 * Checks a TLS server's certificate chain for one expected domain. It first checks validity dates.
 * It then matches the subject CN against the domain (including wildcard forms), then against the
 * subject alternative names, then against an external-domain list. Next it checks issuer linkage
 * and signatures along the chain. Finally the platform trust manager, seeded with the JRE cacerts
 * store, checks the chain. Failures surface as WMSSSLCertificateException, which PacketAssembler
 * finds in handshake cause chains and reports through onSSLExceptions. Two flags, set before the
 * handshake, relax these checks.
 */
package com.adventnet.wms.common.nio.tcp;

import com.adventnet.wms.common.exception.WMSSSLCertificateException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TCPSSLTrustManager implements X509TrustManager
{
	private KeyStore trustStore;
	private String domain;
	private boolean ignorecertificatevalidation;
	private boolean ignorechainverification;
	private ArrayList extdomains=new ArrayList();
	/**
	 * Loads the JKS cacerts store under the jre.home system property. If loading fails, the trace
	 * is printed and trustStore stays unloaded, or null if getInstance failed, and
	 * getAnchorTrustManager then falls back.
	 */
	public TCPSSLTrustManager(String domain)
	{
		this.domain=domain;
		InputStream in=null;
		try
		{
			trustStore= KeyStore.getInstance("JKS");
			String jrehome = System.getProperty("jre.home");
			String password="changeit";
			String path=jrehome+File.separator+"lib"+File.separator+"security"+File.separator+"cacerts";
			in = new FileInputStream(path);
			trustStore.load(in, password.toCharArray());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(in!=null)
			{
				try
				{
					in.close();
				}
				catch(IOException ioe)
				{
					ioe.printStackTrace();
				}
			}
		}
	}
	public void ignoreCertificateValidation()
	{
		ignorecertificatevalidation=true;
	}
	public void ignoreChainVerification()
	{
		ignorechainverification=true;
	}
	public X509Certificate[] getAcceptedIssuers()
	{
		return new X509Certificate[] { };
	}
	/**
	 * Replaces the list. For the "default" domain, this list is the only source of accepted names.
	 */
	public void setExternalDomains(ArrayList extdomains)
	{
		this.extdomains=extdomains;
	}
	/**
	 * size() throws KeyStoreException on a store that was never loaded. In that case, or when
	 * trustStore is null, init(null) makes the factory use the platform's default trust store.
	 */
	private X509TrustManager getAnchorTrustManager() throws GeneralSecurityException
	{
		KeyStore anchors=null;
		if(trustStore != null)
		{
			try
			{
				trustStore.size();
				anchors=trustStore;
			}
			catch(KeyStoreException kse)
			{
				anchors=null;
			}
		}
		TrustManagerFactory tmf=TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(anchors);
		for(TrustManager tm : tmf.getTrustManagers())
		{
			if(tm instanceof X509TrustManager)
			{
				return (X509TrustManager)tm;
			}
		}
		throw new GeneralSecurityException("No X509TrustManager available");
	}
	/**
	 * Client chains are accepted without any check.
	 */
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws WMSSSLCertificateException
	{
		return;
	}
	public void checkServerTrusted(X509Certificate[] x509Certs, String authType) throws WMSSSLCertificateException
	{
		try
		{
			// This flag skips every check below, including the chain verification.
			if(ignorecertificatevalidation)
			{
				return;
			}
			int certLen=x509Certs.length;
			Date d=new Date();
			// A failure for any certificate is reported as "Certificate Expired", even when the
			// certificate is not yet valid.
			for (int i = 0; i < certLen; i++)
			{
				try
				{
					x509Certs[i].checkValidity(d);
				}
				catch(Exception e)
				{
					throw new WMSSSLCertificateException("Certificate Expired",e);
				}
			}
			String dname=x509Certs[0].getSubjectDN().getName();
			String name=null;
			// Takes the CN up to the next comma, trying "CN=" then "cn=". Example:
			// "CN=*.example.com, O=Org" gives "*.example.com". Only a CN without a following comma
			// is trimmed.
			int idx=dname.indexOf("CN=");
			if(idx == -1)
			{
				idx=dname.indexOf("cn=");
			}
			if(idx !=-1)
			{
				String dtemp = dname.substring(idx+3);
				if(dtemp.indexOf(",") != -1)
				{
					name=dtemp.substring(0,dtemp.indexOf(","));
				}
				else
				{
					name=dtemp.trim();
				}
			}
			else
			{
				throw new WMSSSLCertificateException("Subject DN not present");
			}
			if(domain.equals("default"))
			{
				boolean valid=false;
				if(extdomains.contains(name))
				{
					valid=true;
				}
				else
				{
					Iterator itr=extdomains.iterator();
					while(itr.hasNext())
					{
						String indomain=(String)itr.next();
						// A name matches an entry when it is equal to it, when dropping "*." makes
						// it equal, or when a "*." name equals the entry minus its first label.
						// Example: "*.example.com" matches both "example.com" and
						// "mail.example.com", but not "a.b.example.com".
						if(name.equals(indomain) || name.replace("*.","").equals(indomain))
						{
							valid=true;
						}
						if(name.startsWith("*."))
						{
							if(indomain.substring(indomain.indexOf(".")+1).equals(name.replace("*.","")))
							{
								valid=true;
							}
						}
					}
				}
				if(!valid)
				{
					throw new WMSSSLCertificateException("Subject DN Mismatch");
				}
			}
			else
			{
				boolean valid=false;
				if(name.equals(domain) || name.replace("*.","").equals(domain))
				{
					valid=true;
				}
				if(name.startsWith("*."))
				{
					if(domain.substring(domain.indexOf(".")+1).equals(name.replace("*.","")))
					{
						valid=true;
					}
				}
				// Tried only when the CN fails; each SAN value is tested by the same rule.
				// Non-String values throw inside the inner try and are skipped, and a null SAN
				// collection ends the search through the outer catch.
				if(!valid)
				{
					try
					{
						Iterator itr=x509Certs[0].getSubjectAlternativeNames().iterator();
						while(itr.hasNext() && !valid)
						{
							List alt=(List)itr.next();
							try
							{
								String altname=(String)alt.get(1);
								if(altname.equals(domain) || altname.replace("*.","").equals(domain))
								{
									valid=true;
								}
								if(altname.startsWith("*."))
								{
									if(domain.substring(domain.indexOf(".")+1).equals(altname.replace("*.","")))
									{
										valid=true;
									}
								}
							}
							catch(Exception ex)
							{
								//ignore ex
							}
						}
					}
					catch(Exception altex)
					{
						//ignore
					}
				}
				// Last resort: the CN is matched against extdomains, as in the "default" case.
				if(!valid)
				{
					if(extdomains.contains(name))
					{
						valid=true;
					}
					else
					{
						Iterator itr=extdomains.iterator();
						while(itr.hasNext())
						{
							String indomain=(String)itr.next();
							if(name.equals(indomain) || name.replace("*.","").equals(indomain))
							{
								valid=true;
							}
							if(name.startsWith("*."))
							{
								if(indomain.substring(indomain.indexOf(".")+1).equals(name.replace("*.","")))
								{
									valid=true;
								}
							}
						}
					}
				}
				if(!valid)
				{
					throw new WMSSSLCertificateException("Subject DN Mismatch");
				}
			}
			if(!ignorechainverification)
			{
				Principal authprincipal=null;
				// Walks from the last certificate toward the leaf. Each certificate's issuer DN
				// must equal the next certificate's subject, and its signature must verify with
				// that certificate's key. Example for [leaf, intermediate, root]: the intermediate
				// is checked against the root, then the leaf against the intermediate; the root's
				// own signature is not checked here.
				for(int i=x509Certs.length - 1;i>=0;i--)
				{
					X509Certificate cert=x509Certs[i];
					Principal issuer=cert.getIssuerDN();
					Principal subject=cert.getSubjectDN();
					if(authprincipal != null)
					{
						if(!issuer.equals(authprincipal))
						{
							throw new WMSSSLCertificateException("subject/issuer verification failed of");
						}
						else
						{
							try
							{
								x509Certs[i].verify(x509Certs[i+1].getPublicKey());
							}
							catch(GeneralSecurityException gse)
							{
								throw new WMSSSLCertificateException("signature verification failed",gse);
							}
						}
					}
					authprincipal=subject;
				}
				try
				{
					// Decides whether the chain ends at a trusted anchor.
					getAnchorTrustManager().checkServerTrusted(x509Certs, authType);
				}
				catch(CertificateException ce)
				{
					throw new WMSSSLCertificateException("certificate chain not trusted",ce);
				}
			}
		}
		catch(WMSSSLCertificateException cxe)
		{
			throw cxe;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			throw new WMSSSLCertificateException("Unknown issue");
		}
	}
}

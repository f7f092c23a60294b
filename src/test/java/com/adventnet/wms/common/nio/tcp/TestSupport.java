/*
 * The static block loads the test keystore and starts one daemon NioSelector that all tests share.
 * serve hands each accepted loopback socket to a handler on a daemon thread, and sslServer builds
 * an SSL echo on top of it. Assembler turns every callback into a string event that tests take in
 * order with next.
 */
package com.adventnet.wms.common.nio.tcp;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

// Test helpers: the keystore of test certificates, loopback servers, and an assembler that records its callbacks.
class TestSupport
{
	static final char[] password="changeit".toCharArray();
	static KeyStore certs;
	static NioSelector selector;
	static
	{
		try
		{
			certs=KeyStore.getInstance("PKCS12");
			certs.load(new FileInputStream("src/test/resources/certs.p12"),password);
			selector=new NioSelector();
			// A daemon, since the selector loop never returns and must not keep the test JVM
			// alive.
			selector.setDaemon(true);
			selector.start();
		}
		catch(Exception ex)
		{
			// A load failure surfaces as an initializer error on the first use of the class.
			throw new ExceptionInInitializerError(ex);
		}
	}

	interface Handler
	{
		void handle(Socket s) throws Exception;
	}

	static X509Certificate[] chain(String alias) throws Exception
	{
		Certificate[] chain=certs.getCertificateChain(alias);
		// Copies the keystore chain into the X509Certificate array that checkServerTrusted takes.
		return Arrays.copyOf(chain,chain.length,X509Certificate[].class);
	}

	// accepts connections on loopback one after another and hands each to the handler
	static int serve(final ServerSocket ss,final Handler handler)
	{
		Thread t=new Thread()
		{
			public void run()
			{
				while(true)
				{
					// Each socket closes when its handler returns or throws, which ends the
					// client's connection.
					try(Socket s=ss.accept())
					{
						handler.handle(s);
					}
					catch(Exception ex)
					{
						// Handler failures are ignored; the thread ends only once the server
						// socket is closed.
						if(ss.isClosed())
						{
							return;
						}
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
		return ss.getLocalPort();
	}

	static void echo(Socket s) throws Exception
	{
		byte[] b=new byte[8192];
		int n;
		while((n=s.getInputStream().read(b)) > 0)
		{
			s.getOutputStream().write(b,0,n);
		}
	}

	static SSLContext serverContext(String alias) throws Exception
	{
		KeyStore one=KeyStore.getInstance("PKCS12");
		one.load(null,null);
		// A keystore holding only this alias, so the server can present just that certificate.
		one.setKeyEntry(alias,certs.getKey(alias,password),password,certs.getCertificateChain(alias));
		KeyManagerFactory kmf=KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(one,password);
		SSLContext cntx=SSLContext.getInstance("TLS");
		// Null trust managers and a null random source mean the JSSE defaults apply.
		cntx.init(kmf.getKeyManagers(),null,null);
		return cntx;
	}

	// an SSL echo server with the certificate of alias; the protocol of each session goes to protocols
	static int sslServer(String alias,final BlockingQueue<String> protocols) throws Exception
	{
		return serve(serverContext(alias).getServerSocketFactory().createServerSocket(0,5,InetAddress.getLoopbackAddress()),new Handler()
		{
			public void handle(Socket s) throws Exception
			{
				((SSLSocket)s).startHandshake();
				// The handshake is forced first so the session's protocol is known before echoing.
				protocols.add(((SSLSocket)s).getSession().getProtocol());
				echo(s);
			}
		});
	}

	static class Assembler extends PacketAssembler
	{
		/**
		 * Callbacks run on the selector thread while tests read on their own thread, so the queue
		 * hands events across.
		 */
		BlockingQueue<String> events=new LinkedBlockingQueue<String>();
		String reply;
		Assembler(int type)
		{
			setConnectionType(type);
		}
		String next() throws InterruptedException
		{
			// Returns null after ten seconds, so a missing event fails the assertion instead of
			// hanging.
			return events.poll(10,TimeUnit.SECONDS);
		}
		void send(String line) throws Exception
		{
			writeData(ByteBuffer.wrap(line.getBytes()));
			setWriteModeForKey();
		}
		public void onConnect()
		{
			events.add("connect");
		}
		public void onDisconnect(int reason)
		{
			events.add("disconnect:"+reason);
		}
		public void onHandshake()
		{
			events.add("handshake");
		}
		public void onData(byte[] data)
		{
			events.add("data:"+new String(data));
			try
			{
				// Sent once from inside onData, on the selector thread, and then cleared.
				if(reply != null)
				{
					send(reply);
					reply=null;
				}
			}
			catch(Exception ex)
			{
				events.add("reply failed: "+ex);
			}
		}
		public void onClose()
		{
			events.add("close");
		}
		public void onSSLExceptions(int code,String msg)
		{
			events.add("ssl:"+code+":"+msg);
		}
	}
}

/*
 * Runs SSL connections through the shared selector against loopback servers. The cases are an echo
 * after an immediate handshake, a plain connection upgraded after an OK reply, protocol selection,
 * a certificate for another name, and a handshake read given only three bytes.
 */
package com.adventnet.wms.common.nio.tcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocket;

import org.junit.Test;

public class TCPSSLWrapperTest
{
	/**
	 * Every SSL server started here adds each session's negotiated protocol.
	 */
	private BlockingQueue<String> protocols=new LinkedBlockingQueue<String>();

	private TestSupport.Assembler handshake(TestSupport.Assembler pa,int port) throws Exception
	{
		TestSupport.selector.connect(pa,"localhost",port);
		assertEquals("connect",pa.next());
		assertEquals("handshake",pa.next());
		return pa;
	}

	@Test
	public void sslEchoWithContextOfTheHost() throws Exception
	{
		TestSupport.Assembler pa=new TestSupport.Assembler(2);
		pa.setWriteBufferSize(8192,20000);
		handshake(pa,TestSupport.sslServer("localhost",protocols));
		pa.send("hello");
		assertEquals("data:hello",pa.next());
		try
		{
			// With outBB capped at 20000, encrypting 40000 bytes at once must outgrow it and
			// throw.
			pa.writeData(ByteBuffer.allocate(40000));
			fail("no IOException past the maximum");
		}
		catch(IOException ex)
		{
			// expected
		}
	}

	@Test
	public void startTLSOnPlainConnection() throws Exception
	{
		int port=TestSupport.serve(new ServerSocket(0,5,InetAddress.getLoopbackAddress()),new TestSupport.Handler()
		{
			public void handle(Socket s) throws Exception
			{
				new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
				s.getOutputStream().write("OK\n".getBytes());
				// After the plain OK the server layers SSL over the same socket in server mode and
				// echoes.
				SSLSocket ssl=(SSLSocket)TestSupport.serverContext("localhost").getSocketFactory().createSocket(s,null,true);
				ssl.setUseClientMode(false);
				TestSupport.echo(ssl);
			}
		});
		// Type 1 stays plain until switchTLS; the handshake event follows that call, and only then
		// is hello sent.
		TestSupport.Assembler pa=new TestSupport.Assembler(1);
		TestSupport.selector.connect(pa,"localhost",port);
		assertEquals("connect",pa.next());
		pa.send("STARTTLS\n");
		assertEquals("data:OK\n",pa.next());
		pa.switchTLS();
		assertEquals("handshake",pa.next());
		pa.send("hello");
		assertEquals("data:hello",pa.next());
	}

	@Test
	public void versionListsChooseTheProtocol() throws Exception
	{
		TestSupport.Assembler pa=new TestSupport.Assembler(2);
		pa.setSSLVersions("TLSv1.2, TLSv1.3");
		pa.setIgnoredSSLVersions("TLSv1.3");
		handshake(pa,TestSupport.sslServer("localhost",protocols));
		// TLSv1.3 is listed but ignored, so the server must see TLSv1.2.
		assertEquals("TLSv1.2",protocols.poll(10,TimeUnit.SECONDS));
	}

	@Test
	public void certificateForAnotherName() throws Exception
	{
		int port=TestSupport.sslServer("wildcard",protocols);
		TestSupport.Assembler pa=new TestSupport.Assembler(2);
		TestSupport.selector.connect(pa,"localhost",port);
		assertEquals("connect",pa.next());
		// The wildcard certificate does not fit localhost, so code 3 arrives before the drop with
		// CONNECTION_LOST and the close.
		assertEquals("ssl:3:Subject DN Mismatch",pa.next());
		assertEquals("disconnect:"+NioSelector.CONNECTION_LOST,pa.next());
		assertEquals("close",pa.next());
		pa=new TestSupport.Assembler(2);
		// A fresh assembler that ignores certificate validation completes the handshake with the
		// same server.
		pa.ignoreCertificateValidation();
		handshake(pa,port);
		pa.send("hello");
		assertEquals("data:hello",pa.next());
	}

	@Test
	public void readWhileHandshakeWaitsForMoreData() throws Exception
	{
		int port=TestSupport.serve(new ServerSocket(0,5,InetAddress.getLoopbackAddress()),new TestSupport.Handler()
		{
			public void handle(Socket s) throws Exception
			{
				// Three bytes and then silence, draining input until the client closes.
				s.getOutputStream().write(new byte[]{22,3,3});
				while(s.getInputStream().read() >= 0)
				{
				}
			}
		});
		// The channel is wired up by hand to a private selector, so readData runs on the test
		// thread, outside NioSelector.
		SocketChannel sc=SocketChannel.open(new InetSocketAddress("localhost",port));
		sc.configureBlocking(false);
		Selector sel=Selector.open();
		TestSupport.Assembler pa=new TestSupport.Assembler(2);
		pa.setSocketChannel(sc);
		SelectionKey key=sc.register(sel,SelectionKey.OP_READ,pa);
		pa.setSelectionKey(key);
		sel.select(10000);
		pa.readData(key);
		// One read during the handshake must leave it unfinished without throwing.
		assertFalse(pa.isHSDone());
		sc.close();
	}
}

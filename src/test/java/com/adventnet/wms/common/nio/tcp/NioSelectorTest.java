/*
 * Drives plain connections through the shared selector against loopback servers and checks the
 * order of the callback events each assembler records.
 */
package com.adventnet.wms.common.nio.tcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;

import org.junit.Test;

public class NioSelectorTest
{
	@Test
	public void plainWritesFromAnyThreadThenServerClose() throws Exception
	{
		int port=TestSupport.serve(new ServerSocket(0,5,InetAddress.getLoopbackAddress()),new TestSupport.Handler()
		{
			public void handle(Socket s) throws Exception
			{
				// Echoes five bytes, then three, then returns, which closes the socket and ends
				// the client's connection.
				DataInputStream in=new DataInputStream(s.getInputStream());
				byte[] b=new byte[5];
				in.readFully(b);
				s.getOutputStream().write(b);
				in.readFully(b,0,3);
				s.getOutputStream().write(b,0,3);
			}
		});
		TestSupport.Assembler pa=new TestSupport.Assembler(0);
		pa.setWriteBufferSize(8192,16384);
		TestSupport.selector.connect(pa,"localhost",port);
		assertEquals("connect",pa.next());
		try
		{
			pa.writeData(ByteBuffer.allocate(20000));
			fail("no IOException past the maximum");
		}
		catch(IOException ex)
		{
			// A single 20000-byte write is refused whole, and the message names both the size and
			// the 16384 limit.
			assertEquals("Exceeded max allowed size 20000 Allowed 16384",ex.getMessage());
		}
		// onData sends this once from the selector thread, so " ok" comes back after the test
		// thread's hello.
		pa.reply=" ok";
		pa.send("hello");
		assertEquals("data:hello",pa.next());
		assertEquals("data: ok",pa.next());
		assertEquals("disconnect:"+NioSelector.CONNECTION_LOST,pa.next());
		assertEquals("close",pa.next());
	}

	@Test
	public void connectToClosedPortFails() throws Exception
	{
		ServerSocket ss=new ServerSocket(0,5,InetAddress.getLoopbackAddress());
		ss.close();
		TestSupport.Assembler pa=new TestSupport.Assembler(0);
		TestSupport.selector.connect(pa,"localhost",ss.getLocalPort());
		// A closed listener refuses the connect, which is reported as CONNECT_FAILED before close.
		assertEquals("disconnect:"+NioSelector.CONNECT_FAILED,pa.next());
		assertEquals("close",pa.next());
	}
}

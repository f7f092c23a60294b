/*
 * Wraps a connected non-blocking client channel in an SSLEngine: plaintext is encrypted into outBB
 * and sent by flush, and received bytes gather in inBB and decrypt into dataBB. doHandshake
 * advances the handshake as far as the channel allows and sets the key's interest for the next
 * wait; read, writeData and handleWrite carry data afterwards. outBB exists only after
 * setWriteBufferSize, so that call must come before any handshake, write or close.
 */
package com.adventnet.wms.common.nio.tcp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;

public class TCPSSLWrapper
{
	private SocketChannel sc;
	private SSLEngine engine;
	private ByteBuffer inBB;
	private ByteBuffer outBB;
	private ByteBuffer dataBB;
	private int maxwritebuffersize;
	/**
	 * The readiness last asked for; writeData only records it, while doHandshake and handleWrite
	 * also set it on the key.
	 */
	private int interestops=SelectionKey.OP_READ;
	private boolean hsdone=false;
	public TCPSSLWrapper(SocketChannel sc, SSLContext cntx, ArrayList<String> sslversions, ArrayList<String> ciphersuites, ArrayList<String> ignoredsslversions, ArrayList<String> ignoredciphersuites) throws IOException
	{
		this.sc=sc;
		InetSocketAddress peer=(InetSocketAddress)sc.getRemoteAddress();
		engine=cntx.createSSLEngine(peer.getHostString(),peer.getPort());
		engine.setUseClientMode(true);
		engine.setEnabledProtocols(getEnabled(sslversions,engine.getEnabledProtocols(),ignoredsslversions));
		engine.setEnabledCipherSuites(getEnabled(ciphersuites,engine.getEnabledCipherSuites(),ignoredciphersuites));
		inBB=ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
		dataBB=ByteBuffer.allocate(engine.getSession().getApplicationBufferSize());
		engine.beginHandshake();
	}
	private String[] getEnabled(ArrayList<String> wanted,String[] own,ArrayList<String> ignored)
	{
		// An empty wanted list means the engine's defaults; ignored names then drop out, so
		// TLSv1.2, TLSv1.3 minus TLSv1.3 leaves TLSv1.2.
		ArrayList<String> enabled=new ArrayList<String>(wanted.isEmpty() ? Arrays.asList(own) : wanted);
		enabled.removeAll(ignored);
		return enabled.toArray(new String[enabled.size()]);
	}
	public void setWriteBufferSize(int size,int maxsize)
	{
		outBB=ByteBuffer.allocate(size);
		maxwritebuffersize=maxsize;
	}
	private ByteBuffer grow(ByteBuffer bb,int size)
	{
		// A buffer at position 100 grown by 50 gets capacity 150, with its 100 bytes copied in.
		ByteBuffer nbb=ByteBuffer.allocate(bb.position()+size);
		bb.flip();
		nbb.put(bb);
		return nbb;
	}
	private SSLEngineResult.Status wrap(ByteBuffer[] buffers) throws IOException
	{
		SSLEngineResult res=engine.wrap(buffers,outBB);
		// Overflow grows outBB by one packet size but still returns BUFFER_OVERFLOW, so callers
		// wrap again; growth that would pass maxwritebuffersize throws instead.
		if(res.getStatus()==SSLEngineResult.Status.BUFFER_OVERFLOW)
		{
			int packetsize=engine.getSession().getPacketBufferSize();
			if(outBB.position()+packetsize > maxwritebuffersize)
			{
				throw new IOException("Exceeded max allowed size " + (outBB.position()+packetsize) +" Allowed " + maxwritebuffersize);
			}
			outBB=grow(outBB,packetsize);
		}
		return res.getStatus();
	}
	private SSLEngineResult unwrap() throws IOException
	{
		inBB.flip();
		SSLEngineResult res=engine.unwrap(inBB,dataBB);
		// compact keeps inBB in fill mode, with any partial record moved to the front for the next
		// read.
		inBB.compact();
		if(res.getStatus()==SSLEngineResult.Status.BUFFER_OVERFLOW)
		{
			dataBB=grow(dataBB,engine.getSession().getApplicationBufferSize());
		}
		runDelegatedTasks();
		return res;
	}
	private void runDelegatedTasks()
	{
		Runnable task;
		while((task=engine.getDelegatedTask()) != null)
		{
			task.run();
		}
	}
	private void flush() throws IOException
	{
		outBB.flip();
		sc.write(outBB);
		outBB.compact();
	}
	public boolean doHandshake(SelectionKey key) throws IOException
	{
		if(hsdone)
		{
			return true;
		}
		while(true)
		{
			// Unsent output comes first: if any remains after the flush, the handshake waits for
			// write readiness.
			flush();
			SSLEngineResult.HandshakeStatus hs=engine.getHandshakeStatus();
			if(outBB.position() > 0)
			{
				interestops=SelectionKey.OP_WRITE;
				break;
			}
			if(hs==SSLEngineResult.HandshakeStatus.NEED_WRAP)
			{
				wrap(new ByteBuffer[0]);
			}
			else if(hs==SSLEngineResult.HandshakeStatus.NEED_UNWRAP)
			{
				// Underflow needs more bytes: end of stream fails the handshake, no bytes yet
				// means waiting for read readiness, and bytes read go round the loop to be
				// unwrapped.
				if(unwrap().getStatus()==SSLEngineResult.Status.BUFFER_UNDERFLOW)
				{
					int count=sc.read(inBB);
					if(count < 0)
					{
						throw new SSLException("Connection closed during handshake");
					}
					if(count==0)
					{
						interestops=SelectionKey.OP_READ;
						break;
					}
				}
			}
			else if(hs==SSLEngineResult.HandshakeStatus.NEED_TASK)
			{
				runDelegatedTasks();
			}
			else
			{
				hsdone=true;
				interestops=SelectionKey.OP_READ;
				break;
			}
		}
		key.interestOps(interestops);
		return hsdone;
	}
	public int read() throws IOException
	{
		int count=sc.read(inBB);
		SSLEngineResult res;
		// Unwraps while input remains and the last step either consumed bytes or grew dataBB; an
		// underflow stops it and leaves the partial record in inBB.
		do
		{
			res=unwrap();
		}
		while(inBB.position() > 0 && (res.bytesConsumed() > 0 || res.getStatus()==SSLEngineResult.Status.BUFFER_OVERFLOW));
		// dataBB is not cleared here, so the count covers all plaintext still held; -1 comes only
		// when none is held and the stream or session has ended.
		if(dataBB.position()==0 && (count < 0 || engine.isInboundDone()))
		{
			return -1;
		}
		return dataBB.position();
	}
	public ByteBuffer getDataBuffer()
	{
		return dataBB;
	}
	public void writeData(ByteBuffer[] buffers) throws IOException
	{
		// Encrypts everything into outBB without touching the channel; the caller must request
		// write readiness itself.
		for(int i=0;i<buffers.length;i++)
		{
			while(buffers[i].hasRemaining())
			{
				if(wrap(buffers)==SSLEngineResult.Status.CLOSED)
				{
					throw new SSLException("SSLEngine closed");
				}
			}
		}
		interestops=SelectionKey.OP_WRITE;
	}
	public void handleWrite(SelectionKey key) throws IOException
	{
		flush();
		interestops=outBB.position() > 0 ? SelectionKey.OP_WRITE : SelectionKey.OP_READ;
		key.interestOps(interestops);
	}
	public int getInterestOps()
	{
		return interestops;
	}
	public void close() throws IOException
	{
		engine.closeOutbound();
		if(sc.isOpen())
		{
			wrap(new ByteBuffer[0]);
			flush();
		}
	}
}

/*
 * Wraps one non-blocking SocketChannel for a selector loop and moves bytes between it and the
 * subclass callbacks, either directly or through a TCPSSLWrapper. The configuration setters
 * (connection type, SSL context, protocol and cipher lists, trust flags) must run before
 * setSocketChannel, which builds the wrapper only for type 2. A type-1 connection starts plain and
 * gets its wrapper later in switchTLS. readData, writeData and handleWrite all lock niolock and
 * choose the plain or wrapped path from the connection type and the handshake flags. Plain writes
 * queue in writeBB and set OP_WRITE, and handleWrite later drains writeBB and returns the key to
 * OP_READ once it is empty.
 */
package com.adventnet.wms.common.nio.tcp;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.common.exception.WMSException;
import com.adventnet.wms.common.exception.WMSSSLCertificateException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;

public abstract class PacketAssembler
{
	private static Logger logger=Logger.getLogger(PacketAssembler.class.getName());
	private SocketChannel sc;
	private TCPSSLWrapper ssl;
	private SSLContext sslCntx;
	/**
	 * 0 is plain, 1 is TLS begun later through switchTLS, and 2 is SSL from the start, as tested
	 * by isPlain, isTLS and isSSL.
	 */
	private int connectionType;
	private boolean hsdone=false;
	/**
	 * Counts zero-byte reads in a row; readData throws once this passes maxZeroReadCount, so the
	 * 101st zero read in a row fails.
	 */
	private int zeroReadCount=0;
	private int maxZeroReadCount=100;
	private SelectionKey key=null;
	private int connectretrycount=0;
	private int connectretryMaxCount=10;
	private NioSelector selector=null;
	private Object niolock = new Object();
	private boolean hsstarted = false;
	/**
	 * Growth size and cap for writeBB on the plain path, also passed to each new TCPSSLWrapper;
	 * setWriteBufferSize changes them but does not resize the writeBB already allocated.
	 */
	private int writebuffersize=8192;
	private int maxwritebuffersize=40960;
	private boolean highpriority=false;
	/**
	 * Plain-path outbound bytes kept in write mode, so position equals the bytes queued; writeData
	 * swaps in larger buffers as needed.
	 */
	private ByteBuffer writeBB=ByteBuffer.allocate(writebuffersize);
	/**
	 * Each setter below appends to these lists and never clears them, so repeated calls accumulate
	 * entries.
	 */
	private ArrayList<String> sslversions = new ArrayList<String>();
	private ArrayList<String> ciphersuites = new ArrayList<String>();
	private ArrayList<String> ignoredsslversions = new ArrayList<String>();
	private ArrayList<String> ignoredciphersuites = new ArrayList<String>();
	private boolean ignorecertificatevalidation=false;
	private boolean ignorechainverification=false;
	public void setSSLVersions(String versions)
	{
		if(versions != null)
		{
			sslversions.addAll(CommonUtil.getList(versions));
		}
	}
	public void setCipherSuites(String suites)
	{
		if(suites != null)
		{
			ciphersuites.addAll(CommonUtil.getList(suites));
		}
	}
	public void setIgnoredSSLVersions(String versions)
	{
		if(versions != null)
		{
			ignoredsslversions.addAll(CommonUtil.getList(versions));
		}
	}
	public void setIgnoredCipherSuites(String suites)
	{
		if(suites != null)
		{
			ignoredciphersuites.addAll(CommonUtil.getList(suites));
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
	public void setConnectionType(int connectionType)
	{
		this.connectionType=connectionType;
	}
	public void setSelector(NioSelector selector)
	{
		this.selector=selector;
	}
	public void setSSLContext(SSLContext sslCntx)
	{
		this.sslCntx=sslCntx;
	}
	/**
	 * The fallback asks TCPSSLManager for a context keyed by the peer's host string, so sc must
	 * already have a remote address; with either ignore flag set, that call returns a fresh
	 * context that is not cached.
	 */
	private SSLContext getSSLContext() throws IOException
	{
		if(sslCntx != null)
		{
			return sslCntx;
		}
		return TCPSSLManager.getSSLClientContext(((InetSocketAddress)sc.getRemoteAddress()).getHostString(),ignorecertificatevalidation,ignorechainverification);
	}
	public void setHighPriority()
	{
		highpriority=true;
	}
	public void setSocketChannel(SocketChannel sc)
	{
		this.sc=sc;
		try
		{
			// Any failure here, such as an unconnected channel, is swallowed and leaves ssl null.
			if(isSSL())
			{
				ssl=new TCPSSLWrapper(sc,getSSLContext(), sslversions, ciphersuites, ignoredsslversions, ignoredciphersuites);
				ssl.setWriteBufferSize(writebuffersize,maxwritebuffersize);
			}
		}
		catch(Exception ex)
		{
			//ignore
		}
	}
	/**
	 * Upgrades a connection by building a new wrapper on the same channel and running the first
	 * handshake step; it returns false on any exception. A WMSSSLCertificateException in an
	 * IOException's cause chain is reported and the connection closed; doHandshake has already
	 * reported it once before rethrowing, so onSSLExceptions runs twice for it.
	 */
	public boolean switchTLS()
	{
		try
		{
			ssl=new TCPSSLWrapper(sc,getSSLContext(), sslversions, ciphersuites, ignoredsslversions, ignoredciphersuites);
			ssl.setWriteBufferSize(writebuffersize,maxwritebuffersize);
			hsdone= doHandshake();
			return hsdone ;
		}
		catch(IOException e)
		{
			List<Throwable> throwables=getThrowableList(e);
			for (int traceCount=0;traceCount<throwables.size(); traceCount++)
			{
				try
				{
					Throwable t=throwables.get(traceCount);
					if(t instanceof WMSSSLCertificateException)
					{
						WMSSSLCertificateException excep = (WMSSSLCertificateException) t;
						onSSLExceptions(excep.getErrorCode(), excep.getErrorMsg());
						close();
					}
				}
				catch(Exception ex)
				{
					//ignore
				}
			}
		}
		catch(Exception ex)
		{
			//ignore
		}
		return false;
	}
	public boolean switchTLS(SSLContext sslCntx)
	{
		this.sslCntx=sslCntx;
		return switchTLS();
	}
	public void setSelectionKey(SelectionKey key)
	{
		this.key=key;
	}
	/**
	 * Requires setSelectionKey (or a prior handleWrite) to have stored the key.
	 */
	public void setInterestOps(int ops)
	{
		this.key.interestOps(ops);
	}
	public void setWriteModeForKey()
	{
		selector.setWriteModeForKey(sc);
	}
	public SocketChannel getSocketChannel()
	{
		return sc;
	}
	public Object getLockObject()
	{
		return niolock;
	}
	public boolean isSSL()
	{

		if(connectionType==2)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	public boolean isTLS()
	{
		if(connectionType==1)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	public boolean isPlain()
	{
		if(connectionType==0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	public void setHSDone()
	{
		hsdone=true;
	}
	public boolean isHSDone()
	{
		return hsdone;
	}
	public boolean isHSStarted()
	{
		return hsstarted;
	}
	/**
	 * A wrapper's own interest ops take precedence over the key's; -1 signals a failure such as a
	 * null or cancelled key.
	 */
	public int getInterestOps()
	{
		try
		{
			if(ssl != null)
			{
				return ssl.getInterestOps();
			}
			return key.interestOps();
		}
		catch(Exception ex)
		{
			return -1;
		}
	}
	public void setWriteBufferSize(int size,int maxsize)
	{
		this.writebuffersize=size;
		this.maxwritebuffersize=maxsize;
	}
	/**
	 * Collects the causes of e but not e itself, and stops at a null cause or a repeated one.
	 * Example: e caused by A, which is caused by B, gives [A, B].
	 */
	public List<Throwable> getThrowableList(Exception e)
	{
		List<Throwable> tList =new ArrayList<Throwable>();
		try
		{
			Throwable cause = e.getCause();        
			while (cause != null && !tList.contains(cause))
			{
				tList.add(cause);
				cause = cause.getCause();
			}
		}
		catch(Exception ex)
		{
			//ignore
		}
		return tList;
	}
	public boolean doHandshake() throws Exception
	{
		return doHandshake(key);
	}
	/**
	 * Type 0 returns true at once. Otherwise hsstarted is set before the lock is taken, so later
	 * reads and writes on a type-1 connection take the wrapper path. Certificate errors found in
	 * the cause chain are reported, then the original IOException is rethrown.
	 */
	public boolean doHandshake(SelectionKey key) throws Exception
	{
		if(connectionType==0)
		{
			return true;
		}
		hsstarted=true;
		synchronized(niolock)
		{
			try
			{
				hsdone=ssl.doHandshake(key);
				return hsdone;
			}
			catch(IOException e)
			{
				List<Throwable> throwables=getThrowableList(e);
				for (int i=0;i<throwables.size();i++)
				{
					try
					{
						Throwable t=throwables.get(i);
						if(t instanceof WMSSSLCertificateException)
						{
							WMSSSLCertificateException excep=(WMSSSLCertificateException)t;
							onSSLExceptions(excep.getErrorCode(),excep.getErrorMsg());
						}
					}
					catch(Exception ex)
					{
						//ignore
					}
				}
				throw e;
			}
		}
	}
	/**
	 * Handles one readable event. A wrapped connection first advances the handshake and reads only
	 * once the handshake is done; until then count stays 0 and counts toward the zero-read limit.
	 * Positive counts are copied into an exact-size array for onData, and -1 (end of stream)
	 * throws.
	 */
	public void readData(SelectionKey key) throws Exception
	{
		int count=0;
		synchronized(niolock)
		{
			java.nio.ByteBuffer byteBuffer=java.nio.ByteBuffer.allocate(8192);
			// Plain path: type 0, or type 1 before any handshake has begun.
			if (!isSSL() && !(isTLS() && (hsstarted || hsdone)))
			{
				count=((SocketChannel)key.channel()).read(byteBuffer);
				byteBuffer.flip();
			}
			else
			{
				if(ssl.doHandshake(key))
				{
					hsdone=true;
					count=ssl.read();
					if(count>0)
					{
						byteBuffer=ssl.getDataBuffer();
						byteBuffer.flip();
					}
				}
			}
			if(count>0)
			{
				zeroReadCount=0;
				byte[] arr =new byte[count];
				byteBuffer.get(arr,0,arr.length);
				onData(arr); 
				byteBuffer.clear();
			}
			else if(count<0)
			{
				throw new WMSException("Key Read Count < 0");
			}
			else if(count==0)
			{
				// Example: with maxZeroReadCount 100, the counter reaches 101 on the 101st
				// consecutive empty read and the exception is thrown.
				zeroReadCount++;
				if(zeroReadCount>maxZeroReadCount)
				{
					throw new WMSException("Key Read Count = 0 : Max Crossed");
				}
			}
			byteBuffer.clear();
			byteBuffer=null;
			// Replaces the whole interest set rather than adding to it.
			key.interestOps(SelectionKey.OP_READ);
		}
	}
	public void writeData(java.nio.ByteBuffer bb) throws Exception
	{
		writeData(new java.nio.ByteBuffer[]{bb});
	}
	/**
	 * Plain path: each buffer is appended to writeBB, growing writeBB as needed, and sizes are
	 * judged by src.capacity() rather than its remaining bytes. Every path uses this.key, which
	 * must already be set.
	 */
	public void writeData(java.nio.ByteBuffer[] buffers) throws Exception
	{
		synchronized(niolock)
		{
			try
			{
				if (!isSSL() && !(isTLS() && (hsstarted || hsdone)))
				{
					for(int i=0;i<buffers.length;i++)
					{
						java.nio.ByteBuffer src = buffers[i];
						// When nothing is queued and src fits the cap, writeBB becomes a buffer of
						// exactly src's capacity. Example: a 100-byte src gives a 100-byte
						// writeBB. A src above 40960 falls through to the branches below.
						if (writeBB.position()==0 && src.capacity()<=maxwritebuffersize)
						{
							java.nio.ByteBuffer bb= java.nio.ByteBuffer.allocate(src.capacity());
							writeBB.flip();
							bb.put(writeBB);
							writeBB=bb;
							writeBB.put(src);
							key.interestOps(SelectionKey.OP_WRITE);
							continue;
						}
						if(writeBB.capacity()-writeBB.position()> src.capacity())
						{
							writeBB.put(src);
						}
						else if( (src.capacity()+writeBB.position()) < writebuffersize)
						{
							java.nio.ByteBuffer bb=java.nio.ByteBuffer.allocate(writebuffersize);
							writeBB.flip();
							bb.put(writeBB);
							writeBB=bb;
							writeBB.put(src);
						}
						else if( (src.capacity()+writeBB.position()) > (writeBB.capacity()*2) )
						{
							if ( (src.capacity()+writeBB.position()) >= maxwritebuffersize)
								throw new IOException("Exceeded max allowed size " + (src.capacity()+writeBB.position()) +" Allowed " + maxwritebuffersize );
							java.nio.ByteBuffer bb=java.nio.ByteBuffer.allocate(src.capacity()+writeBB.position());
							writeBB.flip();
							bb.put(writeBB);
							writeBB=bb;
							writeBB.put(src);
						}
						else
						{
							// Example: 8000 bytes queued in 8192 plus a 1000-byte src gives 9000,
							// which is not above 16384, so the capacity doubles to 16384; the
							// maxwritebuffersize test applies only to the previous branch.
							java.nio.ByteBuffer bb=java.nio.ByteBuffer.allocate(writeBB.capacity()*2);
							writeBB.flip();
							bb.put(writeBB);
							writeBB=bb;
							writeBB.put(src);
						}
						key.interestOps(SelectionKey.OP_WRITE);
					}
					return;
				}
				// The wrapper receives all the buffers, and OP_WRITE is still requested so that
				// handleWrite runs the wrapper's flush.
				ssl.writeData(buffers);
				key.interestOps(SelectionKey.OP_WRITE);
				return;
			}
			catch(Exception e)
			{
				throw e;
			}
		}
	}
	/**
	 * Adopts the selector's key if none is stored. Plain connections flip writeBB to read mode and
	 * write repeatedly, pausing 1 ms after each non-empty write, until the channel accepts nothing
	 * or writeBB is drained. Compacting then puts writeBB back into write mode with any unsent
	 * bytes at its front.
	 */
	public void handleWrite(SelectionKey key) throws IOException,java.nio.channels.CancelledKeyException
	{
		if(this.key == null)
		{
			this.key = key;
		}
		synchronized(niolock)
		{
			try
			{
				if(isSSL() || (isTLS() && (hsdone || hsstarted)))
				{
					ssl.handleWrite(key);
					return;
				}
				writeBB.flip();
				SocketChannel sk=(SocketChannel)(key.channel());
				boolean proceed = true;
				while(proceed)
				{
					int written=  sk.write(writeBB);
					if(written <=0)
					{
						proceed =false;
					}
					else
					{
						try
							{
								Thread.sleep(1);
							}
							catch(Exception ex)
							{
								logger.fine(this+ " Exception in sleep during write "+ex.getMessage());
							}
					}
				}
				writeBB.compact();
				// Stays on OP_WRITE while bytes remain, otherwise returns to OP_READ.
				if( 0<writeBB.position())
				{
					this.key.interestOps(SelectionKey.OP_WRITE);
				}
				else
				{
					this.key.interestOps(SelectionKey.OP_READ);
				}
			}
			catch(CancelledKeyException cex)
			{
		 		throw cex;
	 		}
			catch(IOException ex)
			{
				throw ex;
	 		}
 		}
	}
	protected void incrementConnectRetry()
	{
		connectretrycount++;
	}
	/**
	 * Strictly greater than 10, so this turns true only after the 11th increment.
	 */
	protected boolean isConnectRetryLimitExceeded()
	{
		return (connectretrycount>connectretryMaxCount);
	}
	protected boolean isHighPriority()
	{
		return highpriority;
	}
	/**
	 * Each close step swallows its own failure, and onClose runs on every call. Only sc is nulled,
	 * so a second close skips the channel but closes ssl and the key again and calls onClose
	 * again.
	 */
	public void close()
	{
		try
		{
			if(sc !=null)
			{
				sc.close();
				sc=null;
			}
		}
		catch(Exception ex)
		{
			// ignore
		}
		try
		{
			if(ssl != null)
			{
				ssl.close();
			}
		}
		catch(Exception ex)
		{
			//ignore
		}
		if (key != null)
		{
			try
			{
				key.channel().close();
				key.cancel();
			}
			catch(Exception ex)
			{
				//ignore
			}
		}
		onClose();
	}
	public abstract void onConnect();
	public abstract void onDisconnect(int reason);
	public abstract void onHandshake();
	public abstract void onData(byte[] data);
	public abstract void onClose();
	/**
	 * Default does nothing; subclasses override it to receive certificate error codes and
	 * messages.
	 */
	public void onSSLExceptions(int code,String msg)
	{
	}

}

/*
 * Runs one selector thread for non-blocking client connections, each served by the PacketAssembler
 * attached to its key. After each select the loop applies write requests queued by other threads.
 * It then hands each ready key to handleKey, which finishes a connect, steps an SSL or TLS
 * handshake, or reads and writes.
 */
package com.adventnet.wms.common.nio.tcp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NioSelector extends Thread
{
	private static Logger logger=Logger.getLogger(NioSelector.class.getName());
	public static final int CONNECT_FAILED=1;
	public static final int CONNECTION_LOST=2;
	private Selector selector;
	private ArrayList<SocketChannel> writechannels=new ArrayList<SocketChannel>();
	public NioSelector() throws IOException
	{
		selector=Selector.open();
	}
	public void connect(PacketAssembler pa,String host,int port) throws IOException
	{
		SocketChannel sc=SocketChannel.open();
		sc.configureBlocking(false);
		sc.connect(new InetSocketAddress(host,port));
		pa.setSelector(this);
		pa.setSocketChannel(sc);
		// The attachment is how the loop finds the assembler again; wakeup ends a pending select
		// so the new key is seen.
		pa.setSelectionKey(sc.register(selector,SelectionKey.OP_CONNECT,pa));
		selector.wakeup();
	}
	public void setWriteModeForKey(SocketChannel sc)
	{
		synchronized(writechannels)
		{
			writechannels.add(sc);
		}
		selector.wakeup();
	}
	public void run()
	{
		while(true)
		{
			try
			{
				selector.select();
				synchronized(writechannels)
				{
					for(SocketChannel sc : writechannels)
					{
						// Setting OP_WRITE replaces read interest; channels that are null, closed
						// or cancelled are skipped.
						SelectionKey key=sc==null ? null : sc.keyFor(selector);
						if(key != null && key.isValid())
						{
							key.interestOps(SelectionKey.OP_WRITE);
						}
					}
					writechannels.clear();
				}
				Iterator<SelectionKey> itr=selector.selectedKeys().iterator();
				while(itr.hasNext())
				{
					SelectionKey key=itr.next();
					// The selector never clears its selected set, so without this removal a key
					// would be handled again on the next pass.
					itr.remove();
					if(key.isValid())
					{
						handleKey(key,(PacketAssembler)key.attachment());
					}
				}
			}
			catch(Exception ex)
			{
				logger.log(Level.WARNING,"Exception in selector loop",ex);
			}
		}
	}
	private void handleKey(SelectionKey key,PacketAssembler pa)
	{
		// Only a failing finishConnect reports CONNECT_FAILED; any later failure, a handshake
		// included, reports CONNECTION_LOST, and onDisconnect always runs before close.
		int reason=CONNECTION_LOST;
		try
		{
			if(key.isConnectable())
			{
				reason=CONNECT_FAILED;
				((SocketChannel)key.channel()).finishConnect();
				reason=CONNECTION_LOST;
				key.interestOps(SelectionKey.OP_READ);
				pa.onConnect();
				if(pa.isSSL() && pa.doHandshake(key))
				{
					pa.onHandshake();
				}
			}
			else if((pa.isSSL() || (pa.isTLS() && pa.isHSStarted())) && !pa.isHSDone())
			{
				// While the handshake is unfinished, every event goes to it instead of to read or
				// write.
				if(pa.doHandshake(key))
				{
					pa.onHandshake();
				}
			}
			else
			{
				if(key.isReadable())
				{
					pa.readData(key);
				}
				// readData may have closed the key, so its validity is checked again before the
				// write side.
				if(key.isValid() && key.isWritable())
				{
					pa.handleWrite(key);
				}
			}
		}
		catch(Exception ex)
		{
			logger.log(Level.FINE,"Connection closed",ex);
			pa.onDisconnect(reason);
			pa.close();
		}
	}
}

// Example: connects through NioSelector, plain or SSL, sends one line and prints the reply.
// java -Djre.home=<dir with lib/security/cacerts> -cp target/classes example/EchoClient.java <host> <port> plain|ssl <line>
import com.adventnet.wms.common.nio.tcp.NioSelector;
import com.adventnet.wms.common.nio.tcp.PacketAssembler;

import java.nio.ByteBuffer;

public class EchoClient extends PacketAssembler
{
	private String line;
	public EchoClient(String line)
	{
		this.line=line;
	}
	public static void main(String[] args) throws Exception
	{
		// The line goes out with a newline appended; "ssl" picks connection type 2, and anything
		// else picks type 0.
		EchoClient client=new EchoClient(args[3]+"\n");
		client.setConnectionType(args[2].equals("ssl") ? 2 : 0);
		NioSelector selector=new NioSelector();
		// The selector thread is not a daemon, so the JVM keeps running until one of the callbacks
		// calls System.exit.
		selector.start();
		selector.connect(client,args[0],Integer.parseInt(args[1]));
	}
	private void send()
	{
		try
		{
			writeData(ByteBuffer.wrap(line.getBytes()));
		}
		catch(Exception ex)
		{
			System.out.println("write failed: "+ex);
			System.exit(1);
		}
	}
	public void onConnect()
	{
		// On SSL the line waits for onHandshake, so it is never sent before the handshake
		// completes.
		if(isPlain())
		{
			send();
		}
	}
	public void onHandshake()
	{
		send();
	}
	public void onData(byte[] data)
	{
		System.out.print(new String(data));
		// Exits after the first chunk received, so only what arrives in that one read is printed.
		System.exit(0);
	}
	public void onDisconnect(int reason)
	{
		System.out.println("disconnected, reason "+reason);
		System.exit(1);
	}
	public void onClose()
	{
	}
	public void onSSLExceptions(int code,String msg)
	{
		System.out.println("SSL error "+code+": "+msg);
	}
}

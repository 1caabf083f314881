/*
 * Sends and receives UDP datagrams to one host and port fixed at construction, over a single
 * socket whose reads give up after READ_TIMEOUT milliseconds. Raw bytes go out through sendData
 * and strings through sendStringWithShortLen with a length prefix. Replies are read into the
 * caller's buffer or a fresh RECV_BUF_SIZE buffer, and close releases the socket.
 */
package ru.welrozo.rkmobwaiter4.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class UDPClient {

    private DatagramSocket socket=null;
    private	static	final	int	RECV_BUF_SIZE = 256;
    private	static	final	int	READ_TIMEOUT = 3000;
    private	int port;
    private	InetAddress	IPAddress;

    public UDPClient (String	host ,	int	port )
            throws IOException
    {
        try {
            this.port = port;
            socket = new DatagramSocket();
            socket.setSoTimeout(READ_TIMEOUT);
            IPAddress = InetAddress.getByName(host);
        }
        catch(IOException e)	{
            // If the host lookup fails after the socket opened, the socket is closed here so a
            // failed constructor leaves nothing open.
            if (socket!=null) socket.close();
            e.printStackTrace();
            throw new IOException(e);
        }
    }

    public	void	sendData(byte[]	sendData)
            throws IOException
    {
        try	{
            DatagramPacket sendPacket =new	DatagramPacket(sendData , sendData.length , IPAddress , this.port) ;
            socket.send(sendPacket);
        }
        catch(IOException e)	{
            e.printStackTrace();
            throw new IOException(e);
        }

    }

    public	byte[]	receiveData(byte[]	receiveData)
            throws IOException
    {
        DatagramPacket receivePacket ;

        // The packet writes into the caller's array and getData returns that same array, so bytes
        // past the received length keep whatever the buffer held before.
        receivePacket = new	DatagramPacket(receiveData , receiveData.length) ;

        try	{
            socket.receive(receivePacket) ;
            return	receivePacket.getData();
        }
        catch(IOException e)	{
            e.printStackTrace();
            throw new IOException(e);
        }
    }

    public	void	sendStringWithShortLen(String	s)
            throws IOException
    {

        byte[] out = s.getBytes(StandardCharsets.UTF_8);
        ByteBuffer buffer = ByteBuffer.allocate(2 + out.length);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        // Example: "abc" becomes bytes 03 00 61 62 63, a little-endian count of the UTF-8 bytes
        // followed by the bytes themselves.
        buffer.putShort((short)(out.length));
        buffer.put(out);

        byte[] outBuff= buffer.array();

        DatagramPacket  sendPacket =new	DatagramPacket(outBuff , outBuff.length , IPAddress , this.port);
        socket.send(sendPacket);
    }


    public	String receiveString()
            throws IOException
    {
        DatagramPacket receivePacket ;
        byte[]  receiveData=new byte[RECV_BUF_SIZE];

        receivePacket = new	DatagramPacket(receiveData , receiveData.length);

        // A longer reply is cut to 256 bytes, and a 3000 ms timeout propagates unwrapped, unlike
        // in receiveData; decoding uses the platform default charset.
        socket.receive(receivePacket);
        String sentence = new String( receivePacket.getData(), 0, receivePacket.getLength() );
        return	sentence;
    }

    public void close()
    {
        if (socket!=null) this.socket.close();
    }

}

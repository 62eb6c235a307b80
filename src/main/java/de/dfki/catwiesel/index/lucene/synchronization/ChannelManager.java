package de.dfki.catwiesel.index.lucene.synchronization;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * creates buffers to receive data from a SocketChannel, reserves space 
 * for these data buffers and handles HashMap to store all bytebuffers and
 * retrieves bytebuffers from HashMap
 * sends and receives Strings prefixed with their length
 * 
 */
public class ChannelManager {
	
	// the socket channel over which data are send and received
	private SocketChannel m_socketChannel;
	
	// HashMap storing ByteBuffers for reading from the m_socketChannel
	private HashMap<Integer, ByteBuffer> m_dataBuffers = new HashMap<Integer, ByteBuffer>();
	
	// number of bytes that contain the length of the message
	public static final int INTEGER_ENCODING_LENGTH = 15;
	
	/**
	 * The standard logging mechanism
	 */
	private static Logger m_logger = Logger.getLogger(ChannelManager.class.getName());
	
	/**
	 * Static access method for the logger 
	 */
	public static Logger getLogger()
	{
		return m_logger;
	}
	
	/**
	 * constructor, sets the socket channel and reserves space for reading
	 * the length of incoming messages
	 */
	public ChannelManager(SocketChannel channel)
	{
		// log event
		getLogger().log(Level.FINE, "{0}: new channel manager was created", Thread.currentThread());
		// set given socket channel as channel for sending and receiving
		m_socketChannel = channel;
		// first buffer is created with the size of the first message to read 
		// (which consists of INTEGER_ENCODING_LENGTH bytes for the length of 
		// the data message and data message, which consists of as many bytes
		// as specified by the first buffer
		m_dataBuffers.put(INTEGER_ENCODING_LENGTH, 
						  ByteBuffer.allocateDirect(INTEGER_ENCODING_LENGTH));
	}

	/**
	 * sends a String, including the a certain amount of bytes that specify 
	 * how long the whole following message is
	 * @param message the String to send
	 */
	public void send(String message) throws IOException
	{
		try
		{
			// exceptions are logged and forwarded
			writeToChannel(message);
		}
		catch(ClosedByInterruptException e)
		{
			// interrupt occured
			getLogger().info("Thread was terminated by interrupt");
			throw e;
			
		}
		catch(IOException e)
		{
			getLogger().log(Level.WARNING, "Sending message '"+message+"' failed", e);
			throw e;
			
		}
	}
	
	/**
	 * receives a String, checks first INTEGER_ENCODING_LENGTH bytes how much data to read
	 * @return the received string
	 */
	public String receive() throws IOException
	{
		String dataLengthAsString = "";
		
		try
		{
			dataLengthAsString = readExactly(m_socketChannel, 
								INTEGER_ENCODING_LENGTH);
			getLogger().finest("Will read next "+dataLengthAsString+" bytes");
				
			int dataLength = Integer.parseInt(dataLengthAsString);
			String message = readExactly(m_socketChannel, dataLength);
			getLogger().finer("Received message '"+message+"'");
	
			return message;
				
		}
		catch(ClosedByInterruptException e)
		{
			// interrupt occured
			getLogger().info("Thread was terminated by interrupt");
			throw e;
			
		}
		catch(IOException e)
		{
			getLogger().log(Level.WARNING, "IO Error while trying to receive data", e);
			throw e;
		}
	}
	
	/**
	 * sends data to m_socketChannel, before data converted to byte array
	 * @param message the string that is being send over the network
	 * @throw IOException if an IOError occurs while writing to the socket
	 */
	private void writeToChannel(String message) throws IOException
	{
			byte[] messageBytes = message.getBytes(Charset.forName("UTF-8").name());
			// lengths' representation is obtained as String first and then
			// converted with the default charset
			byte[] lengthBytes = String.format(
				"%015d", 
				messageBytes.length).getBytes();
			// a buffer of its own, as a cached one for each length would be kept forever
			ByteBuffer toWrite = ByteBuffer.allocate(
				lengthBytes.length+messageBytes.length);
			
			toWrite.put(lengthBytes);
			toWrite.put(messageBytes);
			toWrite.flip();
			
			int written = m_socketChannel.write(toWrite);
			if (written != (lengthBytes.length+messageBytes.length)) {
				// couldn't send all
				throw new IOException(
					"Surprisingly could not send all bytes on a socket in blocking mode");
			}
			if (getLogger().isLoggable(Level.FINER))
			{
				getLogger().finer("Did send message '"+message+"' of length "+messageBytes.length);
			}
	}
	
	/**
	 * reads exactly length bytes from socketChannel and decodes them as UTF-8
	 * @param socketChannel the channel managed by this manager
	 * @param length the number of bytes to read
	 * @return the string read from the stream
	 */
	private String readExactly(SocketChannel socketChannel, int length) throws IOException
	{
		if (length < 0)
		{
			throw new IOException("Invalid message length " + length);
		}
		int bufferSize = Math.max(INTEGER_ENCODING_LENGTH, 
								socketChannel.socket().getReceiveBufferSize());
		return readExactly(socketChannel, length, getByteBuffer(bufferSize));
	}
	/**
	 * reads exactly length bytes from socketChannel and decodes them as UTF-8
	 * @param socketChannel the stream from which to read
	 * @param length the number of bytes to read
	 * @param buffer the buffer used for each read, of any positive capacity
	 * @return the string read from the stream
	 */
	private static String readExactly(SocketChannel socketChannel, int length, ByteBuffer buffer) throws IOException
	{
		// empty String into which read data are written
		String toReturn = "";
		// all bytes read so far, decoded only at the end so that multi-byte
		// characters split between reads stay intact
		ByteArrayOutputStream receivedBytes = 
			new ByteArrayOutputStream(Math.min(length, buffer.capacity()));
		// holds the bytes of a single read
		byte[] chunk = new byte[buffer.capacity()];
		// number of bytes left to read from the channel
		int toRead = length;
		
		// read no more than the remaining bytes of this message
		buffer.clear();
		buffer.limit(Math.min(toRead, buffer.capacity()));
		
		// Loop: read one pass, escape loop if anything unwanted happens
		while (toRead > 0)
		{
			// read bytes from the socket.
			int received = socketChannel.read(buffer);
			
			getLogger().finer("Tried to read "+toRead+" bytes from socket, got " +
							received+" bytes");
			
			// while loop termination conditions: everything read, stream 
			// encounters error while reading (e.g. end of stream is reached)
			if(received < 0)
			{
				// end of stream can only be true if read() returns -1, 
				// therefore 'received' is negative
				getLogger().info("End of stream was reached");
				throw new IOException("End of stream reached");
			}
			
			buffer.flip();
			buffer.get(chunk, 0, received);
			receivedBytes.write(chunk, 0, received);
			toRead -= received;
			// make room for at most the remaining bytes of this message
			buffer.clear();
			buffer.limit(Math.min(toRead, buffer.capacity()));
		}
		
		toReturn = new String(receivedBytes.toByteArray(), Charset.forName("UTF-8").name());
		return toReturn;
	}
	
	/**
	 * returns a bytebuffer of length @param length from an HashMap
	 * @param length the capacity of the byte buffer
	 * @return the bytebuffer of length @param length
	 */
	private ByteBuffer getByteBuffer(int length)
	{
		ByteBuffer toReturn;
		
		// Buffer of length @param length exists already
		if(m_dataBuffers.containsKey(length))
		{
			// get buffer
			toReturn = m_dataBuffers.get(length);
		}
		else
		{
			// create and save buffer; it replaces the buffer of an earlier length (the receive
			// buffer size of the socket grows), which would otherwise be kept forever
			toReturn = ByteBuffer.allocateDirect(length);
			m_dataBuffers.clear();
			m_dataBuffers.put(length, toReturn);
		}
		
		// empty ByteBuffer
		toReturn.clear();
		
		// return ByteBuffer
		return toReturn;
	}

	/**
	 * close this instance's socket channel
	 * @throws IOException if there was a problem while trying to close the
	 * socket
	 */
	public void close() throws IOException {
		// log event
		getLogger().log(Level.FINE, 
			"{0}: will close socket",
			Thread.currentThread());
		// close socket
		m_socketChannel.socket().close();
	}	
}

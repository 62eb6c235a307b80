/*
 * Listens on a TCP port and hands each accepted connection to its own worker thread, which reads
 * strings through a ChannelManager and passes each one to a synchronized handler that logs it. The
 * constructor binds the socket and registers the instance with the platform MBean server, and
 * run() then accepts clients until accept fails. Each worker keeps reading until its channel
 * raises an IOException, then closes the channel and ends. main wires a store-backed manager into
 * a server on one fixed port and serves on the calling thread.
 */
package de.dfki.catwiesel.synchronizer;

import de.dfki.catwiesel.CatwieselDocumentStore;
import de.dfki.catwiesel.CatwieselException;
import de.dfki.catwiesel.index.lucene.synchronization.ChannelManager;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class DataSynchronizationServer implements Runnable, DataSynchronizationServerMBean {
	
	
	private int m_port;
	private ServerSocketChannel m_serverSocketChannel;

	private static Logger m_logger = Logger.getLogger(DataSynchronizationServer.class.getName());
	
	/**
	 * @return the m_logger
	 */
	public static Logger getLogger() {
		return m_logger;
	}
	
	/**
	 * Standalone entry point on the fixed port 45454. run() is called on the main thread, so that
	 * thread serves incoming connections until accepting fails.
	 */
	public static void main(String[] args) throws CatwieselException, IOException {
		CatwieselDocumentStore catwieselDocumentStore = CatwieselDocumentStore.getInstance();
		DataSynchronizationManager manager = new DefaultSynchronizationManager(catwieselDocumentStore);
		DataSynchronizationServer dataSynchronizationServer = new DataSynchronizationServer(45454, manager);
		dataSynchronizationServer.run();
	}
	
	/**
	 * @param port
	 * @param manager
	 * @throws IOException 
	 */
	public DataSynchronizationServer(int port, DataSynchronizationManager manager) throws IOException {
		m_port = port;
		initSocket();
	}
	
	/**
	 * Binds to every local address on m_port; if binding fails, the freshly opened channel is
	 * closed before the exception is rethrown, so a failed constructor leaves no open channel
	 * behind.
	 */
	private void initSocket() throws IOException {
		m_serverSocketChannel  = ServerSocketChannel.open();

		// Get the associated ServerSocket to bind with it
		try {
			m_serverSocketChannel.socket().bind(new InetSocketAddress(m_port));
		} catch (IOException e) {
			m_serverSocketChannel.close();
			throw e;
		}
		
		// A failed registration is only logged, so the server still runs without management
		// access; a second instance in the same JVM lands here because the object name is fixed.
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
	        try
		{
		ObjectName name = new ObjectName("DFKITestDomain:name=CatwieselDataSynchronizationServer");
	             mbs.registerMBean(this, name);
		}
		catch (Exception e) {
			getLogger().log(Level.WARNING, "Could not register data synchronization server at management bean server", e);
		}
	}

	@Override
	public void run() {
		getLogger().fine("Will wait for incoming data synchronization events");
		try {
			// Each accepted client gets its own Slave; accept blocks until the next one connects.
			while (true) {
				SocketChannel socketChannel = m_serverSocketChannel.accept();
				Slave slave = new Slave(socketChannel);
				slave.start();
			}
		} catch (IOException e) {
			getLogger().log(Level.WARNING, "Could not accept a connection, the server stops listening", e);
		}
	}
	
	/**
	 * Inner class, so each worker reaches the outer handleSocketEvent and logger directly; one
	 * worker serves exactly one client channel.
	 */
	private class Slave extends Thread {
		
		ChannelManager m_myChannelManager;
		
		public Slave(SocketChannel socketChannel) {
			m_myChannelManager = new ChannelManager(socketChannel);
		}

		/* (non-Javadoc)
		 * @see java.lang.Thread#run()
		 */
		@Override
		public void run() {
			// One message is read and handled per pass; any IOException ends the thread, and an
			// error while closing is ignored because the thread is leaving anyway.
			while (true) {
				try {
					String received = m_myChannelManager.receive();
					handleSocketEvent(received);
				} catch (IOException e) {
					getLogger().info("Got an exception on socket. Subthread will finish");
					try {
						m_myChannelManager.close();
					} catch (IOException e1) {
						
					}
					return;
				}
			}
			
			
		}
		
	}

	/**
	 * Synchronized on the server instance, so events arriving from all worker threads are handled
	 * one at a time.
	 */
	private synchronized void handleSocketEvent(String receivedString) {
		getLogger().fine("Got synchronization event '" + receivedString + "'");
	}
	
	/**
	 * Reached by management clients through DataSynchronizationServerMBean, and always returns the
	 * same fixed text.
	 */
	@Override
	public String showStatistics() {
		return "Sorry! No statistics available";
	}
}

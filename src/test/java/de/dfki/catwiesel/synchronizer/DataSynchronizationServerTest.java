/*
 * Starts the synchronization server in a background thread, connects to it over a local socket and
 * sends framed messages through ChannelManager. It then checks the server's log records to confirm
 * that each message arrived intact. A second client sends a hundred large messages to check that
 * the number of direct buffers grows by fewer than 50, and the server's management bean is asked
 * for its statistics.
 */
package de.dfki.catwiesel.synchronizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.dfki.catwiesel.ShippedStore;
import de.dfki.catwiesel.index.lucene.synchronization.ChannelManager;

import java.lang.management.BufferPoolMXBean;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.management.ObjectName;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataSynchronizationServerTest {

	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	@Test
	public void serverReceivesFramedMessages() throws Exception {
		// Written by server threads and read by the test thread, hence a copy-on-write list.
		final List<String> logged = new CopyOnWriteArrayList<String>();
		Logger logger = DataSynchronizationServer.getLogger();
		// Lowered before the server starts, so records at FINE and above reach the handler.
		logger.setLevel(Level.FINE);
		logger.addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				logged.add(record.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
		// These properties point the database and index paths at the temporary folder before the
		// server starts.
		System.setProperty(ShippedStore.DB_PATH_PROPERTY, m_folder.getRoot() + "/db");
		System.setProperty(ShippedStore.INDEX_DIRECTORY_PROPERTY, m_folder.getRoot() + "/index");
		Thread server = new Thread() {
			@Override
			public void run() {
				try {
					DataSynchronizationServer.main(new String[0]);
				} catch (Exception e) {
					logged.add("failed: " + e);
				}
			}
		};
		// A daemon thread does not keep the JVM alive if main is still running when the tests end.
		server.setDaemon(true);
		server.start();

		SocketChannel channel = null;
		// The server may not be listening yet, so connecting is retried up to 100 times, 200 ms
		// apart, about 20 seconds in all.
		for (int attempt = 0; channel == null && attempt < 100; attempt++) {
			try {
				channel = SocketChannel.open(new InetSocketAddress("127.0.0.1", 45454));
			} catch (java.io.IOException e) {
				Thread.sleep(200);
			}
		}
		ChannelManager client = new ChannelManager(channel);
		// The non-ASCII characters check that text survives encoding on both sides.
		client.send("document changed: \u00e4\u00f6\u00fc");
		client.send("second event");
		// Waits up to 50 times 100 ms for this client's last message to be logged.
		for (int wait = 0; wait < 50 && !logged.contains("Got synchronization event 'second event'"); wait++) {
			Thread.sleep(100);
		}
		client.close();

		// a second client is served too; messages of many lengths take no direct memory for good
		BufferPoolMXBean direct = null;
		for (BufferPoolMXBean pool : ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class)) {
			if (pool.getName().equals("direct")) {
				direct = pool;
			}
		}
		long directBefore = direct.getCount();
		ChannelManager second = new ChannelManager(SocketChannel.open(new InetSocketAddress("127.0.0.1", 45454)));
		// One hundred messages of 50000 to 50099 characters, so every send has a different length.
		for (int length = 50000; length < 50100; length++) {
			second.send(new String(new char[length]).replace('\0', 'x'));
		}
		second.send("third event");
		for (int wait = 0; wait < 50 && !logged.contains("Got synchronization event 'third event'"); wait++) {
			Thread.sleep(100);
		}
		// Fewer than 50 new direct buffers are allowed for the 100 messages.
		assertTrue(direct.getCount() - directBefore < 50);
		second.close();

		assertTrue(logged.toString(), logged.contains("Got synchronization event 'document changed: \u00e4\u00f6\u00fc'"));
		// The bean is registered under the test domain and answers with a fixed text.
		assertEquals("Sorry! No statistics available", ManagementFactory.getPlatformMBeanServer().invoke(
				new ObjectName("DFKITestDomain:name=CatwieselDataSynchronizationServer"), "showStatistics", null, null));
		assertTrue(logged.toString(), logged.contains("Got synchronization event 'second event'"));
		assertTrue(logged.toString(), logged.contains("Got synchronization event 'third event'"));
	}
}

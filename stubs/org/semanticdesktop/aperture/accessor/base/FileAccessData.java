/*
 * Replacement for Aperture's FileAccessData, as Aperture is served by no registry: what a crawler
 * remembers of each object between two crawls, kept in a properties file.
 */
package org.semanticdesktop.aperture.accessor.base;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * A persistent map from object URL to a stamp of its state (such as its modification time).
 */
public class FileAccessData {

	private File m_file;

	private int m_frequency;

	private int m_changes = 0;

	private Properties m_stamps = new Properties();

	/**
	 * @param file the file that holds the data; read if it exists
	 * @throws IOException if the file exists but cannot be read
	 */
	public FileAccessData(File file) throws IOException {
		this(file, Integer.MAX_VALUE);
	}

	/**
	 * @param file the file that holds the data; read if it exists
	 * @param frequency the file is written after this many changes (and at the end of a crawl)
	 * @throws IOException if the file exists but cannot be read
	 */
	public FileAccessData(File file, int frequency) throws IOException {
		m_file = file;
		m_frequency = frequency;
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				m_stamps.load(in);
			}
		}
	}

	/**
	 * @param url the object
	 * @return the stamp remembered for the object, or null if it is not known
	 */
	public String get(String url) {
		return m_stamps.getProperty(url);
	}

	/**
	 * @param url the object
	 * @param stamp its current stamp
	 * @throws IOException if the file has to be written and cannot be
	 */
	public void put(String url, String stamp) throws IOException {
		m_stamps.setProperty(url, stamp);
		changed();
	}

	/**
	 * @param url the object to forget
	 * @throws IOException if the file has to be written and cannot be
	 */
	public void remove(String url) throws IOException {
		m_stamps.remove(url);
		changed();
	}

	/**
	 * @return the URLs of all known objects
	 */
	public Set<String> getStoredUrls() {
		return new HashSet<String>(m_stamps.stringPropertyNames());
	}

	private void changed() throws IOException {
		if (++m_changes % m_frequency == 0) {
			store();
		}
	}

	/**
	 * Writes the data to the file.
	 *
	 * @throws IOException if the file cannot be written
	 */
	public void store() throws IOException {
		File parent = m_file.getAbsoluteFile().getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		try (OutputStream out = new FileOutputStream(m_file)) {
			m_stamps.store(out, "access data of a crawl");
		}
	}
}

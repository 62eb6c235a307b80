/*
 * Replacement for de.dfki.inquisition.lucene.IndexAccessor, part of a library of the maker that
 * no registry serves: only the members that the document store calls. It shares one
 * reference-counted reader per index directory (reopened when the index changed), one writer per
 * directory, and creates an empty index when asked to.
 */
package de.dfki.inquisition.lucene;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.WhitespaceAnalyzer;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;

/**
 * Static access to shared Lucene readers and writers. Every get must be paired with a release.
 */
public class IndexAccessor {

	/** the current reader of each index directory */
	private static Map<String, IndexReader> m_currentReaders = new HashMap<String, IndexReader>();

	/** how many users hold each reader */
	private static Map<IndexReader, Integer> m_readerUsers = new IdentityHashMap<IndexReader, Integer>();

	/** the open writer of each index directory */
	private static Map<String, IndexWriter> m_writers = new HashMap<String, IndexWriter>();

	/** how many users hold each writer */
	private static Map<IndexWriter, Integer> m_writerUsers = new IdentityHashMap<IndexWriter, Integer>();

	private static Logger m_logger = Logger.getLogger(IndexAccessor.class.getName());

	/**
	 * @param path the index directory
	 * @return a reader that sees the latest committed state of the index
	 * @throws IOException if the index cannot be opened
	 */
	public static IndexReader getFreshIndexReader(String path) throws IOException {
		return getFreshIndexReader(path, false);
	}

	/**
	 * @param path the index directory
	 * @param createIfMissing whether an empty index is created where there is none
	 * @return a reader that sees the latest committed state of the index
	 * @throws IOException if the index cannot be opened or created
	 */
	public static synchronized IndexReader getFreshIndexReader(String path, boolean createIfMissing) throws IOException {
		String key = getKey(path);
		IndexReader reader = m_currentReaders.get(key);
		if (reader == null || !reader.isCurrent()) {
			if (createIfMissing && !IndexReader.indexExists(key)) {
				m_logger.info("Creating empty index in " + key);
				new File(key).mkdirs();
				new IndexWriter(key, new WhitespaceAnalyzer(), true, IndexWriter.MaxFieldLength.UNLIMITED).close();
			}
			IndexReader newReader = IndexReader.open(key);
			removeReaderFromCache(key);
			m_currentReaders.put(key, newReader);
			m_readerUsers.put(newReader, 0);
			reader = newReader;
		}
		m_readerUsers.put(reader, m_readerUsers.get(reader) + 1);
		return reader;
	}

	/**
	 * Hands a reader back; it is closed once no one uses it and a newer one has replaced it.
	 *
	 * @param reader the reader got from getFreshIndexReader
	 */
	public static synchronized void releaseIndexReader(IndexReader reader) {
		Integer users = m_readerUsers.get(reader);
		if (users == null) {
			return;
		}
		m_readerUsers.put(reader, users - 1);
		closeIfUnused(reader);
	}

	/**
	 * Drops the cached reader of the directory (closed once no one uses it).
	 *
	 * @param path the index directory
	 */
	public static synchronized void removeReaderFromCache(String path) {
		IndexReader reader = m_currentReaders.remove(getKey(path));
		if (reader != null) {
			closeIfUnused(reader);
		}
	}

	private static void closeIfUnused(IndexReader reader) {
		if (m_readerUsers.get(reader) <= 0 && !m_currentReaders.containsValue(reader)) {
			m_readerUsers.remove(reader);
			try {
				reader.close();
			} catch (IOException e) {
				m_logger.log(Level.WARNING, "Could not close index reader", e);
			}
		}
	}

	/**
	 * @param path the index directory
	 * @return the writer of the directory (created with a plain analyzer if none is open)
	 * @throws IOException if the index cannot be opened for writing
	 */
	public static IndexWriter getIndexWriter(String path) throws IOException {
		return getIndexWriter(path, new WhitespaceAnalyzer());
	}

	/**
	 * @param path the index directory
	 * @param analyzer the analyzer of a writer that is opened now
	 * @return the writer of the directory; the index is created if it does not exist
	 * @throws IOException if the index cannot be opened for writing
	 */
	public static synchronized IndexWriter getIndexWriter(String path, Analyzer analyzer) throws IOException {
		String key = getKey(path);
		IndexWriter writer = m_writers.get(key);
		if (writer == null) {
			writer = new IndexWriter(key, analyzer, IndexWriter.MaxFieldLength.UNLIMITED);
			m_writers.put(key, writer);
			m_writerUsers.put(writer, 0);
		}
		m_writerUsers.put(writer, m_writerUsers.get(writer) + 1);
		return writer;
	}

	/**
	 * Hands a writer back; its changes are committed, so that the next reader sees them, and it
	 * is closed once no one uses it.
	 *
	 * @param writer the writer got from getIndexWriter
	 */
	public static synchronized void releaseIndexWriter(IndexWriter writer) {
		Integer users = m_writerUsers.get(writer);
		if (users == null) {
			return;
		}
		try {
			if (users <= 1) {
				m_writerUsers.remove(writer);
				m_writers.values().remove(writer);
				writer.close();
			} else {
				m_writerUsers.put(writer, users - 1);
				writer.commit();
			}
		} catch (IOException e) {
			m_logger.log(Level.WARNING, "Could not commit index writer", e);
		}
	}

	private static String getKey(String path) {
		return new File(path).getAbsolutePath();
	}
}

/*
 * Holds one item of imported data together with its identity (URI, parent URI, source, checksum,
 * import type, MIME type) and an ordered list of metadata key/value pairs. The identity setters
 * are protected, so only this package or subclasses fill them, while anyone may add metadata. Keys
 * may repeat: each add appends a pair, a lookup collects every value for a key in insertion order,
 * and a removal drops all pairs with that key. Fixed attributes from an ImportConfiguration and
 * pairs from another item's iterator are appended the same way.
 */
package de.dfki.catwiesel.synchronizer.importer;

import de.dfki.catwiesel.util.Pair;
import de.dfki.inquisition.collections.ConfigurationException;
import de.dfki.inquisition.collections.ConfigurationValue;
import de.dfki.inquisition.collections.MultiValueConfiguration;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.logging.Logger;

import org.ontoware.rdf2go.model.node.URI;
import org.ontoware.rdf2go.model.node.impl.URIImpl;

public class EnhancedRawData {

	private URI m_parentURI;
	private URI m_URI;
	private String m_importType;
	private String m_mimeType = null;
	private String m_source;
	private String m_checksum;
	private Object m_data;
	/**
	 * A list of pairs rather than a map, so one key can carry several values and the insertion
	 * order is kept.
	 */
	private LinkedList<Pair<URI, Object>> m_metaData;

	private boolean noIndexRead;

	private static Logger m_logger = Logger.getLogger(EnhancedRawData.class.getName());

	/**
	 * @return the m_logger
	 */
	public static Logger getLogger() {
		return m_logger;
	}

	protected EnhancedRawData(Object data) {
		m_data = data;

		m_metaData = new LinkedList<Pair<URI, Object>>();
	}

	protected void setURI(URI uri) {
		m_URI = uri;
	}

	protected void setImportType(String importType) {
		m_importType = importType;
	}

	protected void setParentURI(URI uri) {
		m_parentURI = uri;
	}

	protected void setSource(String source) {
		m_source = source;
	}

	protected void setChecksum(String checksum) {
		m_checksum = checksum;
	}

	/**
	 * Each map entry becomes one appended pair; since a map holds each key once, this adds at most
	 * one value per key, in the map's iteration order.
	 */
	public void addAttributes(Map<URI, Object> map) {
		Iterator<URI> iterator = map.keySet().iterator();
		while (iterator.hasNext()) {
			URI element = iterator.next();

			addAttribute(element, map.get(element));
		}
	}

	public void addAttribute(URI key, Object value) {
		m_metaData.addLast(new Pair<URI, Object>(key, value));
	}

	/**
	 * Matches are gathered first and removed afterwards, because removing from the list while its
	 * iterator is running would make the next call to next() throw
	 * ConcurrentModificationException. The key must not be null, since equals is called on it.
	 */
	public void removeAttributes(URI key) {
		LinkedList<Pair<URI, Object>> toRemove = new LinkedList<Pair<URI, Object>>();
		Iterator<Pair<URI, Object>> iterator = m_metaData.iterator();
		while (iterator.hasNext()) {
			Pair<URI, Object> pair = iterator.next();

			if (key.equals(pair.getKey())) {
				toRemove.addLast(pair);
			}
		}

		m_metaData.removeAll(toRemove);
	}

	/**
	 * Builds a new list each call, so an unknown key gives an empty collection, not null; the key
	 * must not be null.
	 */
	public Collection<Object> getAttributes(URI key) {
		LinkedList<Object> toReturn = new LinkedList<Object>();

		Iterator<Pair<URI, Object>> iterator = m_metaData.iterator();
		while (iterator.hasNext()) {
			Pair<URI, Object> pair = iterator.next();

			if (key.equals(pair.getKey())) {
				toReturn.addLast(pair.getValue());
			}
		}

		return toReturn;
	}

	/**
	 * Returns the internal list itself, so changes made through it alter this item's metadata.
	 */
	public Collection<Pair<URI, Object>> getAllMetaAttributes() {
		return m_metaData;
	}

	public Iterator<Pair<URI, Object>> getMetaAttributeIterator() {
		return m_metaData.iterator();
	}

	// TODO: add moving index location uris?
	public Object getData() {
		return m_data;
	}

	public URI getParentURI() {
		return m_parentURI;
	}

	public String getImportType() {
		return m_importType;
	}

	public URI getURI() {
		return m_URI;
	}

	public String getSource() {
		return m_source;
	}

	public String getChecksum() {
		return m_checksum;
	}

	@Override
	public String toString() {
		// Shows only the source, e.g. "(doc.txt)".
		return "(" + m_source + ")";
	}

	/**
	 * @return the m_mimeType
	 */
	public String getMimeType() {
		return m_mimeType;
	}

	/**
	 * @param mimeType
	 *            the m_mimeType to set
	 */
	public void setMimeType(String mimeType) {
		this.m_mimeType = mimeType;
	}

	public boolean isNoIndexRead() {
		return noIndexRead;
	}

	public void setNoIndexRead(boolean noIndexRead) {
		this.noIndexRead = noIndexRead;
	}
	
	/**
	 * Reads every "additionalFixAttribute" sub-configuration and appends each key/value entry as a
	 * metadata pair, with the key turned into a URI. A null collection or null entry is skipped.
	 * Any value that is not a plain string throws ConfigurationException, and pairs added before
	 * that point stay in the list. Example: key k with values "1" and "2" appends two pairs that
	 * share key k.
	 */
	public void addFixedAttributesIfAny(ImportConfiguration importConfiguration) throws ConfigurationException {
		Collection<MultiValueConfiguration> allFixAttributes = importConfiguration
				.getAllAsConfiguration("additionalFixAttribute");

		if (allFixAttributes == null) {
			return;
		}

		for (MultiValueConfiguration fixAttributes : allFixAttributes) {
			if (fixAttributes == null) {
				continue;
			}

			for (String fixKey : fixAttributes.keySet()) {
				Collection<ConfigurationValue> values = fixAttributes.get(fixKey);
				for (ConfigurationValue configurationValue : values) {
					if (!configurationValue.isStringValue()) {
						getLogger().warning(
								"Illegal entry for 'additionalFixAttribute': only plain key-value pairs are allowed");
						throw new ConfigurationException(
								"Illegal entry for 'additionalFixAttribute': only plain key-value pairs are allowed");
					}
					addAttribute(new URIImpl(fixKey), configurationValue.getValueAsString());
				}
			}
		}

	}
	
	/**
	 * Internal little helper method, that copies all meta attributes delivered
	 * by the given iterator into the given raw data
	 * 
	 */
	public static void addAdditionalMetaAttributes(EnhancedRawData enhancedRawData,
			Iterator<Pair<URI, Object>> metaAttributeIterator) {

		// Pairs are appended in the iterator's order, duplicates included; the iterator must not
		// come from the same item, because appending to the list it walks makes its next call
		// throw ConcurrentModificationException.
		while (metaAttributeIterator.hasNext()) {
			Pair<URI, Object> pair = metaAttributeIterator.next();
			enhancedRawData.addAttribute(pair.getKey(), pair.getValue());
		}

	}
}

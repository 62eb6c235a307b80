package de.dfki.catwiesel.index;

import de.dfki.catwiesel.synchronizer.importer.EnhancedRawData;
import de.dfki.catwiesel.util.Pair;
import de.dfki.catwiesel.util.SimpleMultiValueMap;
import de.dfki.catwiesel.vocabulary.AttributeURIs;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.ontoware.rdf2go.model.node.URI;

/**
 * This class is a map to store several attribute-value pairs.
 * 
 * Values are represented as {@link Object}s, and more than one value can be
 * stored for each attribute. This is a multi-valued map, the values are stored
 * as a {@link LinkedHashSet}.
 */
public class AllTypesMultiValueMap {

	/**
	 * A collection of {@link Pair} instances (URI:Object) for iteration over
	 * null or empty metadata definitions.
	 */
	public static final Collection<Pair<URI, Object>> EMPTY_COLLECTION_OF_PAIRS = new LinkedList<Pair<URI, Object>>();

	/**
	 * Maps pairs of (indextype, (attribute,values))
	 */
	private Map<String, Map<URI, Set<Object>>> m_map;

	/**
	 * the URI, which is used to identify this document or category.
	 */
	private URI m_uri;

	/**
	 * If m_noIndexRead is set to true, this document or category will not be
	 * used for similarity calculations.<br>
	 * As default, this flag is false.
	 */
	private boolean m_noIndexRead;

	/**
	 * Default Logger
	 */
	private static Logger m_logger;

	/**
	 * Subclasses can use this to write a log.
	 * 
	 * @return default logger
	 */
	public static Logger getLogger() {
		return m_logger;
	}

	static {
		m_logger = Logger.getLogger(AllTypesMultiValueMap.class.getName());
	}

	/**
	 * Creates an empty multi-value map.
	 */
	private AllTypesMultiValueMap() {
		// Outer keys are index types and inner keys are attributes. Both are HashMaps, so types
		// and attributes come back in no fixed order, while each value set keeps insertion order
		// and drops duplicates.
		m_map = new HashMap<String, Map<URI, Set<Object>>>();
	}

	/**
	 * Set the URI, which is used to identify the document or category related
	 * to the content of this index map
	 * 
	 * @param uri
	 */
	private void setURI(final URI uri) {
		m_uri = uri;
	}

	/**
	 * rewrite the uri
	 * 
	 * @param uri
	 */
	public void overwriteURI(final URI uri) {
		// This is logged at FINE with the old and new URI, and the stored attribute values are
		// left unchanged.
		getLogger()
				.fine(new StringBuilder("Will replace URI '").append(m_uri)
						.append("' with URI '").append(uri).append("'")
						.toString());
		m_uri = uri;
	}

	/**
	 * return the URI, which is used to identify the document or category
	 * related to the content of this index map
	 * 
	 * @return the URI
	 */
	public URI getURI() {
		return m_uri;
	}

	/**
	 * Generate a multimap as needed for the synchronizer
	 * 
	 * @param data
	 * @return
	 */
	public static AllTypesMultiValueMap createForDocument(
			final EnhancedRawData data) {
		// Checksum and MIME type are added only when non-null, while the source is added without a
		// check. Every fixed attribute goes under the "text" index type.
		final AllTypesMultiValueMap map = AllTypesMultiValueMap.create(data
				.getURI());
		map.add(AttributeURIs.SOURCE, data.getSource());
		final String checksum = data.getChecksum();
		if (checksum != null) {
			map.add(AttributeURIs.CHECKSUM, checksum);
		}
		map.add(AttributeURIs.ENTRY_TYPE, "document");
		if (data.getMimeType() != null) {
			map.add(AttributeURIs.MIME_TYPE, data.getMimeType());
		}
		// Extra metadata comes after the fixed attributes, so a value equal to one already stored
		// for the same attribute is dropped by the set.
		addAdditionalMetaAttributes(map, data.getMetaAttributeIterator());
		map.setNoIndexRead(data.isNoIndexRead());
		return map;
	}

	/**
	 * Generate a multimap as needed for the synchronizer
	 * 
	 * @param multimap
	 * @param uri
	 * @param noIndexRead
	 * 
	 * @return
	 */
	public static AllTypesMultiValueMap createForDocument(
			final SimpleMultiValueMap<URI, Object> multimap, final URI uri,
			final boolean noIndexRead) {
		// SOURCE is the required marker. Without it an unchecked IndexManagerException is thrown
		// and no map is returned.
		if (multimap.containsKey(AttributeURIs.SOURCE)) {
			// there must be at least some metadata...
			final AllTypesMultiValueMap map = AllTypesMultiValueMap.create(uri);
			map.add(AttributeURIs.ENTRY_TYPE, "document");

			final Set<URI> rawDataKeys = multimap.getKeys();
			for (final URI rawDataKey : rawDataKeys) {
				final Set<Object> valueSet = multimap.get(rawDataKey);
				final Iterator<Object> iter = valueSet.iterator();
				while (iter.hasNext()) {
					final Object value = iter.next();

					// Dates keep their type, and every other value is stored as its toString()
					// text, so a null value throws NullPointerException here.
					if (value instanceof Date) {
						map.add(rawDataKey, value);
					} else {
						map.add(rawDataKey, value.toString());
					}
				}
			}
			map.setNoIndexRead(noIndexRead);
			return map;
		}
		throw new IndexManagerException(
				new StringBuilder("Invalid map! Metadata is missing, map is just ").append(multimap).toString());
	}

	/**
	 * Generate a multimap as needed for the synchronizer
	 * 
	 * @param multimap
	 * @param uri
	 * @param noIndexRead
	 * @return
	 */
	public static AllTypesMultiValueMap createForCategory(
			final SimpleMultiValueMap<URI, Object> multimap, final URI uri,
			final boolean noIndexRead) {
		// Same rules as the multimap document variant; only the ENTRY_TYPE value differs.
		if (multimap.containsKey(AttributeURIs.SOURCE)) {
			// there must be at least some metadata...
			final AllTypesMultiValueMap map = AllTypesMultiValueMap.create(uri);
			map.add(AttributeURIs.ENTRY_TYPE, "category");

			final Set<URI> rawDataKeys = multimap.getKeys();
			for (final URI rawDataKey : rawDataKeys) {
				final Set<Object> valueSet = multimap.get(rawDataKey);
				final Iterator<Object> iter = valueSet.iterator();
				while (iter.hasNext()) {
					final Object value = iter.next();

					if (value instanceof Date) {
						map.add(rawDataKey, value);
					} else {
						map.add(rawDataKey, value.toString());
					}
				}
			}
			map.setNoIndexRead(noIndexRead);
			return map;
		}
		throw new IndexManagerException(
				new StringBuilder("Invalid map! Metadata is missing, map is just ").append(multimap).toString());
	}

	/**
	 * Extract the metadata and write it into a given map.
	 * 
	 * @param map
	 * @param iterator
	 */
	public static void addAdditionalMetaAttributes(
			final AllTypesMultiValueMap map,
			final Iterator<Pair<URI, Object>> iterator) {
		// Consumes the iterator completely. All pairs land under the "text" index type with their
		// values unchanged, unlike the multimap factories, which turn non-Date values into
		// strings.
		while (iterator.hasNext()) {
			final Pair<URI, Object> attributePair = iterator.next();
			map.add(attributePair.getKey(), attributePair.getValue());
		}

	}

	/**
	 * Generate a multimap as needed for the synchronizer
	 * 
	 * @param data
	 * @return
	 */
	public static AllTypesMultiValueMap createForCategory(
			final EnhancedRawData data) {
		// Mirrors the raw data document variant, with ENTRY_TYPE set to "category".
		final AllTypesMultiValueMap map = AllTypesMultiValueMap.create(data
				.getURI());
		map.add(AttributeURIs.SOURCE, data.getSource());
		final String checksum = data.getChecksum();
		if (checksum != null) {
			map.add(AttributeURIs.CHECKSUM, checksum);
		}
		map.add(AttributeURIs.ENTRY_TYPE, "category");
		if (data.getMimeType() != null) {
			map.add(AttributeURIs.MIME_TYPE, data.getMimeType());
		}
		addAdditionalMetaAttributes(map, data.getMetaAttributeIterator());
		map.setNoIndexRead(data.isNoIndexRead());
		return map;
	}

	/**
	 * Generate a multimap as needed for the synchronizer
	 * 
	 * @param uri
	 * @param metaAttributes
	 * @param noIndexRead
	 * @return
	 */
	public static AllTypesMultiValueMap createForDocument(final URI uri,
			final Iterator<Pair<URI, Object>> metaAttributes,
			final boolean noIndexRead) {
		// Unlike the multimap variants there is no SOURCE check; only ENTRY_TYPE and the given
		// attributes are set.
		final AllTypesMultiValueMap map = create(uri);
		map.add(AttributeURIs.ENTRY_TYPE, "document");
		addAdditionalMetaAttributes(map, metaAttributes);
		map.setNoIndexRead(noIndexRead);
		return map;
	}

	/**
	 * Generate a multimap as needed for the synchronizer
	 * 
	 * @param uri
	 * @param metaAttributes
	 * @param noIndexRead
	 * @return
	 */
	public static AllTypesMultiValueMap createForCategory(final URI uri,
			final Iterator<Pair<URI, Object>> metaAttributes,
			final boolean noIndexRead) {
		final AllTypesMultiValueMap map = create(uri);
		map.add(AttributeURIs.ENTRY_TYPE, "category");
		addAdditionalMetaAttributes(map, metaAttributes);
		map.setNoIndexRead(noIndexRead);
		return map;
	}

	/**
	 * 
	 * Generate a multimap as needed for the synchronizer
	 * 
	 * @param uri
	 * @return
	 */
	private static AllTypesMultiValueMap create(final URI uri) {
		// This is the only creation path, since the constructor is private. Every public factory
		// then adds ENTRY_TYPE under "text", so maps built by them always have a "text" index
		// type.
		final AllTypesMultiValueMap map = new AllTypesMultiValueMap();
		map.setURI(uri);
		return map;
	}

	/**
	 * Associate all values in <code>toAdd</code> with a given attribute.
	 * 
	 * @param indextype
	 * @param name
	 * @param toAdd
	 */
	public void addAll(final String indextype, final URI name,
			final Set<?> toAdd) {
		// The index type map and the value set are created on first use, and values already
		// present are not added again.
		Map<URI, Set<Object>> indexMap = m_map.get(indextype);
		if (indexMap == null) {
			indexMap = new HashMap<URI, Set<Object>>();
			m_map.put(indextype, indexMap);
		}
		Set<Object> valueSet = indexMap.get(name);
		if (valueSet == null) {
			valueSet = new LinkedHashSet<Object>();
			indexMap.put(name, valueSet);
		}
		valueSet.addAll(toAdd);
	}

	/**
	 * Associate the given value with a given attribute.
	 * 
	 * @param indextype
	 * @param name
	 * @param value
	 */
	public void add(final String indextype, final URI name, final Object value) {
		// Same lazy creation as addAll; adding a value that is already there leaves the set
		// unchanged.
		Map<URI, Set<Object>> indexMap = m_map.get(indextype);
		if (indexMap == null) {
			indexMap = new HashMap<URI, Set<Object>>();
			m_map.put(indextype, indexMap);
		}
		Set<Object> valueSet = indexMap.get(name);
		if (valueSet == null) {
			valueSet = new LinkedHashSet<Object>();
			indexMap.put(name, valueSet);
		}
		valueSet.add(value);
	}

	/**
	 * Associate the given value with a given attribute. The default index type
	 * 'text' will be used.
	 * 
	 * @param name
	 * @param value
	 */
	public void add(final URI name, final Object value) {
		add("text", name, value);
	}

	/**
	 * Remove the given value if it is associated with the given attribute.
	 * 
	 * @param indextype
	 * @param name
	 * @param value
	 * @return
	 */
	public boolean remove(final String indextype, final URI name,
			final Object value) {
		final Map<URI, Set<Object>> indexMap = m_map.get(indextype);
		if (indexMap == null) {
			return false;
		}
		final Set<Object> valueSet = indexMap.get(name);
		if (valueSet == null) {
			return false;
		}
		// Removing the last value keeps the empty set under its key, so the attribute still shows
		// up in getAttributes.
		return valueSet.remove(value);
	}

	/**
	 * Remove the given value if it is associated with the given attribute. The
	 * default index type 'text' will be used.
	 * 
	 * @param name
	 * @param value
	 * @return
	 */
	public boolean remove(final URI name, final Object value) {
		return remove("text", name, value);
	}

	/**
	 * Remove all values if they are associated with the given attribute. The
	 * default index type 'text' will be used.
	 * 
	 * @param name
	 * @return
	 */
	public boolean removeAll(final URI name) {
		final Map<URI, Set<Object>> indexMap = m_map.get("text");
		if (indexMap == null) {
			return false;
		}
		final Set<Object> valueSet = indexMap.get(name);
		if (valueSet == null) {
			return false;
		}
		// Empties the set but keeps the key, so containsAttribute stays true. Returns false when
		// the set was already empty.
		return valueSet.removeAll(valueSet);
	}

	/**
	 * Get a set of values depending on the attribute.
	 * 
	 * @param indextype
	 * @param name
	 * @return
	 */
	public Set<Object> get(final String indextype, final URI name) {
		final Map<URI, Set<Object>> indexMap = m_map.get(indextype);
		if (indexMap == null) {
			return null;
		}
		// Returns the live value set, so changes to it alter this map. Returns null when the type
		// or attribute is absent.
		return indexMap.get(name);
	}

	/**
	 * Return whether there is a set of values depending on the given attribute.
	 * 
	 * @param name
	 * @return
	 */
	public boolean containsAttribute(final URI name) {
		// Only the "text" index type is checked.
		return this.getAttributes().contains(name);
	}

	/**
	 * Get all attributes for which values are available. The attributes apply
	 * to the default index type.
	 * 
	 * @return
	 */
	public Set<URI> getAttributes() {
		return getAttributes("text");
	}

	/**
	 * Get all attributes for which values are available
	 * 
	 * @param indexType
	 * @return
	 */
	public Set<URI> getAttributes(final String indexType) {
		final Map<URI, Set<Object>> indexMap = m_map.get(indexType);
		if (indexMap == null) {
			return Collections.<URI>emptySet();
		}
		// Returns the live key view, so removing a key from it removes that attribute and its
		// values.
		return indexMap.keySet();
	}

	/**
	 * Get the internal map storing the values. This method is protected because
	 * it doesn't provide the same functionality of this class and is therefore
	 * only published to subclasses.
	 * 
	 * @param indextype
	 * @return
	 */
	protected Map<URI, Set<Object>> getMap(final String indextype) {
		// Returns the live inner map, or null for an unknown index type.
		return this.m_map.get(indextype);
	}

	@Override
	public String toString() {
		// Output looks like "(text:[a={x,y},b={z}]", and further index types follow with no
		// separator.
		final StringBuffer ret = new StringBuffer("(");
		final Set<String> indextypesSet = m_map.keySet();
		final Iterator<String> indextypeIterator = indextypesSet.iterator();
		while (indextypeIterator.hasNext()) {
			final String indextype = indextypeIterator.next();
			ret.append(indextype + ":[");
			final Map<URI, Set<Object>> indexMap = m_map.get(indextype);
			final Set<URI> attributesSet = indexMap.keySet();
			final Iterator<URI> attributesIterator = attributesSet.iterator();
			while (attributesIterator.hasNext()) {
				final URI attribute = attributesIterator.next();
				ret.append(attribute + "={");
				final Set<Object> valueSet = indexMap.get(attribute);
				final Iterator<Object> valueIterator = valueSet.iterator();
				while (valueIterator.hasNext()) {
					String value = valueIterator.next().toString();
					// long values are shortened to 29 characters plus "..."
					if (value.length() > 32) {
						// A 40-character value becomes its first 29 characters plus "...", 32
						// characters in all.
						value = value.substring(0, 29) + "...";
					}
					ret.append(value);
					if (valueIterator.hasNext()) {
						ret.append(",");
					}
				}
				ret.append("}");
				if (attributesIterator.hasNext()) {
					ret.append(",");
				}
			}
			ret.append("]");
		}
		return ret.toString();
	}

	/**
	 * If this flag is true, the underlying document or category will not be
	 * used as a query element to find other documents like this one.
	 * 
	 * @return
	 */
	public boolean isNoIndexRead() {
		return this.m_noIndexRead;
	}

	/**
	 * If noIndexRead is true, the underlying document or category will not be
	 * used as a query element to find other documents like this one. This is a
	 * way to realize a two-sided relationship between documents that are very
	 * similar.<br>
	 * Thetwo-sided similarity relationship will only work if only one document
	 * is marked noIndexRead==true !!.<br>
	 * As default, this flag is false.
	 * 
	 * @param noIndexRead
	 */
	public void setNoIndexRead(final boolean noIndexRead) {
		this.m_noIndexRead = noIndexRead;
	}
}

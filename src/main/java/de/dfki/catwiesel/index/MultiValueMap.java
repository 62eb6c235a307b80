package de.dfki.catwiesel.index;

import de.dfki.catwiesel.vocabulary.AttributeURIs;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.ontoware.rdf2go.model.node.URI;

/**
 * This class contains data of one index type: attribute URIs, each pointing
 * to a set of values.<br>
 * The constructor adds the {@link AttributeURIs#MY_URI} attribute, holding
 * the URI of the entry.
 * @see IndexManagerQueue#insert(AllTypesMultiValueMap)
 * @see AllTypesMultiValueMap
 */
public class MultiValueMap {

	/**
	 * A map containing an attribute Uri as key and a value list.
	 */
	private Map<URI, Set<Object>> m_map;

	/**
	 * The URI of this entry.
	 */
	private URI m_uri;

	/**
	 * This MultiValueMap shall only be inserted into Structure Indices, but not be read from it.
	 */
	private boolean m_noIndexRead;

	private String m_indexType;

	/**
	 * Creates a MultiValueMap with the map of the given index type taken from an {@link AllTypesMultiValueMap}.
	 */
	public MultiValueMap(String indexType, AllTypesMultiValueMap map){
		m_indexType = indexType;
		// The map from getMap is kept without copying here, so later adds write into that same
		// map.
		m_map = map.getMap(indexType);
		if(m_map == null){
			// A missing index type yields an empty map, so MY_URI is still added.
			m_map = new HashMap<URI, Set<Object>>();
		}
		// The entry URI is stored as a string value, not as a URI object.
		add(AttributeURIs.MY_URI, map.getURI().toString());
		m_uri = map.getURI();
		m_noIndexRead = map.isNoIndexRead();
	}

	/**
	 * Adds <code>value</code> to the AttributeURI's ValueList.
	 * @see IndexManager#addAttribute(URI, URI, Object)
	 */
	public void add(URI attributeURI, Object value){
		Set<Object> values = m_map.get(attributeURI);
		if(values == null){
			// LinkedHashSet keeps insertion order and ignores a value added twice.
			values = new LinkedHashSet<Object>();
			m_map.put(attributeURI, values);
		}
		values.add(value);
	}

	/**
	 * removes <code>value</code> from the AttributeURI's ValueList.
	 * @return false if <code>value</code> was not in the list, else true
	 */
	public boolean remove(URI attributeURI, Object value){
		Set<Object> values = m_map.get(attributeURI);
		if(values == null){
			return false;
		}
		// Removing the last value leaves an empty set, so containsAttribute still returns true.
		return values.remove(value);
	}


	/**
	 * Removes a whole value list from that map.
	 * @return the removed value list, or null if there was none
	 */
	public Set<Object> remove(URI attributeURI){
		return m_map.remove(attributeURI);
	}

	/**
	 * Returns the value list of an attribute, or null if there is none.
	 */
	public Set<Object> get(URI attributeURI){
		return m_map.get(attributeURI);
	}

	/**
	 * indicates wether the attribute URI exists.
	 * @return true, if attribute URI exists, else false
	 */
	public boolean containsAttribute(URI attributeURI){
		return m_map.containsKey(attributeURI);
	}

	/**
	 * Gets the index type for this {@link MultiValueMap}.
	 */
	public String getIndexType(){
		return m_indexType;
	}

	/**
	 * @see Map#keySet()
	 */
	public Set<URI> attributeSet(){
		// Live key view; removing from it removes attributes from this map.
		return m_map.keySet();
	}

	@Override
	public String toString(){
		StringBuffer buffer = new StringBuffer(m_indexType + "(");
		Set<URI> attributes = m_map.keySet();

		for(Iterator<URI> iterator = attributes.iterator(); iterator.hasNext();){
			URI attribute = iterator.next();

			buffer.append(attribute + "={");

			Set<Object> values = m_map.get(attribute);

			for(Iterator<Object> valueIterator = values.iterator(); valueIterator.hasNext();){
				String value = valueIterator.next().toString();
				//shorten long values
				if(value.length() > 32){
					value = value.substring(0, 29) + "...";
				}
				buffer.append(value);

				if(valueIterator.hasNext()){
					buffer.append(",");
				}
			}

			buffer.append("}");

			if(iterator.hasNext()){
				buffer.append(",");
			}
		}
		buffer.append(")");

		return buffer.toString();
	}

	public URI getUri() {
		return m_uri;
	}

	public boolean isNoIndexRead() {
		return m_noIndexRead;
	}
}

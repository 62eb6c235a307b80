package de.dfki.catwiesel.index.lucene.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.ontoware.rdf2go.model.node.URI;

/**
 * Keeps every parent-child relation in both directions so it can be looked up from either end.
 * Both maps are always filled and cleared together.
 */
public class CategoryStructureCache {

	/** load factor of the underlying hash maps */
	private static final float LOAD_FACTOR = 0.75f;

	/**
	 * maps from the uri of the parents to the uris of their children
	 */
	private Map < URI, Set < URI > > m_parentToChildCache;
	
	/**
	 * maps from the uri of the children to the uris of their parents
	 */
	private Map < URI, Set < URI > > m_childToParentCache;
	
	/**
	 * size limit for the underlying data structures
	 */
	private int m_maxSize;
	
	/**
	 * configures the cache. Note that the cache requires twice as much memory, because it is composed of two hash maps.<br>
	 * Each of the two works on maxSize entries.
	 * @param maxSize
	 */
	public CategoryStructureCache(
		final int maxSize
	) {
		m_maxSize = maxSize;
		// Sized so that maxSize entries fit without a rehash at the 0.75 load factor. For example,
		// maxSize 300 gives ceil(400.0) + 1 = 401.
		final int capacity = (int) Math.ceil(maxSize / (double) LOAD_FACTOR) + 1;
		m_parentToChildCache = new HashMap< URI, Set < URI > >(capacity, LOAD_FACTOR);
		m_childToParentCache = new HashMap< URI, Set < URI > >(capacity, LOAD_FACTOR);
	}
	
	/**
	 * adds a relation between the given parent and it's child
	 * @param parentUri
	 * @param childUri
	 */
	public void putRelation(
		final URI parentUri,
		final URI childUri
	) {
		// The limit applies to the sum of both maps. It is checked before inserting, so the
		// relation being added survives the flush.
		if (m_parentToChildCache.size() + m_childToParentCache.size() >= 2 * m_maxSize) {
			flush();
		}
		
		Set < URI > uris = m_parentToChildCache.get(parentUri);
		if (uris == null) {
			uris = new HashSet< URI >();
			m_parentToChildCache.put(parentUri, uris);
		}
		uris.add(childUri);
		
		uris = m_childToParentCache.get(childUri);
		if (uris == null) {
			uris = new HashSet< URI >();
			m_childToParentCache.put(childUri, uris);
		}
		uris.add(parentUri);
	}

	/**
	 * removes the relation between the two uris
	 * @param parentUri
	 * @param childUri
	 */
	public void removeRelation(final URI parentUri, final URI childUri) {
		Set<URI> uris = m_parentToChildCache.get(parentUri);
		if (uris != null) {
			// The set is kept even when it becomes empty, and its key still counts toward the
			// flush limit.
			uris.remove(childUri);
		}
		
		uris = m_childToParentCache.get(childUri);
		if (uris != null) {
			uris.remove(parentUri);
		}
	}
	
	/**
	 * decides whether or not the given elements are a in a parent child relation.
	 * @param parent
	 * @param child
	 * @return
	 */
	public boolean related(final URI parent, final URI child) {
		
		// Only the child-to-parent map is consulted.
		final Set<URI> uris = m_childToParentCache.get(child);
		if (uris != null && uris.contains(parent)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * returns the parents of the given child as stored by the cache
	 * @param child
	 * @return
	 */
	public Set < URI > getParents(final URI child) {

		// A stored set is the live one held by the map, and changes to it alter the cache. When
		// nothing is stored, a fresh empty set is returned and not kept.
		final Set<URI> toReturn = m_childToParentCache.get(child);
		if (toReturn == null) {
			return new HashSet<URI>();
		}
		return toReturn;
	}
	
	/**
	 * returns the children of the given parent as stored by the cache
	 * @param parent
	 * @return
	 */
	public Set < URI > getChildren(final URI parent) {
		final Set<URI> toReturn = m_parentToChildCache.get(parent);
		if (toReturn == null) {
			return new HashSet<URI>();
		}
		return toReturn;
	}
	
	/**
	 * hands the cached relations to writeCache and clears the cache
	 */
	public void flush() {
		// Runs before the clear so that writeCache still sees every relation.
		writeCache();
		m_parentToChildCache.clear();
		m_childToParentCache.clear();
	}

	/** persisting the cached relations is not implemented */
	private void writeCache() {
	}
}

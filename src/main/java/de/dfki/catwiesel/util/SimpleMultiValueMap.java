package de.dfki.catwiesel.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This class is to hold common multi value tables. Each key can point to
 * several values.
 * 
 *
 * @param <K>
 * @param <V>
 */
public class SimpleMultiValueMap<K, V> {

	/**
	 * the actual map storing subValues
	 */
	private Map<K, Set<V>> m_map = null;

	/**
	 * Optimization parameter
	 */
	private int m_initialCapacity = -1;

	/**
	 * -1 means "not set". Both values must be positive before add uses them.
	 */
	private float m_loadFactor = -1;
	/**
	 * Default construtor, creates the underlying map.
	 */
	public SimpleMultiValueMap() {
		m_map = new HashMap<K, Set<V>>();
	}

	/**
	 * Adds a key and value to the map. If the same values are added several
	 * times, they are stored only once
	 * 
	 * @param key
	 *            key
	 * @param value
	 *            element to be added to the list
	 */
	public void add(final K key, final V value) {

		Set<V> values = m_map.get(key);
		if (values == null) {

			// not yet existinf
			if (m_initialCapacity > 0 && m_loadFactor > 0) {
				values = new HashSet<V>(m_initialCapacity, m_loadFactor);
			} else {
				values = new HashSet<V>();
			}
			m_map.put(key, values);
		}

		// add to list only if not already existing
		values.add(value);
	}

	/**
	 * Removes a value for a key
	 * 
	 * @param key
	 *            key
	 * @param value
	 *            element to be removedd from the list
	 * @return TRUE if removed, FALSE if key or value didn't exist
	 */
	public boolean remove(final K key, final V value) {
		boolean toReturn = true;

		final Set<V> values = m_map.get(key);
		if (values == null) {
			toReturn = false;
		} else {
			// Removing the last value keeps the key with an empty set, so containsKey stays true
			// and size still counts it.
			toReturn = values.remove(value);
		}

		return toReturn;
	}

	/**
	 * Removes a key for to map. This also removes all values for this key..
	 * 
	 * @param key
	 *            the key to be removed
	 * @return the list of removed value inputs. NULL if didn't exist
	 */
	public Set<V> remove(final K key) {

		// Returns the removed set itself. It is null if the key was absent.
		return m_map.remove(key);
	}

	/**
	 * Returns the list of values pointing to a key. This is a reference to the
	 * underlying collection!
	 * 
	 * @param key
	 *            the key of which the values should be returned
	 * @return and empty list for a key that doesnt exist. NEVER returns NULL.
	 */
	public Set<V> get(final K key) {
		Set<V> toReturn = null;

		// For an unknown key the new empty set is not stored in the map, so adding to it changes
		// nothing here.
		if (m_map.containsKey(key)) {
			toReturn = m_map.get(key);

		} else {
			// key didn't exist
			toReturn = new HashSet<V>();
		}

		return toReturn;
	}

	/**
	 * Checks if a key is in the map
	 * @param key the key to be tested
	 * @return TRUE if the key is in the map, FALSE otherwise
	 */
	public boolean containsKey(final K key) {
		return m_map.containsKey(key);
	}

	/**
	 * Returns a set of the keys of this multimap. This is a reference to the underlying
	 * Set! Do NOT modify!
	 * @return the key set
	 */
	public Set<K> getKeys() {
		return m_map.keySet();
	}

	/**
	 * @return the number of keys in the map
	 */
	public int size() {
		return m_map.size();
	}

	@Override
	public String toString() {
		String toReturn = "[";
		for (final Iterator<K> iter = m_map.keySet().iterator(); iter.hasNext();) {
			final K key = iter.next();

			// The output still being "[" means no entry has been written yet, so commas go only
			// between entries.
			if (!toReturn.equals("[")) {
				toReturn += ",";
			}

			toReturn += key + "={";

			final Set<V> valueList = m_map.get(key);
			for (final Iterator<V> iterator = valueList.iterator(); iterator
					.hasNext();) {
				final V value = iterator.next();
				toReturn += value;

				// Non-String values get their class name appended. With key k and values "x" and
				// 3, the entry reads k={x;3(Type:java.lang.Integer);}. The set order is not fixed.
				if (!(value instanceof String)) {
					toReturn += "(Type:" + value.getClass().getName() + ")";
				}

				toReturn += ";";

			}
			toReturn += "}";
		}
		toReturn += "]";

		return toReturn;
	}

	/**
	 * <p>
	 * sets the initial capacity and the load factor of the underlying hash set
	 * created for every new entry.
	 * 
	 * </p>
	 * <p>
	 * The initial capacity is an estimate of the number of elements in each of the
	 * list (set). Hence the overall space is the number of list times this number
	 * times the size of an element.
	 * </p>
	 * <p>
	 * The load factor is a mechanism to set to cope with resizing. For example, the
	 * standard load factor of a hash set is 0.75. It indicates that 75% of
	 * the capacity of a hash set can be filled with elements. After that, its resized
	 * to 2*capacity. For such a standard case, load factor and the initial capacity is
	 * not really of interest. But let's assume that the list are very long and we
	 * know, that the ratio of added elements / the capacity will always be close to 1
	 * (for example when always adding 50 elements and capacity is 49). In that case,
	 * it is beneficial to increase the load factor as no re-sizing is required (hash
	 * sets can't shrink)
	 * </p>
	 * <code>HashSet tmp = new HashSet(initialCapacity, loadFactor)</code>
	 * @param initialCapacity parameters of hash set for new list
	 * @param loadFactor parameters of hash set for new list
	 */
	public void setInitialCapacityAndLoadFactor(final int initialCapacity,
			final float loadFactor) {
		// Only sets created by later add calls for new keys use these values. Existing sets keep
		// their sizing.
		m_initialCapacity = initialCapacity;
		m_loadFactor = loadFactor;
	}

}

/*
 * Mutable two-field holder: getKey and getFirst return the same field, and getValue and getSecond
 * return the other.
 */
package de.dfki.catwiesel.util;

/**
 * Holds a pair of objects (terms)
 */
public class Pair<K, V> {
    private K m_key;
    private V m_value;

    public Pair(K key, V value) {
        m_key = key;
        m_value = value;
    }

    public K getKey() {
        return m_key;
    }

    public K getFirst() {
        return m_key;
    }

    public V getSecond() {
        return m_value;
    }

    public V getValue() {
        return m_value;
    }

    /**
     * Returns the replaced value, like Map.Entry.setValue; the key cannot be changed after
     * construction.
     */
    public V setValue(V newValue) {
        V oldValue = m_value;
        m_value = newValue;
        return oldValue;
    }

    @Override
    public String toString() {
        return m_key + " -> " + m_value;
    }
}

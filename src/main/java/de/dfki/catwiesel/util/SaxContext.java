package de.dfki.catwiesel.util;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * This classes represents a context in sax. It is an ordered list of elements.
 * 
 * 
 */
public class SaxContext {

	/**
	 * A list of context strings that build the context in an ordered way
	 */
	private LinkedList<String> m_context = null;

	/**
	 * Default construtor
	 */
	public SaxContext() {
		m_context = new LinkedList<String>();
	}

	/**
	 * constructor for one element
	 * 
	 * @param element
	 */
	public SaxContext(final String element) {
		this();
		m_context.addLast(element);
	}

	/**
	 * constructor for two elements
	 * 
	 * @param element1
	 * @param element2
	 */
	public SaxContext(final String element1, final String element2) {
		this();
		m_context.addLast(element1);
		m_context.addLast(element2);
	}

	/**
	 * Adds an element to the encapsulated one
	 * 
	 * @param newContext
	 */
	public void addToContext(final String newContext) {
		m_context.addLast(newContext);
	}

	/**
	 * Removes the last element of the context, which has to be the given one
	 * 
	 * @param toRemove
	 */
	public void removeFromContext(final String toRemove) {
		// removeLast runs before the comparison, so the last element is gone even when the
		// exception is thrown. An empty context throws NoSuchElementException rather than this
		// RuntimeException.
		if (!m_context.removeLast().equals(toRemove)) {
			throw new RuntimeException(
					"Illegal sax context, can't remove element " + toRemove);
		}
	}

	/**
	 * Checks if the current context represents the input. This method only
	 * returns true if the input is a sub-set of the current context for the
	 * right elements.
	 * 
	 * @param element
	 *            the element to be checked
	 * @return true if the end of the current context matches the input
	 *         completely, false otherwise
	 */
	public boolean isRepresenting(final SaxContext element) {
		// Suffix match from the right: the context [a, b, c] represents [b, c] and [c] but not [a,
		// b]. An empty argument always matches.
		boolean toReturn = true;

		// first check size
		if (element.m_context.size() <= m_context.size()) {

			// go through all elements
			for (int i = 0; i < element.m_context.size() && toReturn; i++) {

				// if not same FALSE
				if (!m_context.get(m_context.size() - i - 1).equals(
						element.m_context.get(element.m_context.size() - i - 1))) {
					toReturn = false;
				}
			}
		} else {
			// too short here
			toReturn = false;

		}

		return toReturn;
	}

	/**
	 * Checks if the current context represents the input. This method only
	 * returns true if the input is a sub-set of the current context for the
	 * right elements.
	 * 
	 * @param subContext
	 *            the subcontext to be checked
	 * @return true if the end of the current context matches the input
	 *         completely, false otherwise
	 */
	public boolean isRepresenting(final String[] subContext) {
		// Same suffix rule as the SaxContext variant, with the array's last entry compared against
		// this context's last element.
		boolean toReturn = true;

		// first check size
		if (subContext.length <= m_context.size()) {

			// go through all elements
			for (int i = 0; i < subContext.length && toReturn; i++) {

				// if not same FALSE
				if (!m_context.get(m_context.size() - i - 1).equals(
						subContext[subContext.length - i - 1])) {
					toReturn = false;
				}
			}
		} else {
			// too short here
			toReturn = false;

		}

		return toReturn;
	}

	/**
	 * Checks if the current context represents the complete input. It is a
	 * bit more restrictive as the other method.
	 * 
	 * @param simpleContext
	 * @return true if the context consists of exactly this element
	 */
	public boolean isRepresenting(final String simpleContext) {
		boolean toReturn = true;

		// True only for a context of exactly one element, so [x] represents "x" but [a, x] does
		// not.
		if (m_context.size() != 1 || !m_context.getFirst().equals(simpleContext)) {
			toReturn = false;
		}

		return toReturn;
	}

	/**
	 * Returns a string representation of the context
	 * @return the elements enclosed in "<* " and "*>"
	 */
	@Override
	public String toString() {
		String toReturn = "<* ";

		for (final Iterator<String> iterator = m_context.iterator(); iterator
				.hasNext();) {
			final String element = iterator.next();
			toReturn += element + " ";
		}

		toReturn += "*>";

		return toReturn;
	}

	@Override
	public boolean equals(final Object obj) {
		// Equal only when both lists hold the same elements in the same order. hashCode uses the
		// same list, so the two stay consistent.
		if (obj instanceof SaxContext) {
			return m_context.equals(((SaxContext) obj).m_context);
		} else {
			// not even of the right type
			return false;
		}
	}

	@Override
	public int hashCode() {
		return m_context.hashCode();
	}

}

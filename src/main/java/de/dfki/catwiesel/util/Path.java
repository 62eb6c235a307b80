/*
 * An ordered list of categories whose text form joins the string of each category with arrows.
 */
package de.dfki.catwiesel.util;

import de.dfki.catwiesel.document.Category;

import java.util.Iterator;
import java.util.LinkedList;

public class Path extends LinkedList<Category> {
	private static final long serialVersionUID = -9201369327043787985L;

	public Path() {
		super();
	}
	
	/**
	 * Copies the element references into a new list, so later adds or removes on either path leave
	 * the other unchanged.
	 */
	public Path(Path path) {
		super(path);
	}

	@Override
	public String toString() {
		Iterator<Category> iterator;
		StringBuffer toReturn;
		Category current;
		
		iterator = iterator();
		toReturn = new StringBuffer();
		while (iterator.hasNext()) {
			current = iterator.next();
			toReturn.append(current);
			// The separator goes only between elements: [a, b, c] prints as a->b->c, and an empty
			// path prints as an empty string.
			if (iterator.hasNext()) {
				toReturn.append("->");
			}
		}
		return toReturn.toString();
	}
}

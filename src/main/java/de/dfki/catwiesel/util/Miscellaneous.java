/*
 * Converts a list of documents into an insertion-ordered set of categories, and fails on the first
 * element that is not a Category.
 */
package de.dfki.catwiesel.util;

import de.dfki.catwiesel.document.Category;
import de.dfki.catwiesel.document.Document;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Miscellaneous {
	public static Set<Category> documentListToSetOfCategories(List<Document> toConvert) {
		// LinkedHashSet keeps the order of the list and drops repeated elements.
		LinkedHashSet<Category> toReturn = new LinkedHashSet<Category>();
		Iterator<Document> iterator = toConvert.iterator();
		while(iterator.hasNext()) {
			Document element = iterator.next();
			if (element instanceof Category) {
				toReturn.add((Category)element);
			} else {
				// Aborts the whole conversion, so no partial set is returned.
				throw new RuntimeException("Illegal element in inner generic instance: list surprisingly contains a non category");
			}
		}
		return toReturn;
	}
}

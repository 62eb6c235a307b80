package de.dfki.catwiesel.util;

import de.dfki.catwiesel.document.Document;

import java.util.List;
import java.util.logging.Logger;

/**
 * Base class for all result lists returned by a search.
 * 
 */
public abstract class ResultList {

	/**
	 * Default logger for this class.
	 */
	protected static Logger m_logger = Logger.getLogger(ResultList.class.getPackage().getName() + "#ResultList");

	/**
	 * Returns the rated document at the given index.
	 * 
	 * @param i the index to look for
	 * @return the rated document at index i
	 */
	public abstract RatedDocument getDocument(int i);

	/**
	 * Returns all results as List of Document objects.
	 * 
	 * @return List of Document objects.
	 */
	public abstract List<Document> getDocuments();

	/**
	 * Checks whether the list contains the given Document.
	 * 
	 * @param d the document to find.
	 * @return true if the document was found, false otherwise.
	 */
	public abstract boolean contains(RatedDocument d);

	/**
	 * Post-processing, use this method after adding items to the list.
	 * 
	 * This method must sort the list, or set a sorted flag
	 * that enables fast sorted access to the members.
	 */
	public abstract void sort();

	/**
	 * Gets the number of results in this list.
	 * No duplicate check is done, so it is possible that a search
	 * hits the same document twice in two different indices.
	 * 
	 * @return the number of results in this list.
	 */
	public abstract int size();

	/**
	 * Creates a list of documents that are contained in both lists.
	 * Relevance is merged with the average operator.
	 * 
	 * @param list1 the first list of documents to include.
	 * @param list2 the second list of documents to include.
	 * @return a list of intersected documents.
	 */
	public static ResultList getIntersection(ResultList list1, ResultList list2){
		// Compares every pair, so this makes size1 × size2 getDocument calls. A document held
		// twice in one list is matched once per copy, which gives duplicate entries.
		getLogger().fine("building intersection of ResultLists");
		CatwieselResultList toReturn = new CatwieselResultList();
		for (int i = 0; i < list1.size(); i++) {
			RatedDocument rd1 = list1.getDocument(i);
			for (int j = 0; j < list2.size(); j++) {
				RatedDocument rd2 = list2.getDocument(j);
				if (rd1.equals(rd2)) {
					// Keeps list1's document with the averaged rating; for example, 0.8 and 0.4
					// give 0.6.
					toReturn.addDocument(ResultList.merge(rd1,rd2));
				}
			}
		}
		toReturn.sort();
		return toReturn;
	}
	/**
	 * Creates the union of two Document lists.
	 * 
	 * @param list1 the first list of documents to include.
	 * @param list2 the second list of documents to include.
	 * @return a list containing the documents of both lists.
	 */
	public static ResultList getUnion(ResultList list1, ResultList list2){
		// Duplicates are not removed: a document in both lists appears twice, each time with its
		// own rating.
		getLogger().fine("building union of ResultLists");
		CatwieselResultList toReturn = new CatwieselResultList();

		for (int i = 0; i < list1.size(); i++) {
			toReturn.addDocument(list1.getDocument(i));
		}
		for (int i = 0; i < list2.size(); i++) {
			toReturn.addDocument(list2.getDocument(i));
		}
		toReturn.sort();
		return toReturn;
	}
	
	/**
	 * Merges relevance of two rated documents that are equal.
	 * 
	 * @param d1 the first document to merge into one score.
	 * @param d2 the second document to merge into one score.
	 * @return a rated document with the average rating of both.
	 */
	private static RatedDocument merge(RatedDocument d1, RatedDocument d2){
		return new RatedDocument(d1.getDocument(), (d1.getRating()+d2.getRating())/2);
	}

	/**
	 * Get logger instance for this ResultList
	 * 
	 * @return logger instance
	 */
	public static Logger getLogger() {
		// Shared by all subclasses. The logger is named after the package plus "#ResultList", i.e.
		// "de.dfki.catwiesel.util#ResultList".
		return m_logger;
	}
}

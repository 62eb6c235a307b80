package de.dfki.catwiesel.util;

import de.dfki.catwiesel.document.Document;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Result list held in memory, used where results are combined or built without an index.
 * Documents are kept in the order they were added (duplicates too) until sort() puts the best
 * rated first.
 */
public class CatwieselResultList extends ResultList {

	private List<RatedDocument> m_ratedDocuments = new ArrayList<RatedDocument>();

	/**
	 * Appends a rated document to the list.
	 * 
	 * @param ratedDocument the document to append
	 */
	public void addDocument(RatedDocument ratedDocument) {
		m_ratedDocuments.add(ratedDocument);
	}

	@Override
	public RatedDocument getDocument(int i) {
		return m_ratedDocuments.get(i);
	}

	@Override
	public List<Document> getDocuments() {
		List<Document> toReturn = new ArrayList<Document>(m_ratedDocuments.size());
		for (RatedDocument ratedDocument : m_ratedDocuments) {
			toReturn.add(ratedDocument.getDocument());
		}
		return toReturn;
	}

	@Override
	public boolean contains(RatedDocument d) {
		return m_ratedDocuments.contains(d);
	}

	/**
	 * Sorts by rating, the best rated document first.
	 */
	@Override
	public void sort() {
		Collections.sort(m_ratedDocuments, Collections.reverseOrder());
	}

	@Override
	public int size() {
		return m_ratedDocuments.size();
	}
}

package de.dfki.catwiesel.util;

import de.dfki.catwiesel.document.Document;

/**
 * Wrapper for a scored document object that should be sorted 
 * according to a certain score.
 * 
 *
 */
public class RatedDocument implements Comparable<RatedDocument>{
	
	private double m_rating;
	private Document m_document;

	/**
	 * Constructor
	 * 
	 * @param document Document
	 * @param rating double score determined by utility function
	 */
	public RatedDocument(Document document, double rating) {
		m_document = document;
		m_rating = rating;
	}
	
	public Document getDocument() {
		return m_document;
	}

	public double getRating() {
		return m_rating;
	}

	/**
	 * Set the rating as double score
	 * 
	 * @param rating double score determined by utility function
	 */
	public void setRating(double rating) {
		m_rating = rating;
	}
	
	/**
	 * Equality if the document objects are equal
	 * 
	 * @param o object to check 
	 */
	@Override
	public boolean equals(Object o){
		// Equality ignores the rating, while compareTo looks only at the rating. Two entries for
		// one document with different ratings are therefore equal but do not compare as 0.
		if(o instanceof RatedDocument){
			RatedDocument rd = (RatedDocument)o;
			if(rd.m_document.equals(this.m_document)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Hash code of the document, as equality depends on the document alone
	 */
	@Override
	public int hashCode(){
		return m_document.hashCode();
	}
	
	@Override
	public int compareTo(RatedDocument rd) {
		// Ascending, lowest rating first. Because only < and > are used, NaN compares equal to any
		// rating.
		if(m_rating>rd.m_rating){
			return 1;
		}else if(m_rating<rd.m_rating){
			return -1;
		}else{
			return 0;
		}
	}
	
	@Override
	public String toString(){
		return "(doc="+this.m_document+",score="+this.m_rating+")";
	}
	
}

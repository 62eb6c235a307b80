package de.dfki.catwiesel.util;

/**
 * An ordered item, store it in sorted fashion using
 * Java collections.
 * 
 */
public class RankedItem implements Comparable<RankedItem>{
	
	/**
	 * The ranked item.
	 */
	private Object m_item;
	
	/**
	 * Score used for ranking.
	 */
	private double m_score;
	
	/**
	 * Constructor
	 * 
	 * @param item item get ranked
	 */
	public RankedItem(Object item){
		// The score stays 0.0 until setScore is called.
		m_item = item;
	}

	/**
	 * Constructor
	 * Ranking is performed according 
	 * to the score parameter.
	 * 
	 * @param item item for ranking purposes 
	 * @param score ranking score
	 */
	public RankedItem(Object item, double score){
		m_item = item;
		m_score = score;
	}
	
	/**
	 * Returns the score in double format.
	 * 
	 * @return double score 
	 */
	public double getScore(){
		return m_score;
	}
	
	/**
	 * Sets the score in double format
	 * 
	 * @param score ranking score
	 */
	public void setScore(double score){
		m_score = score;
	}
	
	/**
	 * Returns the item
	 * 
	 * @return item
	 */
	public Object getItem(){
		return m_item;
	}

	/**
	 * Compares two RankedItems by score, to order them accordingly
	 * 
	 * @param rankedItem the RankedItem to compare with
	 */
	@Override
	public int compareTo(RankedItem rankedItem) {
		// Ascending by score. Equal scores compare as 0, so a sorted set keeps only one item per
		// score; NaN compares equal to every score.
		int toReturn = 0;
		
		if (m_score > rankedItem.m_score) {
			toReturn = 1;
		} else if ( m_score < rankedItem.m_score) {
			toReturn = -1;
		} else {
			toReturn = 0;
		}
		
		return toReturn;
	}
}

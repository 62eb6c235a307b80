package de.dfki.catwiesel.index;

/**
 * helper interface, manipulating the info document
 *
 */
public interface InfoDocAccessor {

	/**
	 * sets the unique instance id.
	 */
	@Deprecated
	public void setUniqueIdOfIndex(String uniqueIdOfIndex);

	/**
	 * returns the unique instance id.
	 */
	public String getUniqueIdOfIndex();
	
	/**
	 * returns the maximum of the last given URI number.
	 */
	public long getMaxURINumber();
	
	/**
	 * Stores the value that getMaxURINumber reports as the last given URI number.
	 */
	public void saveMaxURINumber(long maxURINumber);
	
	/**
	 * indicates whether an update is needed.
	 */
	@Deprecated
	public boolean needsUpdate();

}

package de.dfki.catwiesel.index;

/**
 * Defines which synchronization mechanism should be used
 * for index actions.
 */
public enum SynchronizationType {

	/**
	 * Declaration order fixes ordinal() and compareTo, so reordering changes both.
	 */
	NON_THREAD_SAFE,

	THREAD_SAFE,

	INDEX_SAFE,

	AUTOMATIC
}

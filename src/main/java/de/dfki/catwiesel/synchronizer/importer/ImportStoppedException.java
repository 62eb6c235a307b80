/*
 * Reports a stopped import as a SAXException, so it can be thrown from SAX handler methods, whose
 * signatures declare SAXException.
 */
package de.dfki.catwiesel.synchronizer.importer;

import org.xml.sax.SAXException;

public class ImportStoppedException extends SAXException {

	private static final long serialVersionUID = 1819216289545459024L;

	public ImportStoppedException() {
		super();
	}
	
	/**
	 * SAXException keeps the wrapped exception, which getException returns.
	 */
	public ImportStoppedException(Exception e) {
		super(e);
	}

	public ImportStoppedException(String message, Exception e) {
		super(message, e);
	}

	public ImportStoppedException(String message) {
		super(message);
	}
	
}

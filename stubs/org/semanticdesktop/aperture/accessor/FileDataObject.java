/*
 * Replacement for Aperture's FileDataObject, as Aperture is served by no registry: a crawled
 * object with binary content.
 */
package org.semanticdesktop.aperture.accessor;

import java.io.IOException;
import java.io.InputStream;

/**
 * A crawled object with content, such as a file or a web page.
 */
public interface FileDataObject extends DataObject {

	/**
	 * @return the content of the object
	 * @throws IOException if the content cannot be read
	 */
	InputStream getContent() throws IOException;
}

/*
 * Replacement for Aperture's MessageDataObject, as Aperture is served by no registry: a crawled
 * mail message.
 */
package org.semanticdesktop.aperture.accessor;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

/**
 * A crawled mail message.
 */
public interface MessageDataObject extends DataObject {

	/**
	 * @return the message
	 * @throws MessagingException if the message cannot be read
	 */
	MimeMessage getMimeMessage() throws MessagingException;
}

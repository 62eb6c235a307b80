/*
 * Part of the replacement of Aperture, which no registry serves: the data objects that the
 * crawlers in stubs/ hand to their handler.
 */
package org.semanticdesktop.aperture.accessor.base;

import java.io.IOException;
import java.io.InputStream;

import javax.mail.internet.MimeMessage;

import org.ontoware.rdf2go.model.node.URI;
import org.semanticdesktop.aperture.accessor.DataObject;
import org.semanticdesktop.aperture.accessor.FileDataObject;
import org.semanticdesktop.aperture.accessor.FolderDataObject;
import org.semanticdesktop.aperture.accessor.MessageDataObject;
import org.semanticdesktop.aperture.rdf.RDFContainer;

/**
 * A crawled object with its metadata and, for files, its content.
 */
public class DataObjectBase implements DataObject {

	private URI m_id;

	private RDFContainer m_metadata;

	/** the content, null for folders */
	protected InputStream m_content;

	/**
	 * @param id the identifier of the object
	 * @param metadata the metadata of the object
	 * @param content the content of the object (closed by dispose), or null
	 */
	public DataObjectBase(URI id, RDFContainer metadata, InputStream content) {
		m_id = id;
		m_metadata = metadata;
		m_content = content;
	}

	@Override
	public URI getID() {
		return m_id;
	}

	@Override
	public RDFContainer getMetadata() {
		return m_metadata;
	}

	@Override
	public void dispose() {
		try {
			if (m_content != null) {
				m_content.close();
			}
		} catch (IOException e) {
			// nothing left to release
		}
		m_metadata.dispose();
	}

	/**
	 * A crawled object with content.
	 */
	public static class File extends DataObjectBase implements FileDataObject {

		/**
		 * @param id the identifier of the object
		 * @param metadata the metadata of the object
		 * @param content the content of the object (closed by dispose)
		 */
		public File(URI id, RDFContainer metadata, InputStream content) {
			super(id, metadata, content);
		}

		@Override
		public InputStream getContent() {
			return m_content;
		}
	}

	/**
	 * A crawled folder.
	 */
	public static class Folder extends DataObjectBase implements FolderDataObject {

		/**
		 * @param id the identifier of the folder
		 * @param metadata the metadata of the folder
		 */
		public Folder(URI id, RDFContainer metadata) {
			super(id, metadata, null);
		}
	}

	/**
	 * A crawled mail message.
	 */
	public static class Message extends DataObjectBase implements MessageDataObject {

		private MimeMessage m_message;

		/**
		 * @param id the identifier of the message
		 * @param metadata the metadata of the message
		 * @param message the message
		 */
		public Message(URI id, RDFContainer metadata, MimeMessage message) {
			super(id, metadata, null);
			m_message = message;
		}

		@Override
		public MimeMessage getMimeMessage() {
			return m_message;
		}
	}
}

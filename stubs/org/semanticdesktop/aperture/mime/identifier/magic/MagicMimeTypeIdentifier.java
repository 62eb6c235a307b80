/*
 * Replacement for Aperture's MagicMimeTypeIdentifier, as Aperture is served by no registry. It
 * hands the detection on to Apache Tika's MIME type repository and reports Tika's names under the
 * names that the document store expects (text/xml for every kind of XML, audio/mpeg3,
 * application/vnd.ms-office).
 */
package org.semanticdesktop.aperture.mime.identifier.magic;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.mime.MediaType;
import org.apache.tika.mime.MimeTypes;
import org.apache.tika.mime.MimeTypesFactory;
import org.ontoware.rdf2go.model.node.URI;
import org.semanticdesktop.aperture.mime.identifier.MimeTypeIdentifier;

/**
 * Identifies MIME types by magic bytes and file name.
 */
public class MagicMimeTypeIdentifier implements MimeTypeIdentifier {

	private static final Map<String, String> NAMES = new HashMap<String, String>();
	static {
		NAMES.put("application/xml", "text/xml");
		NAMES.put("audio/mpeg", "audio/mpeg3");
		NAMES.put("application/x-tika-msoffice", "application/vnd.ms-office");
	}

	private MimeTypes m_mimeTypes;

	/**
	 * Uses Tika's built-in MIME type definitions.
	 */
	public MagicMimeTypeIdentifier() {
		m_mimeTypes = MimeTypes.getDefaultMimeTypes();
	}

	/**
	 * Uses the MIME type definitions (Tika's mime-types XML format) of a class path resource or
	 * file of this name, in addition to the built-in ones.
	 *
	 * @param mimeConfiguration the resource or file name
	 */
	public MagicMimeTypeIdentifier(String mimeConfiguration) {
		try {
			URL custom = getClass().getClassLoader().getResource(mimeConfiguration);
			if (custom == null) {
				custom = new File(mimeConfiguration).toURI().toURL();
			}
			m_mimeTypes = MimeTypesFactory.create(MimeTypes.class.getResource("/org/apache/tika/mime/tika-mimetypes.xml"), custom);
		} catch (Exception e) {
			throw new IllegalArgumentException("Cannot read MIME type definitions " + mimeConfiguration, e);
		}
	}

	@Override
	public int getMinArrayLength() {
		return m_mimeTypes.getMinLength();
	}

	@Override
	public String identify(byte[] firstBytes, String fileName, URI uri) {
		Metadata metadata = new Metadata();
		String name = fileName;
		if (name == null && uri != null) {
			String path = java.net.URI.create(uri.toString()).getPath();
			name = path == null ? null : new File(path).getName();
		}
		if (name != null) {
			metadata.set(TikaCoreProperties.RESOURCE_NAME_KEY, name);
		}
		try {
			MediaType type = m_mimeTypes.detect(firstBytes == null ? null : new ByteArrayInputStream(firstBytes), metadata);
			if (type == null || MediaType.OCTET_STREAM.equals(type)) {
				return null;
			}
			if (m_mimeTypes.getMediaTypeRegistry().isSpecializationOf(type.getBaseType(), MediaType.APPLICATION_XML)) {
				return NAMES.get(MediaType.APPLICATION_XML.toString());
			}
			String typeName = type.getBaseType().toString();
			return NAMES.getOrDefault(typeName, typeName);
		} catch (IOException e) {
			return null;
		}
	}
}

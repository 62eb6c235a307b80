/*
 * Replacement for Aperture's DefaultExtractorRegistry, as Aperture is served by no registry. It
 * hands extraction on to Apache Tika: every MIME type that one of Tika's parsers on the class
 * path reads (or a subtype of one) gets the Tika extractor.
 */
package org.semanticdesktop.aperture.extractor.impl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.tika.mime.MediaType;
import org.apache.tika.mime.MediaTypeRegistry;
import org.apache.tika.mime.MimeTypes;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.semanticdesktop.aperture.extractor.ExtractorFactory;
import org.semanticdesktop.aperture.extractor.ExtractorRegistry;

/**
 * Serves the Tika extractor for the MIME types that Tika reads.
 */
public class DefaultExtractorRegistry implements ExtractorRegistry {

	private static final MediaTypeRegistry TYPES = MimeTypes.getDefaultMimeTypes().getMediaTypeRegistry();

	private Set<MediaType> m_types = new HashSet<MediaType>();

	private ExtractorFactory m_factory = () -> new TikaExtractor();

	/**
	 * Serves every MIME type that Tika's parsers read.
	 */
	public DefaultExtractorRegistry() {
		m_types.addAll(new AutoDetectParser().getSupportedTypes(new ParseContext()));
	}

	/**
	 * Serves the MIME types listed in the stream, one a line ('#' starts a comment line).
	 *
	 * @param configuration the list
	 * @throws IOException if the list cannot be read
	 */
	public DefaultExtractorRegistry(InputStream configuration) throws IOException {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(configuration, StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
					m_types.add(TYPES.normalize(MediaType.parse(line.trim())));
				}
			}
		}
	}

	@Override
	public Set<ExtractorFactory> getExtractorFactories(String mimeType) {
		MediaType type = MediaType.parse(mimeType);
		type = type == null ? null : TYPES.normalize(type.getBaseType());
		for (; type != null; type = TYPES.getSupertype(type)) {
			if (m_types.contains(type)) {
				return Collections.singleton(m_factory);
			}
		}
		return Collections.emptySet();
	}
}

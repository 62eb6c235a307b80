/*
 * Part of the replacement of Aperture, which no registry serves: the extractor that hands the
 * work on to Apache Tika's parsers.
 */
package org.semanticdesktop.aperture.extractor.impl;

import java.io.InputStream;
import java.nio.charset.Charset;

import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.Office;
import org.apache.tika.metadata.PagedText;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.sax.BodyContentHandler;
import org.ontoware.rdf2go.model.Model;
import org.ontoware.rdf2go.model.node.BlankNode;
import org.ontoware.rdf2go.model.node.URI;
import org.semanticdesktop.aperture.extractor.Extractor;
import org.semanticdesktop.aperture.extractor.ExtractorException;
import org.semanticdesktop.aperture.rdf.RDFContainer;
import org.semanticdesktop.aperture.vocabulary.NCO;
import org.semanticdesktop.aperture.vocabulary.NFO;
import org.semanticdesktop.aperture.vocabulary.NIE;

/**
 * Extracts the text, the title, the creators (as contacts with a full name) and the page count.
 */
public class TikaExtractor implements Extractor {

	@Override
	public void extract(URI id, InputStream stream, Charset charset, String mimeType, RDFContainer result) throws ExtractorException {
		Metadata metadata = new Metadata();
		metadata.set(Metadata.CONTENT_TYPE, mimeType);
		if (charset != null) {
			metadata.set(Metadata.CONTENT_ENCODING, charset.name());
		}
		BodyContentHandler text = new BodyContentHandler(-1);
		try {
			new AutoDetectParser().parse(stream, text, metadata, new ParseContext());
		} catch (Exception e) {
			throw new ExtractorException("Could not extract " + id, e);
		}
		result.add(NIE.plainTextContent, text.toString().trim());
		if (metadata.get(TikaCoreProperties.TITLE) != null) {
			result.add(NIE.title, metadata.get(TikaCoreProperties.TITLE));
		}
		Model model = result.getModel();
		for (String creator : metadata.getValues(TikaCoreProperties.CREATOR)) {
			BlankNode contact = model.createBlankNode();
			model.addStatement(id, NCO.creator, contact);
			model.addStatement(contact, NCO.fullname, creator);
		}
		String pages = metadata.get(PagedText.N_PAGES) != null ? metadata.get(PagedText.N_PAGES) : metadata.get(Office.PAGE_COUNT);
		if (pages != null) {
			result.add(NFO.pageCount, pages);
		}
	}
}

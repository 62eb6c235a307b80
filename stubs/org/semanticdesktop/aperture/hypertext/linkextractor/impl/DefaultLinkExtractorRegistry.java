/*
 * Replacement for Aperture's DefaultLinkExtractorRegistry, as Aperture is served by no registry.
 * It hands the reading of HTML pages on to jsoup.
 */
package org.semanticdesktop.aperture.hypertext.linkextractor.impl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Finds the links of HTML pages.
 */
public class DefaultLinkExtractorRegistry {

	private static final String HTML = "text/html";

	private static final String XHTML = "application/xhtml+xml";

	/**
	 * @param mimeType the MIME type of the page
	 * @param content the page
	 * @param baseUrl the URL of the page
	 * @param embedded true for the embedded resources (images, scripts, style sheets, frames),
	 *            false for the hyperlinks
	 * @return the absolute http and https URLs, without fragments; empty if the page is not HTML
	 * @throws IOException if the page cannot be read
	 */
	public Set<String> extractLinks(String mimeType, byte[] content, String baseUrl, boolean embedded) throws IOException {
		Set<String> links = new LinkedHashSet<String>();
		if (!HTML.equals(mimeType) && !XHTML.equals(mimeType)) {
			return links;
		}
		Document page = Jsoup.parse(new ByteArrayInputStream(content), null, baseUrl);
		String query = embedded ? "img[src], script[src], frame[src], iframe[src], link[href][rel=stylesheet]" : "a[href], area[href]";
		for (Element element : page.select(query)) {
			String link = element.absUrl(element.hasAttr("src") ? "src" : "href").replaceFirst("#.*$", "");
			if (link.startsWith("http://") || link.startsWith("https://")) {
				links.add(link);
			}
		}
		return links;
	}
}

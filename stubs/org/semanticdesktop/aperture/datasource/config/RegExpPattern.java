/*
 * Replacement for Aperture's RegExpPattern, as Aperture is served by no registry: a regular
 * expression that bounds a crawl.
 */
package org.semanticdesktop.aperture.datasource.config;

import java.util.regex.Pattern;

/**
 * A regular expression that matches where it is found in a URL or path.
 */
public class RegExpPattern {

	private Pattern m_pattern;

	/**
	 * @param pattern the expression
	 */
	public RegExpPattern(Pattern pattern) {
		m_pattern = pattern;
	}

	/**
	 * @param pattern the expression
	 */
	public RegExpPattern(String pattern) {
		this(Pattern.compile(pattern));
	}

	/**
	 * @return the expression
	 */
	public String getPattern() {
		return m_pattern.pattern();
	}

	/**
	 * @param urlOrPath the URL or path to test
	 * @return true if the expression is found in it
	 */
	public boolean matches(String urlOrPath) {
		return m_pattern.matcher(urlOrPath).find();
	}
}

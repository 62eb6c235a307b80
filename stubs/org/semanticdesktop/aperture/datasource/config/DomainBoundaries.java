/*
 * Replacement for Aperture's DomainBoundaries, as Aperture is served by no registry: the patterns
 * that decide what a crawl takes.
 */
package org.semanticdesktop.aperture.datasource.config;

import java.util.ArrayList;
import java.util.List;

/**
 * Exclude and include patterns: an object is in the domain if no exclude pattern matches it and,
 * where there are include patterns, one of them does.
 */
public class DomainBoundaries {

	private List<RegExpPattern> m_excludePatterns = new ArrayList<RegExpPattern>();

	private List<RegExpPattern> m_includePatterns = new ArrayList<RegExpPattern>();

	/**
	 * @param pattern objects matching it are left out
	 */
	public void addExcludePattern(RegExpPattern pattern) {
		m_excludePatterns.add(pattern);
	}

	/**
	 * @param pattern objects matching it are taken
	 */
	public void addIncludePattern(RegExpPattern pattern) {
		m_includePatterns.add(pattern);
	}

	/**
	 * @return the exclude patterns
	 */
	public List<RegExpPattern> getExcludePatterns() {
		return m_excludePatterns;
	}

	/**
	 * @return the include patterns
	 */
	public List<RegExpPattern> getIncludePatterns() {
		return m_includePatterns;
	}

	/**
	 * @param urlOrPath the object
	 * @return true if the object is within the boundaries
	 */
	public boolean inDomain(String urlOrPath) {
		for (RegExpPattern pattern : m_excludePatterns) {
			if (pattern.matches(urlOrPath)) {
				return false;
			}
		}
		if (m_includePatterns.isEmpty()) {
			return true;
		}
		for (RegExpPattern pattern : m_includePatterns) {
			if (pattern.matches(urlOrPath)) {
				return true;
			}
		}
		return false;
	}
}

/*
 * Replacement for Aperture's DefaultDataAccessorRegistry, as Aperture is served by no registry.
 * The crawlers in stubs/ read their sources themselves, so the registry that the importers hand
 * them holds nothing.
 */
package org.semanticdesktop.aperture.accessor.impl;

/**
 * Registry of the accessors for URL schemes (the crawlers here need none).
 */
public class DefaultDataAccessorRegistry {
}

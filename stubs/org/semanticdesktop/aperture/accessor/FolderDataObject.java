/*
 * Replacement for Aperture's FolderDataObject, as Aperture is served by no registry: a crawled
 * container of other objects, such as a directory or a mail folder.
 */
package org.semanticdesktop.aperture.accessor;

/**
 * A crawled folder.
 */
public interface FolderDataObject extends DataObject {
}

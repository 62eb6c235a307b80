/*
 * Unchecked error DocumentFactory throws when a collaborator is unset or a URI given to
 * getCategory is not a category.
 */
package de.dfki.catwiesel.document;

/**
 * As a RuntimeException it needs no throws clause on getCategory or getDocument.
 */
public class DocumentFactoryException extends RuntimeException {

    private static final long serialVersionUID = -7137469623278934820L;

    public DocumentFactoryException() {
    }

    public DocumentFactoryException(String message) {
        super(message);
    }

    public DocumentFactoryException(Throwable cause) {
        super(cause);
    }

    public DocumentFactoryException(String message, Throwable cause) {
        super(message, cause);
    }

}

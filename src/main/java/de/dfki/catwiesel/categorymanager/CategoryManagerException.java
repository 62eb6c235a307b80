/*
 * Unchecked exception for the category manager: because it extends RuntimeException, interface
 * methods can throw it without declaring it, and each constructor simply forwards its message and
 * cause.
 */
package de.dfki.catwiesel.categorymanager;

public class CategoryManagerException extends RuntimeException
{
    private static final long serialVersionUID = -2276019183298917000L;

    public CategoryManagerException()
    {
    }

    public CategoryManagerException( String message )
    {
        super(message);
    }

    public CategoryManagerException( Throwable cause )
    {
        super(cause);
    }

    public CategoryManagerException( String message, Throwable cause )
    {
        super(message, cause);
    }
}

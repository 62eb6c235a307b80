/*
 * Checked exception for this package: callers must catch or declare it, and each constructor
 * forwards its message and cause unchanged to Exception.
 */
package de.dfki.catwiesel;

public class CatwieselException extends Exception
{
    private static final long serialVersionUID = 3504833568878072534L;

    public CatwieselException()
    {
    }

    public CatwieselException( String message )
    {
        super(message);
    }

    public CatwieselException( Throwable cause )
    {
        super(cause);
    }

    public CatwieselException( String message, Throwable cause )
    {
        super(message, cause);
    }
}

/*
 * A checked exception that carries a message and its cause.
 */
package mellevex.exception;

public class IMException extends Exception
{
    private static final long serialVersionUID = 1L;

    public IMException(String message, Throwable cause)
    {
	super(message, cause);
    }
}

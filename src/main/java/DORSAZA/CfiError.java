/*
 * Checked exception holding only a message; InternalError extends it.
 */
package DORSAZA;

/** Error thrown by any failing call of the file-handling library */
public class CfiError extends Exception
{
    /** create an error with a message */
    public CfiError(String message)
    {
        super(message);
    }
}

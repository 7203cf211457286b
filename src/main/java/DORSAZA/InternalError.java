/*
 * Checked library error that keeps the failing call, main code, raising library, underlying error
 * number and all codes as public fields.
 */
package DORSAZA;

/** Error raised inside a library, with the codes that tell what failed */
public class InternalError extends CfiError
{
    /** Name of the failing call */
    public String name;

    /** Main error code */
    public long code;

    /** Identifier of the library that raised the error (EnumEECommon) */
    public long library;

    /** Error number beneath the library, 0 if there is none */
    public long originalError;

    /** All the error codes */
    public long[] errorArray;

    /** create an error of a library from its codes */
    public InternalError(String name, long code, long library,
                         long originalError, long[] errorArray)
    {
        // The message reads, for example, "read failed with error code 2"; the other codes stay
        // only in the fields.
        super(name + " failed with error code " + code);
        this.name = name;
        this.code = code;
        this.library = library;
        this.originalError = originalError;
        this.errorArray = errorArray;
    }
}

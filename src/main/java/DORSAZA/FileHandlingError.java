package DORSAZA;

import java.util.Vector;

/**
 * Carries errors raised by the file-handling library and loads the same native library as XmlFile,
 * so getCodes and getMsg can be linked even if XmlFile was never loaded.
 */
public class FileHandlingError extends InternalError
{
    static
    {
        System.loadLibrary("JCfiFileHandling");
    }

    //* create a Cfi Error from an error code */
    public FileHandlingError(String name, long originalError,
                             long[] errorArray)
    {
        // errorArray must hold at least one element, because its first entry becomes the main
        // error code; an empty array throws here.
        super(name, errorArray[0],EnumEECommon.FILE_HANDLING,
                originalError,errorArray);
    }

    //* extract the error codes and store into an integer vector */
    native public Vector<Long> getCodes(Vector<Long> result);

    //* extract the error messages and store into a string vector */
    native public Vector<String> getMsg(Vector<String> result);
}

package DORSAZA;

/** Identifiers of the libraries that raise errors */
public class EnumEECommon
{
    /**Identifier of the library: File Handling*/
    public static long FILE_HANDLING = 1L;
}

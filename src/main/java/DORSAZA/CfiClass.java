package DORSAZA;

/** Base class of the objects that hold data of the file-handling library */
public class CfiClass
{
}

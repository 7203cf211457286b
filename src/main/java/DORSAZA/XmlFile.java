package DORSAZA;

import java.util.Vector;

/**
 * Java handle to an XML tree kept by native code, which the native finalize releases. Navigation
 * calls such as root, next, toElement and toPath move a current-node position. Later lookups and
 * current-name queries depend on where earlier calls left it, so the order of calls matters.
 */
public class XmlFile extends CfiClass
{
    /**
     * Runs when the class is first initialised, before any native method can be called. If the
     * library cannot be found, class initialisation fails with UnsatisfiedLinkError. A repeated
     * load by FileHandlingError in the same class loader is ignored.
     */
    static
    {
        System.loadLibrary("JCfiFileHandling");
    }

    /**
     * Java code here assigns id only in the no-argument constructor, to -1. getId returns whatever
     * value it holds at the time.
     */
    private long id;

    /**
     * No Java code in this class assigns fileName, so getFileName returns null unless the native
     * side stores a value.
     */
    private String fileName;

    /** Constructor */
    public XmlFile(){id= -1;}

    /**
     * Unlike the no-argument constructor, this one does not set id to -1, so id keeps the Java
     * default of 0 unless read changes it. A failing read throws CfiError out of the constructor,
     * so no object is returned.
     */
    public XmlFile(String fileName) throws CfiError
    {
        // read is public and can be overridden; an override would run here, before any fields a
        // subclass declares are initialised.
        read(fileName);
    }

    /** destroys this object */
    protected native void finalize() throws CfiError;

    /** creates an Xml File as a tree containing one node only */
    public native void
        create() throws CfiError;

    /** creates an Xml File as a tree from a file */
    public native void
        read(String fileName) throws CfiError;

    /** writes an Xml File from a tree */
    public native void
        write() throws CfiError;

    /** writes an Xml File from a tree */
    public native void
        write(String fileName) throws CfiError;

    /** clean the tree (no root node) */
    public native void
        clean() throws CfiError;


    /** Goes to the root node */
    public native void
        root() throws CfiError;

    /** Goes to the next brother */
    public native void
        next() throws CfiError;

    /** Next sibling CANNOT be an Element */
    public native void
        nextSibling();

    /** Goes down to an Element */
    public native void
        toElement(String elementName) throws CfiError;

    /** Goes down to a Path */
    public native void
        toPath(String pathName) throws CfiError;

    /** Read the current Element Name */
    public native String
        currentElementName() throws CfiError;

    /** Read the current Path Name */
    public native String
        currentPathName() throws CfiError;

    /** Get Element Single Value. A cast value returned after
       verification	*/
    public native String
    getElementValueAsString(String name) throws CfiError;

    /** Get Element Single Value. A cast value returned after
       verification	*/
    public native long
    getElementValueAsInt(String name) throws CfiError;

    /** Get Element Single Value. A cast value returned after
       verification	*/
    public native double
    getElementValueAsReal(String name) throws CfiError;

    /** Get Element Many Value. First one is returned after verification  */
    public native Vector<String> getElementArrayAsString(String name,
                                                      Vector<String> result) throws CfiError;

    /** Get Element Many Value. First one is returned after verification  */
    public native  Vector<Long> getElementArrayAsInt(String name,Vector<Long> result) throws CfiError;

    /** Get Element Many Value. First one is returned after verification  */
    public native  Vector<Double> getElementArrayAsReal(String name,
                                                Vector<Double> result) throws CfiError;

    /** Get Element Attribute.A cast value returned after verification    */
    public native String
    getAttributeValueAsString(String elementName, String attributeName) throws CfiError;

    /** Get Element Attribute.A cast value returned after verification    */
    public native long
    getAttributeValueAsInt(String elementName, String attributeName) throws CfiError;

    /** Get Element Attribute.A cast value returned after verification    */
    public native double
    getAttributeValueAsReal(String elementName, String attributeName) throws CfiError;

    /** Get Path Single Value. A cast value returned after
       verification	*/
    public native String
    getPathValueAsString(String name) throws CfiError;

    /** Get Path Single Value. A cast value returned after
       verification	*/
    public native long
    getPathValueAsInt(String name) throws CfiError;

    /** Get Path Single Value. A cast value returned after
       verification	*/
    public native double
    getPathValueAsReal(String name) throws CfiError;

    /** Get Path Many Value. First one is returned after verification  */
    public native Vector<String> getPathArrayAsString(String name,
                                                      Vector<String> result) throws CfiError;

    /** Get Path Many Value. First one is returned after verification  */
    public native Vector<Long> getPathArrayAsInt(String name,Vector<Long> result) throws CfiError;

    /** Get Path Many Value. First one is returned after verification  */
    public native Vector<Double> getPathArrayAsReal(String name,
                                                Vector<Double> result) throws CfiError;

    /** Create a tree providing a root node name    */
    public native void
    createRoot(String name) throws CfiError;

    /** Add Child Node with Name  */
    public native void
    addChild(String parentName, String name) throws CfiError;

    /** Add Next Node with Name  */
    public native void
    addNext(String siblingName, String name) throws CfiError;

    /** Add Previous Node with Name  */
    public native void
    addPrevious(String siblingName, String name) throws CfiError;

    /** Add an attribute to an Element     */
    public native void
    addAttribute(String elementName, String attributeName) throws CfiError;

    /** Copy Node    */
    public native void
    copyNode(String sourcePath, String targetPath, String newName) throws CfiError;

    /** Remove Node    */
    public native void
    removeNode(String path) throws CfiError;

    /** SetValue    */
    public native void
    setValue(String path, String value, String format) throws CfiError;

    /** SetValue    */
    public native void
    setValue(String path, long value, String format) throws CfiError;

    /** SetValue    */
    public native void
    setValue(String path, double value, String format) throws CfiError;

    /** Add Child Node with Name and Value  */
    public native void 
    addChild(String parentName, String name, String value,
                   String format) throws CfiError;

    /** Add Child Node with Name and Value  */
    public native void
    addChild(String parentName, String name, long value,
                   String format) throws CfiError;

    /** Add Child Node with Name and Value  */
    public native void
    addChild(String parentName, String name,double value,
                   String format) throws CfiError;

    /** Add Next Node with Name and Value  */
    public native void
    addNext(String siblingName, String name, String value, String format) throws CfiError;

    /** Add Node with Name and Value  */
    public native void
    addNext(String siblingName, String name, long value, String format) throws CfiError;

    /** Add Node with Name and Value  */
    public native void
    addNext(String siblingName, String name, double value, String format) throws CfiError;

    /** Add Previous Node with Name and Value  */
    public native void
    addPrevious(String siblingName, String name, String value, String format) throws CfiError;

    /** Add Node with Name and Value */
    public native void
    addPrevious(String siblingName, String name, long value, String format) throws CfiError;

    /** Add Node with Name and Value */
    public native void
    addPrevious(String siblingName, String name, double value, String format) throws CfiError;

    /** Add Attributet to Element */
    public native void
    addAttribute(String elementName, String attributeName, String value, String format) throws CfiError;

    /** Add Attributet to Element */
    public native void
    addAttribute(String elementName, String attributeName, long value, String format) throws CfiError;

    /** Add Attribute to Element */
    public native void
    addAttribute(String elementName, String attributeName, double value, String format) throws CfiError;

    /** Find a Value in a Single Element  */
    public native String
    findValueInElement(String name, String value) throws CfiError;

    /** Find a Value in a Path  */
    public native String
    findValueInPath(String name, String value) throws CfiError;

    /** @name File Header Functions */
    /*@{*/

    /** Creates a full file Header using the data existing within the object(if any)
    in the XmlFileHandling representation */
    public native void createHeader(long satelliteId) throws CfiError;

    /** Creates a full file Header using the data provided by the FixedHeader structure. Bear in mind that undefined fields will not be written out.*/
    public native void createHeader(FixedHeader fixedHeader) throws CfiError;

    /** Create a File Name. Optional fields may be left out. No checks are done*/
    public native String createFileName(long satelliteId,String fileClass,String fileType,
                                      String instanceId,long dataFormat) throws CfiError;

    /** Get a File Name Items from a File Name String. Only four fields are returned. They are verified but overwritten if they present but with different values*/
    public native FileNameItems getFileNameItems(String dataString) throws CfiError;

    /** Change an item value in the header */
    public native void setFixedHeaderItem(String name, String value) throws CfiError;

    /** Change all the header items */
    public native void setFixedHeaderItems(String schema,String fileDescription,String notes,String mission,String fileClass,
                                String fileType,String valStartDate,String valStopDate,long version,String system,String creator,
                                String creatorVersion,String creationDate) throws CfiError;

    /** Get an item value from the header */
    public native String
    getFixedHeaderItem(String name) throws CfiError;

    /** Get all the header items from the object */
    public native FixedHeader getFixedHeader() throws CfiError;

    /*@}*/

    /** Get the ID	 */
    public long getId() {return id; }

    /** Get the fileName  */
    public String getFileName() { return fileName; }

    /** Set Expected Schema, Schema Validation is by default enabled */
    public native void setSchema(String schema, boolean mode);

    /** Remove Schema,  Schema Validation is by default enabled     */
    public native void removeSchema(boolean mode);

    /** Add the String values from a List to a Vector */
    public native Vector<String>
    getStringValuesFromList(String parentPath, String elementName,
                            Vector<String> result) throws CfiError;
}

/*
 * Exercises XmlFile on files in a temporary folder: reading and rewriting, building a tree from
 * nothing, moving a current-element cursor, typed reads by name and path, value searches, schema
 * checks and failures, each failure checked by assertCode for exactly one code.
 */
package DORSAZA;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Vector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 1 to 6, 9 and 10: files, trees, lookups, schemas and errors */
class XmlFileTest
{
    /**
     * JUnit injects a fresh folder per test, so tests never share files.
     */
    @TempDir
    Path dir;

    /** Writes text to a file of the temporary folder and returns its name */
    String file(String name, String text) throws Exception
    {
        return Files.writeString(dir.resolve(name), text).toString();
    }

    /** A file with a default namespace, numbers, an attribute, an array and a list */
    XmlFile data() throws Exception
    {
        // Count and /Data paths match despite the default namespace urn:d; Ratio has padding
        // spaces and Values a double space, for the number parsing checks.
        return new XmlFile(file("data.xml", "<Data xmlns=\"urn:d\"><Count unit=\"m\" scale=\"3\">12</Count>"
            + "<Ratio> 2.5 </Ratio><Values>1 2  3</Values><Label>x</Label>"
            + "<Names><Name>alpha</Name><Name>beta</Name><Name>gamma</Name></Names></Data>"));
    }

    /** Asserts that call fails with a FileHandlingError of that one code */
    static void assertCode(long code, Executable call)
    {
        FileHandlingError error = assertThrows(FileHandlingError.class, call);
        // The vector from getCodes must equal a one-item list, so an error with extra codes also
        // fails.
        assertEquals(List.of(code), error.getCodes(new Vector<Long>()));
    }

    @Test
    void readsAFileAndWritesItToAnotherName() throws Exception
    {
        String in = file("in.xml", "<list><item>one</item><item>two</item></list>");
        String out = dir.resolve("out.xml").toString();
        XmlFile xml = new XmlFile(in);
        assertEquals(in, xml.getFileName());
        xml.write(out);
        // Writing under a new name also renames the object.
        assertEquals(out, xml.getFileName());
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<list>\n  <item>one</item>\n"
                     + "  <item>two</item>\n</list>\n", Files.readString(Path.of(out)));
        assertEquals("two", new XmlFile(out).getPathValueAsString("/list/item[2]"));
    }

    @Test
    void failuresCarryTheirCodeAndMessage() throws Exception
    {
        FileHandlingError error = assertInstanceOf(FileHandlingError.class,
            assertThrows(CfiError.class, () -> new XmlFile(dir + "/missing.xml")));
        assertEquals(List.of(2L), error.getCodes(new Vector<Long>()));
        assertEquals(List.of("cannot read or parse the file"), error.getMsg(new Vector<String>()));
        XmlFile xml = new XmlFile();
        xml.create();
        // A file made by create has no name, so write without one fails with code 3; clean on a
        // never-created file gives code 1.
        assertCode(3, xml::write);
        assertCode(1, new XmlFile()::clean);
    }

    @Test
    void buildsAFileFromNothing() throws Exception
    {
        XmlFile xml = new XmlFile();
        xml.create();
        xml.createRoot("Plan");
        // a&b is escaped as a&amp;b on writing and read back unchanged at the end.
        xml.addChild("Plan", "Step", "a&b", null);
        xml.addPrevious("Step", "Start");
        // The C-style format %04ld renders 7 as 0007, and %.2lf below renders 2.5 as 2.50.
        xml.addNext("Step", "Count", 7L, "%04ld");
        xml.addChild("Plan", "Ratio", 2.5, "%.2lf");
        xml.addAttribute("Count", "unit");
        xml.addAttribute("Step", "id", 3L, "");
        xml.setValue("Step/@id", 4.5, null);
        // The copy is made after unit was added, so Total also carries unit and 0007.
        xml.copyNode("Count", "/Plan", "Total");
        xml.addChild("Plan", "Old");
        xml.addChild("Old", "Inner");
        xml.toElement("Inner");
        // The next assertion expects the cursor to move to Old; removing Old then leaves its
        // parent /Plan current.
        xml.setValue("/Plan/Old", "", null);
        assertEquals("Old", xml.currentElementName());
        xml.removeNode("/Plan/Old");
        assertEquals("/Plan", xml.currentPathName());
        String out = dir.resolve("plan.xml").toString();
        xml.write(out);
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Plan>\n  <Start/>\n"
                     + "  <Step id=\"4.5\">a&amp;b</Step>\n  <Count unit=\"\">0007</Count>\n"
                     + "  <Ratio>2.50</Ratio>\n  <Total unit=\"\">0007</Total>\n</Plan>\n",
                     Files.readString(Path.of(out)));
        assertEquals("a&b", new XmlFile(out).getElementValueAsString("Step"));
        assertCode(4, () -> xml.addChild("Nowhere", "Step"));
    }

    @Test
    void movesThroughTheTree() throws Exception
    {
        XmlFile xml = data();
        assertEquals("Data", xml.currentElementName());
        xml.toElement("Names");
        xml.toPath("Name[2]");
        assertEquals("/Data/Names/Name[2]", xml.currentPathName());
        xml.next();
        assertEquals("gamma", xml.getPathValueAsString("."));
        // next past the last Name fails with code 4, while nextSibling there succeeds and leaves
        // the cursor on Name[3].
        assertCode(4, xml::next);
        xml.nextSibling();
        assertEquals("/Data/Names/Name[3]", xml.currentPathName());
        xml.root();
        xml.toElement("Ratio");
        xml.nextSibling();
        assertEquals("Values", xml.currentElementName());
    }

    @Test
    void readsByElementNameAndByPath() throws Exception
    {
        XmlFile xml = data();
        // Reads trim and convert the text: Count gives 12, padded Ratio 2.5, and the first of
        // three Name elements wins.
        assertEquals(12, xml.getElementValueAsInt("Count"));
        assertEquals(2.5, xml.getElementValueAsReal("Ratio"));
        assertEquals("alpha", xml.getElementValueAsString("Name"));
        // The double space in Values yields no empty item.
        assertEquals(List.of(1L, 2L, 3L), xml.getElementArrayAsInt("Values", new Vector<Long>()));
        assertEquals("m", xml.getAttributeValueAsString("Count", "unit"));
        assertEquals("gamma", xml.getPathValueAsString("/Data/Names/Name[3]"));
        assertEquals(3.0, xml.getPathValueAsReal("Count/@scale"));
        assertEquals(List.of("1", "2", "3"), xml.getPathArrayAsString("Values", new Vector<String>()));
        assertEquals(List.of("alpha", "beta", "gamma"),
                     xml.getStringValuesFromList("Names", "Name", new Vector<String>()));
    }

    @Test
    void findsAValue() throws Exception
    {
        XmlFile xml = data();
        xml.toElement("Names");
        assertEquals("/Data/Names/Name[2]", xml.findValueInElement("Name", "beta"));
        assertEquals("/Data/Names/Name[3]", xml.findValueInPath("/Data/Names/Name", "gamma"));
        // Searches return absolute indexed paths and leave the cursor where it was.
        assertEquals("Names", xml.currentElementName());
    }

    @Test
    void failsOnNoMatchAndOnTextOfTheWrongKind() throws Exception
    {
        XmlFile xml = data();
        assertCode(4, () -> xml.getElementValueAsString("Missing"));
        // A malformed path gives the same code 4 as a missing element.
        assertCode(4, () -> xml.getPathValueAsInt("Count["));
        assertCode(4, () -> xml.getAttributeValueAsString("Count", "none"));
        assertCode(4, () -> xml.findValueInElement("Name", "delta"));
        // Wrong-kind text gives 5 for an integer read of 2.5 and 6 for real reads of a word or of
        // Names, which holds only child elements.
        assertCode(5, () -> xml.getElementValueAsInt("Ratio"));
        assertCode(6, () -> xml.getElementValueAsReal("Label"));
        assertCode(6, () -> xml.getPathArrayAsReal("Names", new Vector<Double>()));
    }

    @Test
    void checksFilesAgainstTheExpectedSchema() throws Exception
    {
        String xsd = file("n.xsd", "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">"
                          + "<xs:element name=\"n\" type=\"xs:int\"/></xs:schema>");
        String good = file("good.xml", "<n>5</n>"), bad = file("bad.xml", "<n>x</n>");
        XmlFile xml = new XmlFile();
        xml.setSchema(xsd, true);
        xml.read(good);
        // A failed validated read keeps the previous file name.
        assertCode(7, () -> xml.read(bad));
        assertEquals(good, xml.getFileName());
        // With validation off the invalid file loads; removeSchema stops checking even after
        // validation was switched back on.
        xml.setSchema(xsd, false);
        xml.read(bad);
        xml.setSchema(xsd, true);
        xml.removeSchema(true);
        xml.read(bad);
    }
}

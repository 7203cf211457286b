package DORSAZA;

import static DORSAZA.ReadWriteTest.assertCode;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Vector;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 3 to 6: moving through a tree, reading values by element name and by path, finding */
class NavigationTest
{
    XmlFile file;

    @BeforeEach
    void load(@TempDir Path dir) throws Exception
    {
        Path data = dir.resolve("data.xml");
        Files.writeString(data, "<Data xmlns=\"urn:data\"><Count unit=\"m\" scale=\"3\">12</Count>"
                          + "<Ratio> 2.5 </Ratio><Values>1 2  3</Values><Label>x</Label>"
                          + "<Names><Name>alpha</Name><Name>beta</Name><Name>gamma</Name></Names></Data>");
        file = new XmlFile(data.toString());
    }

    @Test
    void movesThroughTheTree() throws Exception
    {
        assertEquals("Data", file.currentElementName());
        file.toElement("Names");
        file.toPath("Name[2]");
        assertEquals("/Data/Names/Name[2]", file.currentPathName());
        file.next();
        assertEquals("gamma", file.getPathValueAsString("."));
        assertCode(4, file::next);
        file.nextSibling();
        assertEquals("/Data/Names/Name[3]", file.currentPathName());
        file.root();
        file.toElement("Ratio");
        file.nextSibling();
        assertEquals("Values", file.currentElementName());
    }

    @Test
    void readsByElementName() throws Exception
    {
        assertEquals(12, file.getElementValueAsInt("Count"));
        assertEquals(2.5, file.getElementValueAsReal("Ratio"));
        assertEquals("alpha", file.getElementValueAsString("Name"));
        assertEquals(List.of(1L, 2L, 3L), file.getElementArrayAsInt("Values", new Vector<Long>()));
        assertEquals(List.of(1.0, 2.0, 3.0), file.getElementArrayAsReal("Values", new Vector<Double>()));
        assertEquals("m", file.getAttributeValueAsString("Count", "unit"));
        assertEquals(3, file.getAttributeValueAsInt("Count", "scale"));
    }

    @Test
    void readsByPath() throws Exception
    {
        assertEquals("gamma", file.getPathValueAsString("/Data/Names/Name[3]"));
        assertEquals(3.0, file.getPathValueAsReal("Count/@scale"));
        assertEquals(List.of("1", "2", "3"), file.getPathArrayAsString("Values", new Vector<String>()));
        assertEquals(List.of("alpha", "beta", "gamma"),
                     file.getStringValuesFromList("Names", "Name", new Vector<String>()));
    }

    @Test
    void findsAValue() throws Exception
    {
        file.toElement("Names");
        assertEquals("/Data/Names/Name[2]", file.findValueInElement("Name", "beta"));
        assertEquals("/Data/Names/Name[3]", file.findValueInPath("/Data/Names/Name", "gamma"));
        assertEquals("Names", file.currentElementName());
    }

    @Test
    void failsOnNoMatchAndOnTextOfTheWrongKind()
    {
        assertCode(4, () -> file.getElementValueAsString("Missing"));
        assertCode(4, () -> file.getPathValueAsInt("Count["));
        assertCode(4, () -> file.getAttributeValueAsString("Count", "none"));
        assertCode(4, () -> file.findValueInElement("Name", "delta"));
        assertCode(5, () -> file.getElementValueAsInt("Ratio"));
        assertCode(6, () -> file.getElementValueAsReal("Label"));
        assertCode(6, () -> file.getPathArrayAsReal("Names", new Vector<Double>()));
    }
}

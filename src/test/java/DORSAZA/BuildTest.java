package DORSAZA;

import static DORSAZA.ReadWriteTest.assertCode;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 2: building and changing a tree */
class BuildTest
{
    @Test
    void buildsAFileFromNothing(@TempDir Path dir) throws Exception
    {
        XmlFile file = new XmlFile();
        file.create();
        file.createRoot("Plan");
        file.addChild("Plan", "Step", "a&b", null);
        file.addPrevious("Step", "Start");
        file.addNext("Step", "Count", 7L, "%04ld");
        file.addChild("Plan", "Ratio", 2.5, "%.2lf");
        file.addAttribute("Count", "unit");
        file.addAttribute("Step", "id", 3L, "");
        file.setValue("Step/@id", 4.5, null);
        file.copyNode("Count", "/Plan", "Total");
        file.addChild("Plan", "Old");
        file.addChild("Old", "Inner");
        file.toElement("Inner");
        file.removeNode("/Plan/Old");
        assertEquals("/Plan", file.currentPathName());

        String out = dir.resolve("plan.xml").toString();
        file.write(out);
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Plan>\n  <Start/>\n"
                     + "  <Step id=\"4.5\">a&amp;b</Step>\n  <Count unit=\"\">0007</Count>\n"
                     + "  <Ratio>2.50</Ratio>\n  <Total unit=\"\">0007</Total>\n</Plan>\n",
                     Files.readString(Path.of(out)));
        assertEquals("a&b", new XmlFile(out).getElementValueAsString("Step"));
    }

    @Test
    void failsWhereNothingMatches() throws Exception
    {
        XmlFile file = new XmlFile();
        file.createRoot("Plan");
        assertCode(4, () -> file.addChild("Nowhere", "Step"));
        assertCode(4, () -> file.setValue("Nowhere", "v", null));
        assertCode(4, () -> file.copyNode("/Plan", "Nowhere", null));
        assertCode(4, () -> file.removeNode("Nowhere"));
    }
}

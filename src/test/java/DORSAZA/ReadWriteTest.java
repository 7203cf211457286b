package DORSAZA;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Vector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/** Job 1 (load a file into a tree and save it) and job 10 (errors with codes and messages) */
class ReadWriteTest
{
    @TempDir
    Path dir;

    @Test
    void readsAFileAndWritesItToAnotherName() throws Exception
    {
        Path in = dir.resolve("in.xml"), out = dir.resolve("out.xml");
        Files.writeString(in, "<list><item>one</item><item>two</item></list>");
        XmlFile file = new XmlFile(in.toString());
        assertEquals(in.toString(), file.getFileName());
        file.write(out.toString());
        assertEquals(out.toString(), file.getFileName());

        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<list>\n  <item>one</item>\n"
                     + "  <item>two</item>\n</list>\n", Files.readString(out));
        new XmlFile(out.toString()).write(in.toString());
        assertEquals(Files.readString(out), Files.readString(in));
    }

    @Test
    void failuresCarryTheirCodeAndMessage() throws Exception
    {
        CfiError error = assertThrows(CfiError.class,
                                      () -> new XmlFile(dir.resolve("missing.xml").toString()));
        FileHandlingError fileError = assertInstanceOf(FileHandlingError.class, error);
        assertEquals(List.of(2L), fileError.getCodes(new Vector<Long>()));
        assertEquals(List.of("cannot read or parse the file"), fileError.getMsg(new Vector<String>()));

        XmlFile file = new XmlFile();
        file.create();
        assertCode(3, file::write);
        assertCode(1, new XmlFile()::clean);
    }

    /** Asserts that call fails with a FileHandlingError of that one code */
    static void assertCode(long code, Executable call)
    {
        FileHandlingError error = assertThrows(FileHandlingError.class, call);
        assertEquals(List.of(code), error.getCodes(new Vector<Long>()));
    }
}

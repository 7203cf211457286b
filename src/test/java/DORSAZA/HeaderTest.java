/*
 * Tests the fixed header's round trip through a written file, later edits of single and all items,
 * the header-format variant, and building and splitting file names.
 */
package DORSAZA;

import static DORSAZA.EnumFileHandling.*;
import static DORSAZA.XmlFileTest.assertCode;
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 7 (the fixed header) and job 8 (file names) */
class HeaderTest
{
    @Test
    void writesAndReadsTheFixedHeader(@TempDir Path dir) throws Exception
    {
        FixedHeader sent = new FixedHeader("a.EEF", "s.xsd", "d", "n", "M", "C", "T", "UTC=1", "UTC=2", 3,
                                           "sys", "me", "1.0", "UTC=3", XFCFI_HEADER_FORMAT_EEF);
        String out = dir.resolve("a.EEF").toString();
        XmlFile made = new XmlFile();
        made.createHeader(sent);
        made.write(out);
        XmlFile xml = new XmlFile(out);
        FixedHeader read = xml.getFixedHeader();
        // Reflection compares every public FixedHeader field, so a new field is checked too; the
        // field name labels a mismatch.
        for (Field f : FixedHeader.class.getFields()) assertEquals(f.get(sent), f.get(read), f.getName());
        // Version 3 reads back as the item text 0003.
        assertEquals("0003", xml.getFixedHeaderItem("File_Version"));

        // Resetting by satellite id changes Mission but keeps items such as Validity_Stop.
        xml.createHeader(XFCFI_SAT_SENTINEL_1A);
        assertEquals("Sentinel-1A", xml.getFixedHeaderItem("Mission"));
        assertEquals("UTC=2", xml.getFixedHeaderItem("Validity_Stop"));
        xml.setFixedHeaderItems(null, "d2", "n2", "M", "C", "T", "", "", 0, "", "", "", "now");
        xml.setFixedHeaderItem("Notes", "changed");
        read = xml.getFixedHeader();
        // Expects the file name kept, Notes from the single-item edit made after the bulk update,
        // and no schema.
        assertEquals("a.EEF changed null", read.fileName + " " + read.notes + " " + read.schema);
        assertCode(4, () -> xml.getFixedHeaderItem("Creator"));
        // Id 7 is rejected with code 8, as in createFileName below.
        assertCode(8, () -> xml.createHeader(7));

        // The same header with a folder and the header format: only the base name is stored and
        // the root element changes.
        sent.fileName = "/data/x.HDR";
        sent.fileExtensionType = XFCFI_HEADER_FORMAT_HDR;
        XmlFile hdr = new XmlFile();
        hdr.createHeader(sent);
        hdr.root();
        assertEquals("Earth_Explorer_Header x.HDR 1", hdr.currentElementName() + " "
                     + hdr.getFixedHeaderItem("File_Name") + " " + hdr.getFixedHeader().fileExtensionType);
    }

    @Test
    void makesAndSplitsFileNames() throws Exception
    {
        XmlFile xml = new XmlFile();
        assertEquals("SM_OPER_AUX_ORBIT__0001.EOF", xml.createFileName(XFCFI_SAT_SMOS, "OPER", "AUX_ORBIT_", "0001", 4));
        FileNameItems items = xml.getFileNameItems("/d/" + xml.createFileName(XFCFI_SAT_MTG, "TEST", "MPL_ORBREF", "1", 0));
        assertEquals("301 TEST MPL_ORBREF 1", items.satelliteId + " " + items.fileClass + " "
                     + items.fileType + " " + items.instanceId);
        assertEquals("S3A_TEST", xml.createFileName(XFCFI_SAT_SENTINEL_3A, "TEST", "", null, 3));
        // An unknown prefix such as XX is expected to give satellite 0, not an error, while a name
        // with too few parts gives code 9.
        assertEquals(0, xml.getFileNameItems("XX_TEST_MPL_ORBREF_1.HDR").satelliteId);
        assertCode(9, () -> xml.getFileNameItems("SM_OPER_AUX.DBL"));
        assertCode(8, () -> xml.createFileName(7, "A", "B", "C", 0));
    }
}

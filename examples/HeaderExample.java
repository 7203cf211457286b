/*
 * Builds a file name from the command-line parts, gives a new file a fixed header and one data
 * element, writes it into the given folder, then reads it back and prints the header items and the
 * parts recovered from the stored name.
 */
import DORSAZA.*;

/** Writes a file with a fixed header into a folder, reads it back and prints its header's items
 * and the parts of its file name. Arguments: FOLDER SATELLITE_ID FILE_CLASS FILE_TYPE INSTANCE */
public class HeaderExample
{
    public static void main(String[] args) throws CfiError
    {
        long satellite = Long.parseLong(args[1]), format = EnumFileHandling.XFCFI_HEADER_FORMAT_EEF;
        XmlFile file = new XmlFile();
        String name = args[0] + "/" + file.createFileName(satellite, args[2], args[3], args[4], format);
        file.createHeader(new FixedHeader(name, "", "Example", "Written by HeaderExample", "", args[2],
                                          args[3], "UTC=2026-01-01T00:00:00", "UTC=2026-12-31T23:59:59", 1,
                                          "Example", "HeaderExample", "1.0", "UTC=2026-12-16T12:00:00", format));
        // As HeaderTest shows, this resets Mission from the satellite id and keeps the other
        // items.
        file.createHeader(satellite);
        file.addChild("Earth_Explorer_File", "Data_Block", "42", null);
        file.write(name);

        // A second XmlFile reads the written file, so the printout comes from disk and not from
        // the object in memory.
        FixedHeader h = new XmlFile(name).getFixedHeader();
        System.out.printf("%s: %s, %s%nMission %s, class %s, type %s, version %d%nValid %s to %s%n"
                          + "Source %s %s %s at %s%n", h.fileName, h.fileDescription, h.notes, h.mission,
                          h.fileClass, h.fileType, h.version, h.valStartDate, h.valStopDate, h.system,
                          h.creator, h.creatorVersion, h.creationDate);
        FileNameItems items = file.getFileNameItems(h.fileName);
        System.out.printf("Satellite %d, class %s, type %s, instance %s%n", items.satelliteId,
                          items.fileClass, items.fileType, items.instanceId);
    }
}

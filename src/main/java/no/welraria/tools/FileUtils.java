package no.welraria.tools;

import java.awt.Desktop;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.ImageIcon;

import org.w3c.dom.Document;

/**
 * File helpers: XML documents to and from files, log files holding several
 * documents, copying, and reading and writing text.
 */
public class FileUtils
{
    /**
     * Ends each document in a log file holding several documents (as the
     * Logger writes them).
     */
    public static final String DOCDELIM = "@END MESSAGE@";

    private FileUtils() {}

    /**
     * Reads and parses an XML file.
     * @return the document, or <code>null</code> (logged) if it cannot be read or parsed
     */
    public static Document getXmlDocFromFile(String aFileName) {
        try {
            // This uses the XmlTool factory, so external DTDs and entities are not loaded.
            return XmlTool.newFactory().newDocumentBuilder().parse(new File(aFileName));
        }
        catch (Exception e) {
            Log.warning("Kunne ikke lese XML-fil " + aFileName + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Reads a file holding several XML documents, each ended by a line with
     * {@link #DOCDELIM}. A part that does not parse is logged and skipped.
     * @return the documents as XML strings, in file order; empty if the file cannot be read
     */
    public static List getXmlDocsForFile(File aFile) {
        List lDocs = new ArrayList();
        String lContent;
        try {
            lContent = getStringFromFile(aFile);
        }
        catch (IOException e) {
            Log.warning("Kunne ikke lese " + aFile + ": " + e.getMessage());
            return lDocs;
        }
        // split reads DOCDELIM as a regular expression. Its characters have no special meaning
        // there, so it matches literally. Empty parts at the end of the file are dropped.
        String[] lParts = lContent.split(DOCDELIM);
        for (int i = 0; i < lParts.length; i++) {
            // Trimming removes the line breaks around each delimiter. i counts every split part,
            // including skipped empty ones, so warnings number parts in that order.
            String lPart = lParts[i].trim();
            if (lPart.length() == 0) continue;
            try {
                // The part is parsed only as a check. The string is kept, not the parsed document.
                XmlTool.getXmlDocFromString(lPart);
                lDocs.add(lPart);
            }
            catch (Exception e) {
                Log.warning("Ugyldig dokument nr " + i + " i " + aFile + ": " + e.getMessage());
            }
        }
        return lDocs;
    }

    /**
     * Writes the document as UTF-8 XML text.
     * @param anAppend <code>true</code> to add it at the end of the file
     */
    public static void xmlDocToFile(Document aDoc, String aFileName, boolean anAppend) {
        File lFile = new File(aFileName);
        if (lFile.getParentFile() != null) lFile.getParentFile().mkdirs();
        try {
            // With anAppend, each call writes its own XML declaration, so the file then holds more
            // than one document.
            Writer lOut = new OutputStreamWriter(new FileOutputStream(lFile, anAppend), StandardCharsets.UTF_8);
            try {
                lOut.write(XmlTool.xmlDocToString(aDoc));
            }
            finally {
                // Closing in finally releases the file even when writing fails. The failure is
                // then logged, not thrown.
                lOut.close();
            }
        }
        catch (IOException e) {
            Log.printStackTrace("Kunne ikke skrive " + aFileName, e);
        }
    }

    /** The full paths of the .xml files in a folder; empty if it is no folder. */
    public static List getXmlFileNamesFromDir(String aDir) {
        List lNames = new ArrayList();
        File[] lFiles = new File(aDir).listFiles();
        if (lFiles == null) return lNames;
        // listFiles gives no set order. Sorting by path makes the result repeatable.
        Arrays.sort(lFiles);
        for (int i = 0; i < lFiles.length; i++) {
            // The suffix check is case sensitive, so "a.XML" is left out.
            if (lFiles[i].isFile() && lFiles[i].getName().endsWith(".xml")) {
                lNames.add(lFiles[i].getPath());
            }
        }
        return lNames;
    }

    public static String getStringFromFile(File aFile) throws IOException {
        // The whole file is held in memory. Byte sequences that are not valid UTF-8 become
        // replacement characters.
        return new String(Files.readAllBytes(aFile.toPath()), StandardCharsets.UTF_8);
    }

    /** Writes the text as UTF-8, making the folders that are missing. */
    public static void writeFileFromString(String aText, String aFileName) throws IOException {
        File lFile = new File(aFileName);
        if (lFile.getParentFile() != null) lFile.getParentFile().mkdirs();
        // An existing file is truncated and replaced.
        Files.write(lFile.toPath(), aText.getBytes(StandardCharsets.UTF_8));
    }

    public static void copyFile(String aFrom, String aTo) throws IOException {
        // The target's folder must already exist here, because aMakeDirs is false.
        copyFile(new File(aFrom), new File(aTo), true, false);
    }

    /**
     * Copies a file.
     * @param anOverwrite <code>true</code> to replace an existing file; if
     * <code>false</code> an existing file is an error
     * @param aMakeDirs <code>true</code> to make the missing folders of the target
     */
    public static void copyFile(File aFrom, File aTo, boolean anOverwrite, boolean aMakeDirs) throws IOException {
        if (aMakeDirs && aTo.getParentFile() != null) aTo.getParentFile().mkdirs();
        if (anOverwrite) {
            Files.copy(aFrom.toPath(), aTo.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } else {
            // Without REPLACE_EXISTING, an existing target makes Files.copy throw
            // FileAlreadyExistsException.
            Files.copy(aFrom.toPath(), aTo.toPath());
        }
    }

    /** Opens the file in the program the desktop uses for its type. */
    public static void openFile(File aFile) throws IOException {
        // A headless or unsupported platform is reported as an IOException, the same type open
        // throws.
        if (!Desktop.isDesktopSupported()) throw new IOException("Ingen skrivebordsstøtte for å åpne " + aFile);
        Desktop.getDesktop().open(aFile);
    }

    /**
     * Reads a list written with Java serialization.
     * @return the list, or <code>null</code> if the file is missing or holds no list
     */
    public static List getSerializedListFromFile(String aFileName) {
        try {
            ObjectInputStream lIn = new ObjectInputStream(new FileInputStream(aFileName));
            try {
                Object lObj = lIn.readObject();
                // Any other object read gives null.
                return lObj instanceof List ? (List) lObj : null;
            }
            finally {
                lIn.close();
            }
        }
        catch (Exception e) {
            // Every failure, including a missing file or an unknown class, gives null without a
            // log line.
            return null;
        }
    }

    /**
     * An icon from an image on the class path, looked up beside this class and
     * then at the class path root.
     * @return the icon, or <code>null</code> if there is no such image
     */
    public static ImageIcon getIcoFromResource(String aName) {
        URL lUrl = FileUtils.class.getResource(aName);
        if (lUrl == null) lUrl = FileUtils.class.getClassLoader().getResource(aName);
        if (lUrl == null) {
            Log.warning("Fant ikke bildet " + aName);
            return null;
        }
        return new ImageIcon(lUrl);
    }
}

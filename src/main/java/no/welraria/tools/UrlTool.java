package no.welraria.tools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.w3c.dom.Document;

/**
 * Builds URLs and folder paths from the settings, and reads from URLs.
 */
public class UrlTool
{
    private UrlTool() {}

    /**
     * Builds <code>http://server[:port]/home/dir/file</code>. Parts that are
     * <code>null</code> or empty are left out; without a file the URL ends with "/".
     * A server that already has a scheme (such as https://) keeps it.
     * @param aPort the port, or -1 for none
     */
    public static String getURLstring(String aServer, int aPort, String aHome, String aDir, String aFile) {
        // A null server gives localhost. Trimming the slashes keeps "host/" from giving a double
        // slash.
        String lServer = aServer == null ? "localhost" : trimSlashes(aServer);
        String lUrl = (lServer.indexOf("://") == -1 ? "http://" : "") + lServer;
        // Port 0 is written. Only a negative port is left out.
        if (aPort >= 0) lUrl += ":" + aPort;
        return getPathString(lUrl, join(aHome, aDir), aFile);
    }

    /**
     * Joins a base folder, a sub folder and a file name with "/". Without a
     * file the path ends with "/". Parts that are <code>null</code> or empty are left out.
     */
    public static String getPathString(String aBase, String aDir, String aFile) {
        String lPath = join(aBase == null ? "" : aBase, aDir);
        // The slash is added even to an empty path: (null, null, "f") gives "/f".
        if (!lPath.endsWith("/")) lPath += "/";
        if (aFile != null && aFile.length() > 0) lPath += trimSlashes(aFile);
        return lPath;
    }

    /** Reads the whole resource as UTF-8 text. */
    public static String getStringFromURL(URL aUrl) throws IOException {
        InputStream lIn = aUrl.openStream();
        try {
            ByteArrayOutputStream lOut = new ByteArrayOutputStream();
            byte[] lBuf = new byte[8192];
            // The whole body is held in memory before it is decoded.
            for (int n; (n = lIn.read(lBuf)) > 0; ) lOut.write(lBuf, 0, n);
            return lOut.toString("UTF-8");
        }
        finally {
            lIn.close();
        }
    }

    /**
     * Reads and parses an XML document.
     * @param aValidate <code>true</code> to validate it against its DTD
     */
    public static Document getXmlDocFromURL(URL aUrl, boolean aValidate) throws Exception {
        // Validation needs the DTD, so the plain factory is used then. Without validation, the
        // XmlTool factory leaves external DTDs and entities unloaded.
        javax.xml.parsers.DocumentBuilderFactory lFactory = aValidate
            ? javax.xml.parsers.DocumentBuilderFactory.newInstance() : XmlTool.newFactory();
        lFactory.setValidating(aValidate);
        InputStream lIn = aUrl.openStream();
        try {
            // The system id lets relative DTD and entity references resolve against the URL.
            return lFactory.newDocumentBuilder().parse(lIn, aUrl.toExternalForm());
        }
        finally {
            lIn.close();
        }
    }

    private static String join(String aFirst, String aSecond) {
        String lFirst = aFirst == null ? "" : aFirst;
        if (aSecond == null || trimSlashes(aSecond).length() == 0) return lFirst;
        if (lFirst.length() == 0) return trimSlashes(aSecond);
        // A base that already ends with a backslash, as a Windows folder may, gets no extra "/".
        return (lFirst.endsWith("/") || lFirst.endsWith("\\") ? lFirst : lFirst + "/") + trimSlashes(aSecond);
    }

    private static String trimSlashes(String aPart) {
        // Whitespace is trimmed first, then forward slashes only.
        String lPart = aPart.trim();
        while (lPart.startsWith("/")) lPart = lPart.substring(1);
        while (lPart.endsWith("/")) lPart = lPart.substring(0, lPart.length() - 1);
        return lPart;
    }
}

package no.welraria.hrs.sar.dsc;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import no.welraria.tools.XmlTool;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A DSC (digital selective calling) call as received from the coast radio, kept as XML in
 * marine-call facts:
 * <pre>
 * &lt;DSCCall mmsi="257123450" callTime="10.05.2007 14:22:10" nature="100" posInfo="0591200512"&gt;
 *   &lt;Ship name="..." callSign="..."/&gt;
 * &lt;/DSCCall&gt;
 * </pre>
 * callTime is "dd.MM.yyyy HH:mm:ss"; nature is the nature-of-distress code (see DSCHelper) and
 * posInfo the ten digit position field (see DSCPosInfo), both optional, as is Ship.
 */
public class DSCCall {

    private long mmsi;
    private String callTime;
    private Integer nature;
    private String posInfo;
    private Ship ship;

    private DSCCall(long aMmsi, String aCallTime, Integer aNature, String aPosInfo, Ship aShip) {
        mmsi = aMmsi;
        callTime = aCallTime;
        nature = aNature;
        posInfo = aPosInfo;
        ship = aShip;
    }

    /**
     * Reads a call from its XML.
     * @throws IOException if the text cannot be read or is not a DSCCall element with an MMSI
     */
    public static DSCCall unmarshal(Reader aReader) throws IOException {
        Element lRoot;
        try {
            StringWriter lText = new StringWriter();
            // The whole input is read into memory before parsing.
            aReader.transferTo(lText);
            lRoot = XmlTool.getXmlDocFromString(lText.toString()).getDocumentElement();
        } catch (ParserConfigurationException e) {
            // Wrapped so callers handle only IOException.
            throw new IOException(e);
        } catch (SAXException e) {
            throw new IOException("DSCCall er ikke gyldig XML: " + e.getMessage(), e);
        }
        // Exact name match, without namespace handling.
        if (!lRoot.getNodeName().equals("DSCCall")) {
            throw new IOException("Ikke et DSCCall-element: " + lRoot.getNodeName());
        }
        try {
            // A missing mmsi reads as "" and fails parsing, which becomes an IOException.
            long lMmsi = Long.parseLong(lRoot.getAttribute("mmsi").trim());
            // Optional, but a nature that is present and not a number rejects the whole call.
            Integer lNature = lRoot.hasAttribute("nature")
                    ? Integer.valueOf(lRoot.getAttribute("nature").trim()) : null;
            Ship lShip = null;
            // The first Ship anywhere below the root; without one the ship is null.
            Element lShipEl = (Element) lRoot.getElementsByTagName("Ship").item(0);
            if (lShipEl != null) {
                // Missing ship attributes become "", not null.
                lShip = new Ship(lShipEl.getAttribute("name"), lShipEl.getAttribute("callSign"));
            }
            // A missing callTime becomes ""; posInfo is kept untrimmed and is null only when
            // absent.
            return new DSCCall(lMmsi, lRoot.getAttribute("callTime"), lNature,
                    lRoot.hasAttribute("posInfo") ? lRoot.getAttribute("posInfo") : null, lShip);
        } catch (NumberFormatException e) {
            throw new IOException("Ugyldig tall i DSCCall: " + e.getMessage(), e);
        }
    }

    /**
     * Writes the call as XML (without an XML declaration).
     */
    public void marshal(Writer aWriter) throws IOException {
        Document lDoc;
        try {
            lDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new IOException(e);
        }
        Element lRoot = lDoc.createElement("DSCCall");
        // A null callTime or ship name is written as "", so it reads back as "", not null.
        lRoot.setAttribute("mmsi", "" + mmsi);
        lRoot.setAttribute("callTime", callTime == null ? "" : callTime);
        if (nature != null) lRoot.setAttribute("nature", "" + nature);
        if (posInfo != null) lRoot.setAttribute("posInfo", posInfo);
        if (ship != null) {
            Element lShip = lDoc.createElement("Ship");
            lShip.setAttribute("name", ship.getName() == null ? "" : ship.getName());
            lShip.setAttribute("callSign", ship.getCallSign() == null ? "" : ship.getCallSign());
            lRoot.appendChild(lShip);
        }
        // The root is attached to its document before it is turned into text.
        lDoc.appendChild(lRoot);
        aWriter.write(XmlTool.xmlElementToString(lRoot));
        // Flushed, not closed; the caller owns the writer.
        aWriter.flush();
    }

    public long getMMSI() {
        return mmsi;
    }

    /**
     * @return the time of the call, "dd.MM.yyyy HH:mm:ss"
     */
    public String getCallTime() {
        return callTime;
    }

    /**
     * @return the nature-of-distress code, or null if the call has none
     */
    public Integer getNature() {
        return nature;
    }

    /**
     * @return the ten digit position field, or null if the call has none
     */
    public String getPosInfo() {
        return posInfo;
    }

    /**
     * @return the ship, or null if not known
     */
    public Ship getShip() {
        return ship;
    }

    public String toString() {
        return "DSC-anrop fra MMSI " + mmsi + " " + callTime;
    }
}

/*
 * Reads and writes a binary vector format over data streams, and opens URLs as readers or data
 * streams, decompressing them as the response encoding or file suffix says. Each record is an
 * ObjectHeader (type int, name and attribute strings), then an int coordinate count and that many
 * longitude/latitude pairs stored as scaled ints. Region lists keep only area records, as
 * GeneralPath polygons, while GIS leaves turn points, lines and areas into objects whose
 * attributes come from a PresentationMapper.
 */
package no.welraria.giscore.util;

import java.awt.geom.GeneralPath;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import no.welraria.giscore.GeneralLine;
import no.welraria.giscore.GisLeaf;
import no.welraria.giscore.GisLineStatic;
import no.welraria.giscore.GisNode;
import no.welraria.giscore.GisPointStatic;
import no.welraria.giscore.ObjectAttribute;
import no.welraria.giscore.PresentationMapper;
import no.welraria.giscore.RegionEntry;
import no.welraria.giscore.RegionEntryList;

public class VectorDataIO{
    /**
     * Record type codes as stored in the header int; getTypeName maps them to the prefixes point,
     * line and area.
     */
    public final static int POINT_TYPE = 1;
    public final static int LINE_TYPE = 2;
    public final static int AREA_TYPE = 3;

    /**
     * Fixed-point scale: degrees times 1.0E7 are stored as ints, keeping seven decimals and
     * fitting about ±214.7 degrees within int range.
     */
    private final static double INT_LL = 1.0E7;
    private final static double LL_INT = 1.0E-7;

    private VectorDataIO() {
    }

    /**
     * Reads a leaf count, then that many records, adding each parsed leaf to the node in stream
     * order.
     */
    public static void readGisLeaves(
            DataInputStream dIn, GisNode node, PresentationMapper aPresMap)
            throws IOException {
        int noLeaves = dIn.readInt();
        GisLeaf leaf;

        for (int i = 0; i < noLeaves; i++) {
            leaf = readGisLeaf(dIn, aPresMap);
            node.addObject(leaf);
        }
    }

    /**
     * Writes longitude then latitude as two scaled ints, the order readLatLonInt expects.
     */
    public static void writeLatLonInt(DataOutputStream dOut, double[] aLonLat)
            throws IOException {
        int iVal = LatLonToInt(aLonLat[0]);
        dOut.writeInt(iVal);
        iVal = LatLonToInt(aLonLat[1]);
        dOut.writeInt(iVal);
    }

    /**
     * The cast truncates toward zero, so 10.12345678 becomes 101234567 and the eighth decimal is
     * lost.
     */
    private static int LatLonToInt(double doubleLonLat) {
        return (int) (doubleLonLat * INT_LL);
    }

    private static double IntToLatLon(int intLatLon) {
        return intLatLon * LL_INT;
    }

    /**
     * Fills the caller's two-element array in place, index 0 longitude and 1 latitude; 105000000
     * read back gives about 10.5.
     */
    public static void readLatLonInt(DataInputStream dIn, double[] aLonLat)
            throws IOException {
        int iVal = dIn.readInt();
        aLonLat[0] = IntToLatLon(iVal);
        iVal = dIn.readInt();
        aLonLat[1] = IntToLatLon(iVal);
    }

	/**
	 * Used when the server sends no content encoding: a .gz suffix gets gzip decoding, .zip gets
	 * raw zlib inflation, and anything else is returned unchanged. The GZIP constructor reads the
	 * header at once, so a bad header yields null here.
	 */
	private static InputStream getInputStream(URL anURL, InputStream is) {
		String fileName = anURL.getFile();
		
		if(fileName.endsWith(".gz")) {
			try {
				return new GZIPInputStream(is);			
			} catch (IOException ie) {
				System.err.println(ie);
				return null;
			}
		} else if(fileName.endsWith(".zip")) {
			return new InflaterInputStream(is);
		}

		return is;
	}
	
    /**
     * Maps the Content-Encoding header case-insensitively to gzip, deflate or no decoding; any
     * other value is reported and null is returned.
     */
    private static InputStream getInputStream(String contentEncoding, InputStream is) {
        if (contentEncoding.equalsIgnoreCase("gzip")) {
			try {
				return new GZIPInputStream(is);			
			} catch (IOException ie) {
				System.err.println(ie);
				return null;
			}
	    } else if (contentEncoding.equalsIgnoreCase("deflate")) {
			return new InflaterInputStream(is);
		} else if (contentEncoding.equalsIgnoreCase("identity")){
			return is;
		}
		System.err.println("Not supported encoding "+contentEncoding);
		return null;
    }
	
    /**
     * Text is decoded with the platform default charset, since no charset is passed to
     * InputStreamReader.
     */
    public static BufferedReader getBufferedReader(String urlString) throws IOException {
    	    URL resultURL = new URL(urlString);
    	    URLConnection con = resultURL.openConnection();
    	    con.connect();
    	    String contentEncoding = con.getContentEncoding();
    	    InputStream is  = null;
    	    // A declared content encoding wins; the file suffix decides only when the header is
    	    // absent.
    	    if(contentEncoding != null) {		
    	    	is = getInputStream(contentEncoding, con.getInputStream());
    	    } else {
    	    	is = getInputStream(resultURL, con.getInputStream());
    	    }
    	    return new BufferedReader(new InputStreamReader(is));
    }
    
    public static DataInputStream getDataInputStream(String urlString) throws IOException {
    	    URL resultURL = new URL(urlString);
    	    URLConnection con = resultURL.openConnection();
    	    con.connect();
    	    String contentEncoding = con.getContentEncoding();
    	    InputStream is  = null;
    	    if(contentEncoding != null) {		
    	    	is = getInputStream(contentEncoding, con.getInputStream());
    	    } else {
    	    	is = getInputStream(resultURL, con.getInputStream());
    	    }
    	    return new DataInputStream(new BufferedInputStream(is));
    }

     
    public static RegionEntryList readRegionEntryList(String urlString,
            String aRegionTypeName) throws IOException {
    	DataInputStream dIn = getDataInputStream(urlString);
        return readRegionEntryList(dIn, aRegionTypeName);
    }

    
    /**
     * Reads a record count, then that many records, keeping only non-null area entries, and closes
     * the stream when done, so callers must not read from it afterwards.
     */
    public static RegionEntryList readRegionEntryList(DataInputStream dIn, String aRegionTypeName)
    throws IOException{
        RegionEntryList rel = new RegionEntryList(aRegionTypeName);
        RegionEntry re;
        int noLeaves = dIn.readInt();

        for (int i = 0; i < noLeaves; i++) {
            re = readRegionEntry(dIn);
            if (re != null) {
                rel.addRegionEntry(re);
            }
        }
        dIn.close();
        return rel;
    }
    
    /**
     * Returns null for any header type other than AREA_TYPE, after reading past its coordinates.
     */
    public static RegionEntry readRegionEntry(DataInputStream dIn)
            throws IOException {
        ObjectHeader objHead = ObjectHeader.readData(dIn);

        // The count is checked before use so a negative value fails here instead of reaching the
        // skip or the loop.
        int noCoord = dIn.readInt();
        if (noCoord < 0) {
            throw new IOException("Invalid coordinate count: " + noCoord);
        }
        if (objHead.getObjectType() != AREA_TYPE) {
            // Each coordinate is two 4-byte ints, so 8 bytes per coordinate are consumed to leave
            // the stream at the start of the next record.
            dIn.readFully(new byte[noCoord * 8]);
            return null;
        }
        double[] lonLat = new double[2];
        // The first point starts the path and the rest add straight segments; the path is not
        // explicitly closed.
        GeneralPath genPath = new GeneralPath(GeneralPath.WIND_NON_ZERO);

        for (int i = 0; i < noCoord; i++) {
            readLatLonInt(dIn, lonLat);

            if (i == 0) {
                genPath.moveTo(lonLat[0], lonLat[1]);
            } else {
                genPath.lineTo(lonLat[0], lonLat[1]);
            }
        }

		return new RegionEntry(objHead.getName(), genPath);
	}
    
    public static GisLeaf readGisLeaf(DataInputStream dIn,
            PresentationMapper aPresMap) throws IOException {
        // Building the attribute calls getAttrType, which throws a RuntimeException for type codes
        // other than 1 to 3.
        ObjectHeader objHead = ObjectHeader.readData(dIn);
        
        int objectType = objHead.getObjectType();

        ObjectAttribute objAtr = aPresMap.makeObjectAttribute(objHead
                .getAttrType());

        int noCoord = dIn.readInt();
        double[] lonLat = new double[2];
        
        // Lines and areas share the same coordinate loop; only areas get closePath afterwards.
        if ((objectType == LINE_TYPE) || (objectType == AREA_TYPE)) {
            GeneralLine genLine = new GeneralLine.Double();

            for (int i = 0; i < noCoord; i++) {
                readLatLonInt(dIn, lonLat);

                if (i == 0) {
                    genLine.moveTo(lonLat[0], lonLat[1]);
                } else {
                    genLine.lineTo(lonLat[0], lonLat[1]);
                }
            }

            if (objectType == AREA_TYPE) {
                genLine.closePath(); // For a area closePath
            }
            
            GisLineStatic gisLine = new GisLineStatic(objAtr, objHead.getName(), 1,
                    genLine);
            return gisLine;
        } else if (objectType == POINT_TYPE) {
            // Only one coordinate pair is read for a point, whatever the count says; a count other
            // than one just prints a warning.
            readLatLonInt(dIn, lonLat);

            if (noCoord != 1) {
                System.err.println("To many coord for point " + noCoord);
            }
            
            GisPointStatic gisPoint = new GisPointStatic(lonLat[0],
                    lonLat[1], 0.0, 1, objAtr, objHead.getName());
            return gisPoint;
        }
        return null;
    }

   
    /**
     * Header fields in stream order: type code, name, then the raw attribute type without the type
     * prefix.
     */
    public static class ObjectHeader {
        private int objType;
        private String name;
        private String attrType;

        private ObjectHeader() {
            super();
        }

        public ObjectHeader(int anObjType, String aName, String anAttrType) {
            objType = anObjType;
            name = aName;
            attrType = anAttrType;
        }

        public int getObjectType() {
            return objType;
        }

        public String getName() {
            return name;
        }

        /**
         * Prefixes the stored attribute with the type name, so type 3 with attribute water gives
         * area.water.
         */
        public String getAttrType() {
            return getTypeName(objType) + "." + attrType;
        }

        private static String getTypeName(int aObjType) {
            switch (aObjType) {
                case POINT_TYPE:
                    return "point";

                case LINE_TYPE:
                    return "line";

                case AREA_TYPE:
                    return "area";

                default:
                    throw new RuntimeException("Invalid type:" + aObjType);
            }
        }

        /**
         * writeUTF stores each string with a two-byte length, so name and attribute are limited to
         * 65535 encoded bytes; readData reads the same fields in the same order.
         */
        public void writeData(DataOutputStream dOut) throws IOException {
            dOut.writeInt(objType);
            dOut.writeUTF(name);
            dOut.writeUTF(attrType);
        }

        public static ObjectHeader readData(DataInputStream dIn)
                throws IOException {
            ObjectHeader objHead = new ObjectHeader();
            objHead.objType = dIn.readInt();
            objHead.name = dIn.readUTF();
            objHead.attrType = dIn.readUTF();

            return objHead;
        }
    }

    public static void main(String[] args) {
        new VectorDataIO();
    }
}

/*
 * Writes three objects in VectorDataIO's format into a byte array: a road line, a lake area and an
 * airport point. It reads them back once as map leaves from a gzipped file and once as a region
 * list. write shows the layout of each object, and the last test feeds a negative point count to
 * check that the reader refuses it.
 */
package no.welraria.giscore.util;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.zip.GZIPOutputStream;

import no.welraria.giscore.CommonModel;
import no.welraria.giscore.GisLeafModel;
import no.welraria.giscore.GisLineStatic;
import no.welraria.giscore.GisNode;
import no.welraria.giscore.GisPointStatic;
import no.welraria.giscore.RegionEntryList;
import no.welraria.giscore.SimplePresentation;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * VectorDataIO's own format (a count, then per object a header and its longitude/latitude
 * pairs as degrees times 1e7), read as map leaves and as regions.
 */
public class VectorDataIOTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each object is its header, then the number of points, then each point as longitude followed
     * by latitude.
     */
    private static void write(DataOutputStream d, int type, String name, String attr, double... lonLat) throws Exception {
        new VectorDataIO.ObjectHeader(type, name, attr).writeData(d);
        d.writeInt(lonLat.length / 2);
        for (int i = 0; i < lonLat.length; i += 2)
            VectorDataIO.writeLatLonInt(d, new double[] {lonLat[i], lonLat[i + 1]});
    }

    private static byte[] sample() throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bo);
        // The object count comes first.
        d.writeInt(3);
        write(d, VectorDataIO.LINE_TYPE, "E39", "vei.riks", 5.60, 58.85, 5.70, 58.95, 5.73, 59.00);
        // Four corners, with the first not repeated; read as an area, the outline still comes back
        // closed.
        write(d, VectorDataIO.AREA_TYPE, "Stokkavatnet", "vann", 5.66, 58.95, 5.69, 58.95, 5.69, 58.96, 5.66, 58.96);
        write(d, VectorDataIO.POINT_TYPE, "Sola lufthavn", "flyplass", 5.6378, 58.8767);
        d.close();
        return bo.toByteArray();
    }

    @Test
    public void readsLeavesFromAGzippedFile() throws Exception {
        File f = tmp.newFile("sola.vec.gz");
        GZIPOutputStream gz = new GZIPOutputStream(new FileOutputStream(f));
        gz.write(sample());
        gz.close();
        GisNode node = new GisNode("sola", 1);
        // getDataInputStream is given the file URL of a .gz file, and the leaves go into node in
        // file order.
        VectorDataIO.readGisLeaves(VectorDataIO.getDataInputStream(f.toURI().toString()), node, new SimplePresentation());
        Iterator<CommonModel> it = node.listObjects();
        GisLineStatic road = (GisLineStatic) it.next();
        // The reader puts the object type in front of the attribute, here line.
        assertEquals("line.vei.riks", road.getObjectAttribute().getAttributeString());
        assertFalse(road.getGeneralLine().isClosed());
        // Points come back as flat longitude, latitude pairs, so index 4 is the longitude of the
        // third point.
        assertEquals(5.73, road.getGeneralLine().getDoublePoints()[4], 1e-7);
        // The area also becomes a GisLineStatic and is told apart by being closed.
        GisLineStatic lake = (GisLineStatic) it.next();
        assertEquals("Stokkavatnet", lake.getObjectName());
        assertTrue(lake.getGeneralLine().isClosed());
        GisLeafModel airport = (GisLeafModel) it.next();
        assertTrue(airport instanceof GisPointStatic);
        assertEquals("point.flyplass", airport.getObjectAttribute().getAttributeString());
        assertFalse(it.hasNext());
    }

    @Test
    public void regionListKeepsOnlyAreas() throws Exception {
        RegionEntryList rel = VectorDataIO.readRegionEntryList(
            new DataInputStream(new ByteArrayInputStream(sample())), "Vann");
        // 5.675, 58.955 lies inside the lake's square of 5.66 to 5.69 by 58.95 to 58.96.
        assertEquals("Stokkavatnet", rel.getRegionName(5.675, 58.955));
        assertNull(rel.getRegionName(5.65, 58.90));                     // on the road's side, not an area
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bo);
        d.writeInt(1);
        new VectorDataIO.ObjectHeader(VectorDataIO.AREA_TYPE, "feil", "vann").writeData(d);
        // A negative point count must end in an IOException rather than a list.
        d.writeInt(-1);
        try {
            VectorDataIO.readRegionEntryList(new DataInputStream(new ByteArrayInputStream(bo.toByteArray())), "Vann");
            fail("negative count read");
        } catch (IOException expected) {
        }
    }
}

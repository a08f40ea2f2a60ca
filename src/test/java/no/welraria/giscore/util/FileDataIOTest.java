/*
 * Reads a GPX file and PLT track files through FileDataIO.readLeafs and flattens each returned
 * node tree to text for a pattern match. Each file becomes a node named after the file without its
 * extension. That node holds one node per route or track, whose leaves are the point comments and
 * time labels, followed by a line leaf named after the route or track.
 */
package no.welraria.giscore.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.util.Iterator;

import no.welraria.giscore.CommonModel;
import no.welraria.giscore.GisLeafModel;
import no.welraria.giscore.GisNodeModel;
import no.welraria.giscore.SimplePresentation;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * GPS files read into a node tree for the map: one line per route or track, comment points and
 * at most one time label per five minutes.
 */
public class FileDataIOTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes the text with the platform's default encoding; every text written here is ASCII, so
     * the encoding does not change the result.
     */
    private File file(String aName, String aText) throws Exception {
        File f = tmp.newFile(aName);
        FileWriter w = new FileWriter(f);
        w.write(aText);
        w.close();
        return f;
    }

    /** The tree as "name[attribute]" for leaves and "name(...)" for nodes. */
    private static String tree(CommonModel cm) {
        // Recursion ends at leaves. Children follow in listObjects order, separated by one space,
        // with none after the last.
        if (cm.isLeaf())
            return cm.getObjectName() + "[" + ((GisLeafModel) cm).getObjectAttribute().getAttributeString() + "]";
        StringBuffer sb = new StringBuffer(cm.getObjectName()).append("(");
        for (Iterator<CommonModel> it = ((GisNodeModel) cm).listObjects(); it.hasNext();)
            sb.append(tree(it.next())).append(it.hasNext() ? " " : "");
        return sb.append(")").toString();
    }

    @Test
    public void readsGpxAndPlt() throws Exception {
        File gpx = file("tur.gpx", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<gpx version=\"1.1\" creator=\"test\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n"
            + "<trk><name>Spor1</name><trkseg>\n"
            + "<trkpt lat=\"59.90\" lon=\"10.70\"><time>2008-03-12T10:00:00Z</time></trkpt>\n"
            + "<trkpt lat=\"59.91\" lon=\"10.71\"><time>2008-03-12T10:04:00Z</time></trkpt>\n"
            + "<trkpt lat=\"59.92\" lon=\"10.72\"><time>2008-03-12T10:06:00Z</time></trkpt>\n"
            + "</trkseg></trk>\n"
            + "<rte><name>Rute1</name><rtept lat=\"60.0\" lon=\"10.0\"><name>A</name></rtept>"
            + "<rtept lat=\"60.1\" lon=\"10.1\"><name>B</name></rtept></rte>\n</gpx>\n");
        // The track points fall at 10:00, 10:04 and 10:06. The 10:04 point is four minutes after
        // the last label and gets none, while 10:06 is six minutes after it and gets one. The
        // route comes first, with its named points as comment leaves. Date and hour are matched
        // loosely, the minutes exactly.
        String g = tree(FileDataIO.readLeafs(gpx, new SimplePresentation()));
        assertTrue(g, g.matches("tur\\(Rute1\\(A\\[comment\\] B\\[comment\\] Rute1\\[track\\]\\) "
            + "Spor1\\(\\S+ 1\\d:00\\[time\\] \\S+ 1\\d:06\\[time\\] Spor1\\[track\\]\\)\\)"));

        File plt = file("spor.plt", "OziExplorer Track Point File Version 2.1\nWGS 84\nAltitude is in Feet\n"
            + "Reserved 3\n0,2,255,Test track,0,0,2,8421376\n3\n"
            + "  59.9100000,  10.7500000,0, 0.0,0, 12-Mar-08, 10:00:00\n"
            + "  59.9200000,  10.7500000,0, 0.0,0, 12-Mar-08, 10:03:00\n"
            + "  59.9200000,  10.7800000,0, 0.0,0, 12-Mar-08, 10:07:00\n");
        // Points at 10:00, 10:03 and 10:07 give labels only at 10:00 and 10:07: three minutes is
        // too close, seven is not.
        String p = tree(FileDataIO.readLeafs(plt, new SimplePresentation()));
        assertTrue(p, p.matches("spor\\(\\S+ 10:00\\[time\\] \\S+ 10:07\\[time\\] spor\\[track\\]\\)"));
        File noPoints = file("tom.plt", "OziExplorer Track Point File Version 2.1\nWGS 84\nAltitude is in Feet\n"
            + "Reserved 3\n0,2,255,Tom,0,0,2,8421376\n0\n");
        // A point count of 0 still yields the track's line leaf; an empty file, here with an
        // upper-case extension, yields null.
        assertEquals("tom(tom[track])", tree(FileDataIO.readLeafs(noPoints, new SimplePresentation())));
        assertNull(FileDataIO.readLeafs(file("spor.PLT", ""), new SimplePresentation()));
    }
}

/*
 * Runs GpxImport and PltImport on sample files in the /gps classpath folder and checks routes,
 * track segments, point times and comments. GpxImport keeps state: parseFile fills the lists that
 * getRoutes, getTracks and getTrack read afterwards.
 */
package no.welraria.hrs.sar.tools.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import no.welraria.geo.PositionOccurrence;

import org.junit.Test;

/**
 * GpxImport and PltImport on the sample files in src/test/resources/gps.
 */
public class GpsImportTest {

    /**
     * Goes through the resource URI into a File, which works only while the resource lies on the
     * file system and not inside a jar.
     */
    private static File sample(String aName) throws Exception {
        return new File(GpsImportTest.class.getResource("/gps/" + aName).toURI());
    }

    @Test
    public void readsGpxRoutesAndTracks() throws Exception {
        GpxImport gi = new GpxImport();
        gi.parseFile(sample("sample.gpx"));
        assertEquals(1, gi.getRoutes().size());
        GPSTrack route = gi.getRoutes().get(0);
        assertEquals("Leterute Tungenes", route.getName());
        // The route's first segment holds three points, and comments are read per point.
        assertEquals(3, route.getSegments().get(0).size());
        assertEquals("Fyr", route.getSegments().get(0).get(1).getComment());

        assertEquals(1, gi.getTracks().size());
        // getTrack returns the single track here; with no tracks it gives null, as the next test
        // shows.
        GPSTrack track = gi.getTrack();
        assertEquals("Spor Redningsskøyte", track.getName());
        assertEquals(2, track.getSegments().size());
        List<PositionOccurrence> seg = track.getSegments().get(0);
        assertEquals(3, seg.size());
        assertEquals(58.9712, seg.get(0).getLatitude().doubleValue(), 0.0);
        assertEquals(1178798400000L, seg.get(0).getTime().longValue());      // 2007-05-10T12:00:00Z
        // The +02:00 offset is applied: this time is 720000 ms, or 12 minutes, after the first
        // point.
        assertEquals(1178799120000L, seg.get(2).getTime().longValue());      // 14:12+02:00
        assertEquals("Observasjon", seg.get(2).getComment());
        // The second point of the second segment has no time.
        assertTrue(!track.getSegments().get(1).get(1).hasTime());
    }

    @Test
    public void badGpxGivesNothing() throws Exception {
        GpxImport gi = new GpxImport();
        // A PLT file fed to the GPX reader leaves both lists empty and throws nothing.
        gi.parseFile(sample("sample.plt"));
        assertTrue(gi.getRoutes().isEmpty() && gi.getTracks().isEmpty());
        assertNull(gi.getTrack());
    }

    @Test
    public void readsPltTurningPoints() throws Exception {
        List<PositionOccurrence> l = PltImport.parsePlt(sample("sample.plt"));
        // first point, the points where the course turns, and the last point
        assertEquals(5, l.size());
        // The first and last points are always kept; the 1e-9 tolerance absorbs decimal parsing.
        assertEquals(58.97, l.get(0).getLatitude().doubleValue(), 1e-9);
        assertEquals(59.0, l.get(l.size() - 1).getLatitude().doubleValue(), 1e-9);
        assertTrue(l.get(0).hasTime());
    }
}

/*
 * Checks projections against known metre values. Each point must go forward to map coordinates
 * within a millimetre and back to the same degrees within 1e-9. This covers UTM built from EPSG
 * codes and from zone numbers, north and south, and a normal Mercator. It also checks the size of
 * a Mercator view and that unsupported codes and zones are refused.
 */
package no.welraria.geo.projection;

import static org.junit.Assert.*;

import no.welraria.geo.ConvenienceAutoProjFactory;

import org.junit.Test;

/**
 * Known points through UTM and Mercator and back. The expected metres were worked out with
 * PROJ's cs2cs on WGS84.
 */
public class ProjectionTest {

    private static final double MM = 0.001;

    /**
     * Longitude then latitude go in, and easting then northing must come out; the inverse must
     * give the input back.
     */
    private static void assertFwdInv(Projection p, double lon, double lat, double east, double north) {
        double[] map = new double[2];
        p.fwd(new double[] {lon, lat}, map);
        assertEquals(p.getProjectionId() + " east", east, map[0], MM);
        assertEquals(p.getProjectionId() + " north", north, map[1], MM);
        double[] geo = new double[2];
        p.inv(map, geo);
        assertEquals(lon, geo[0], 1e-9);
        assertEquals(lat, geo[1], 1e-9);
    }

    @Test
    public void osloInZones32And33() {
        ConvenienceAutoProjFactory f = ConvenienceAutoProjFactory.getInstance();
        // Oslo lies in zone 32; in the neighbouring zone 33 its easting is far smaller. The
        // lower-case code shows the prefix is matched without regard to case.
        assertFwdInv(f.getProjectionFromSRS("EPSG:32632"), 10.75, 59.91, 597868.381, 6642681.510);
        assertFwdInv(f.getProjectionFromSRS("epsg:32633"), 10.75, 59.91, 262409.732, 6649017.749);
    }

    @Test
    public void utmCentralMeridianNorthAndSouth() {
        // On the central meridian of zone 32, 9 degrees east, the easting is exactly 500000.
        assertFwdInv(new UTM(32, true), 9.0, 60.0, 500000.000, 6651411.190);
        assertFwdInv(new UTM(33, true), 18.95, 69.65, 653210.089, 7731796.830);
        // South of the equator the northing is still positive. Code 32723 yields zone 23 south.
        assertFwdInv(new UTM(23, false), -43.2, -22.9, 684623.673, 7466421.401);
        assertEquals("UTM23S", ConvenienceAutoProjFactory.getInstance().getProjectionFromSRS("EPSG:32723").getProjectionId());
    }

    @Test
    public void mercatorTrueAtItsLatitude() {
        NormalMercator merc = new NormalMercator(60.0, 10.0);
        assertFwdInv(merc, 10.75, 59.91, 41850.001, 4181872.346);
        // 1000 x 800 pixels at 4000 pixels a metre and 1:50000 show 12.5 x 10 km, at true scale on 60N
        MapBox view = merc.calcMapBox(1000, 800, 4000, 10.0, 60.0, 50000);
        assertEquals(12500.0, view.getWidth(), 1.0);
        assertEquals(10000.0, view.getHeight(), 1.0);
        // The view is centred on longitude 10, the second constructor argument, which lands on X =
        // 0.
        assertEquals(0.0, view.getMinX() + view.getWidth() / 2, MM);
    }

    @Test
    public void unknownCodesAndZonesAreRefused() {
        // Refused: codes the factory does not support and a code that is not a number. Zone 0 is
        // refused by the constructor.
        String[] bad = {"EPSG:32661", "EPSG:25833", "CRS:84", "EPSG:x"};
        for (String srs : bad) {
            try {
                ConvenienceAutoProjFactory.getInstance().getProjectionFromSRS(srs);
                fail("accepted " + srs);
            } catch (IllegalArgumentException expected) {
            }
        }
        try {
            new UTM(0, true);
            fail("zone 0 accepted");
        } catch (IllegalArgumentException expected) {
        }
    }
}

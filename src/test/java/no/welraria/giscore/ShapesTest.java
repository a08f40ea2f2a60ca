package no.welraria.giscore;

import static org.junit.Assert.*;

import no.welraria.geo.projection.UTM;

import org.junit.Test;

/**
 * Shapes dragged and moved on a UTM map through their edit models, as the map client does.
 */
public class ShapesTest {

    /**
     * Zone 32 north; 10 E is one degree east of its 9 E meridian.
     */
    private static final UTM UTM32 = new UTM(32, true);

    @Test
    public void distBearingDraggedAndMovedThroughItsTestModel() {
        GisNode node = new GisNode("tegning", 1);
        GisDistBearing.TestDistBear model = new GisDistBearing.TestDistBear();
        GisDistBearing db = new GisDistBearing("DistBearing", "db1", 1, 10.0, 60.0, 5000.0, 90.0, model, model, false, null);
        node.addObject(db);
        // 5000 / 1852 = 2.70 nm; the bearing is printed with three digits.
        assertEquals("5.00 km/2.70 nm 090°", db.getDisplayString());

        double[] end = db.getStartPoint(UTM32);
        end[1] += 10000.0;                                  // 10 km grid north
        db.setEndPoint(end, UTM32);
        GisDistBearing dragged = (GisDistBearing) node.listObjects().next();
        // A drag puts a new object in place of the old one; the node still holds one leaf.
        assertNotSame(db, dragged);
        assertEquals(1, node.noLeafs());
        // UTM's scale (0.99964 one degree off the meridian) and its grid convergence at 60N 10E
        assertEquals(10003.6, dragged.getDistance(), 0.5);
        // Convergence is about 1° x sin 60° = 0.87°, and 10000 / 0.99964 is about 10003.6 m.
        assertEquals(0.87, dragged.getBearing(), 0.02);

        dragged.move(1000.0, 0.0, UTM32);
        GisDistBearing moved = (GisDistBearing) node.listObjects().next();
        // One degree of longitude at 60 N is about 111.6 km x cos 60° = 55.8 km.
        assertEquals(10.0 + 1000.0 / 55800.0, moved.getStartPoint()[0], 1e-4);
        // A move keeps the distance.
        assertEquals(dragged.getDistance(), moved.getDistance(), 1e-9);
    }

    @Test
    public void multiCircleRoundsItsRings() {
        GisMultiCircle.TestCircEdit model = new GisMultiCircle.TestCircEdit();
        double[] c = {10.0, 60.0};
        double[] edge = new double[2];
        // The edge is 5000 m grid east of the centre, converted back in place.
        UTM32.fwd(c, edge);
        edge[0] += 5000.0;
        UTM32.inv(edge, edge);
        GisMultiCircle mc = new GisMultiCircle("RangeCircle", "mc", GisObject.GEO, c, edge, model, model, false, null);
        // 5 km: nice range 5000, split in 4 gives 1250, rounded to a 1000 m step: 5 rings
        assertEquals(1000.0, mc.getDeltaRadius(), 0.0);
        assertEquals(5, mc.getNumRings());
        double[] end = mc.getStartPoint(UTM32);
        end[0] += 14000.0;
        // With true, a new circle is returned and mc keeps its 1000 m step, as checked below.
        GisMultiCircle wider = (GisMultiCircle) mc.setEndPoint(end, UTM32, true);
        // 14 km: nice range 10000, split in 4 gives 2500, rounded to a 2000 m step: 7 rings
        assertEquals(2000.0, wider.getDeltaRadius(), 0.0);
        assertEquals(7, wider.getNumRings());
        assertEquals(1000.0, mc.getDeltaRadius(), 0.0);
    }
}

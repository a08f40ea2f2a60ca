/*
 * Checks point-index editing of GeneralLine: inserting, removing and replacing points keeps the
 * parts, their move and close codes and the closed flag in step. It also checks that a float line
 * stores values rounded to float. Edits through the GisLineEdit test model replace the object in
 * its GisNode with an edited copy. The first object's line is left unchanged.
 */
package no.welraria.giscore;

import static org.junit.Assert.*;

import java.awt.geom.PathIterator;
import java.util.Arrays;

import no.welraria.geo.projection.UTM;

import org.junit.Test;

/**
 * Editing a GeneralLine by point index, and a GisLineEdit edited through its test model.
 */
public class GeneralLineTest {

    /**
     * Segment codes from PathIterator, as getSegmentCodes gives them: one per point plus one per
     * close.
     */
    private static final byte M = PathIterator.SEG_MOVETO, L = PathIterator.SEG_LINETO, C = PathIterator.SEG_CLOSE;

    @Test
    public void editsKeepTheParts() {
        GeneralLine gl = new GeneralLine.Double();
        gl.moveTo(0, 0);
        gl.lineTo(1, 0);
        gl.closePath();
        gl.moveTo(5, 5);
        gl.lineTo(6, 6);
        gl.insertLineTo(1, 1, 1);                       // into the first part, before its close
        // The first part now has three points and still ends with its close; the second part still
        // starts with a move.
        assertArrayEquals(new byte[] {M, L, L, C, M, L}, gl.getSegmentCodes());
        assertArrayEquals(new double[] {0, 0, 1, 0, 1, 1, 5, 5, 6, 6}, gl.getDoublePoints(), 0.0);
        gl.removePoint(3);                              // a part's first point: the next one starts it
        // The point 5,5 is gone, so 6,6 now starts the second part with a move.
        assertArrayEquals(new byte[] {M, L, L, C, M}, gl.getSegmentCodes());
        gl.removePoint(0);
        gl.removePoint(0);
        gl.removePoint(0);                              // the part is empty: its close goes too
        assertArrayEquals(new double[] {6, 6}, gl.getDoublePoints(), 0.0);
        // When only a single part remains, there are no segment codes, and only isClosed tells
        // whether the line is closed.
        assertNull(gl.getSegmentCodes());
        assertFalse(gl.isClosed());
        try {
            // Only index 0 is left, so index 1 throws.
            gl.replacePoint(1, 0, 0);
            fail("no point 1");
        } catch (IndexOutOfBoundsException expected) {
        }
    }

    @Test
    public void floatLineRoundsAndLineEditReplacesItself() {
        // Three points in one part with no segment code array, closed by the last argument.
        GeneralLine gl = new GeneralLine.Float(new float[] {0, 0, 1000, 0, 1000, 1000}, null, true);
        gl.replacePoint(0, 0.1, 0);
        // The stored value is 0.1 rounded to float.
        assertEquals((float) 0.1, gl.getPoint(0).getX(), 0.0);
        assertTrue(gl.isClosed());
        assertNull(gl.getSegmentCodes());

        GisNode node = new GisNode("kart", 2);
        GisLineEdit.TestLineEdit model = new GisLineEdit.TestLineEdit();
        GisLineEdit le = new GisLineEdit("LineEdit", "le1", 2, gl, model, model, false);
        node.addObject(le);
        // Inserting with index 0 puts 500,-200 after the first point, as the expected list shows.
        le.insertPoint(0, 500, -200, new UTM(32, true));
        // The edit replaces le in the node, so the edited line is read from the node's first
        // object.
        GisLineEdit edited = (GisLineEdit) node.listObjects().next();
        assertEquals("[0.1, 0.0, 500.0, -200.0, 1000.0, 0.0, 1000.0, 1000.0]",
            Arrays.toString(edited.getGeneralLine().getFloatPoints()));
        assertTrue(edited.getGeneralLine().isClosed());
        edited.deletePoint(0);
        assertEquals("[500.0, -200.0, 1000.0, 0.0, 1000.0, 1000.0]",
            Arrays.toString(((GisLineEdit) node.listObjects().next()).getGeneralLine().getFloatPoints()));
        assertEquals(3, le.getGeneralLine().getFloatPoints().length / 2);   // the edits made copies
    }

    @Test
    public void resizingAFlatLineKeepsItFlat() {
        GisNode node = new GisNode("kart", 2);
        GisLineEdit.TestLineEdit model = new GisLineEdit.TestLineEdit();
        GisLineEdit le = new GisLineEdit("LineEdit", "flat", 2, new GeneralLine.Float(new float[] {0, 0, 1000, 0}, null, false), model, model, false);
        node.addObject(le);
        // Moving the end of the flat line from 1000,0 to 2000,0 gives -1000,0 to 2000,0. The
        // middle stays at 500, the length goes from 1000 to 3000, and Y stays 0.
        le.setEndPoint(new double[] {2000, 0}, new UTM(32, true));
        assertEquals("[-1000.0, 0.0, 2000.0, 0.0]",
            Arrays.toString(((GisLineEdit) node.listObjects().next()).getGeneralLine().getFloatPoints()));
    }
}

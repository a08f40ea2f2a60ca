/*
 * Runs a GisDisplay against an in-memory window and checks drawing, panning, zooming, selection
 * and undo, then theme, layer, time-layer and CommandList bookkeeping. The window keeps the image
 * the display hands it, so the tests can count coloured pixels. The polling helper waits for the
 * display's own thread to reach a given scale and centre before anything is asserted. The main
 * test puts a point and a circle in a layer and places a view on them. It then walks the view
 * through a zoom, a pan, a selection, two undos, a redo and a zoom that cuts off redo.
 */
package no.welraria.giscore;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

import no.welraria.giscore.layer.MultiPointLayer;
import no.welraria.giscore.layer.TimeLayer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Without a screen: a display draws a layer into a window, pans, zooms, selects and undoes;
 * and the undo/redo rules of CommandList.
 */
public class DisplayTest {

    /**
     * Gives each test a fresh folder, deleted afterwards, for its image, sheet and index files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A window of 800 x 600 pixels at 96 dpi that keeps the last canvas drawn. */
    static class Window implements DisplayWindowIF {
        /**
         * Set through setCanvasImage while the display draws, and read by the test. It is null
         * until the first draw, and the test sets it to null to prove that a redraw happened.
         */
        BufferedImage canvas;
        boolean locked;
        public void setGisDisplay(GisDisplay aGisDisplay) { }
        public int getWidth() { return 800; }
        public int getHeight() { return 600; }
        public int getmWidth() { return 800; }
        public int getmHeight() { return 600; }
        public double getPixelPrMeter() { return MapSheet.dpiToPixPrMeter(96); }
        public int getDpi() { return 96; }
        public boolean isDetail() { return true; }
        /**
         * Returns a new blank image on each call, so no copy carries pixels from an earlier call.
         */
        public BufferedImage getCopyOfCanvas() { return new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB); }
        public synchronized void setCanvasImage(BufferedImage anImage) { canvas = anImage; }
        public void repaint() { }
        public boolean isLocked() { return locked; }
        public void setLock(boolean aLock) { locked = aLock; }
        public void setCursor(Cursor aCursor) { }
        public void resetCursor() { }
    }

    /**
     * Selection model for the circle: setSelected casts the leaf to GisCircle and passes the flag
     * to its changeSelection, which is how the test later finds the circle selected. The other
     * callbacks do nothing.
     */
    static class Selecting implements CircleEditModel {
        public void setCircleData(GisCircle aCircle, double aCx, double aCy, double aRadius) { }
        public void setSelected(GisLeaf aLeaf, boolean select) { ((GisCircle) aLeaf).changeSelection(select); }
        public void delete(GisLeaf aLeaf) { }
    }

    /**
     * Polls up to 100 times at 50 ms, about 5 s, until the inverse scale equals scale exactly and
     * the centre longitude is within 1e-9 of longitude. The scale is compared with ==, so it must
     * be reached exactly, as 50000 halved to 25000 is. On timeout it fails with the view's actual
     * scale and longitude.
     */
    private static void waitFor(DisplaySetting ds, double scale, double longitude) throws Exception {
        double[] c = new double[2];
        for (int i = 0; i < 100; i++) {
            ds.getCenter(c);
            if (ds.getInverseScale() == scale && Math.abs(c[0] - longitude) < 1e-9) {
                Thread.sleep(200);       // the display thread may still be drawing
                return;
            }
            Thread.sleep(50);
        }
        fail("view not at 1:" + scale + " " + longitude + " but 1:" + ds.getInverseScale() + " " + c[0]);
    }

    /**
     * Compares only the RGB part of each pixel, with alpha masked off by 0xFFFFFF. On an 800 x 600
     * canvas that is 480000 checks.
     */
    private static int count(BufferedImage img, Color col) {
        int n = 0;
        for (int x = 0; x < img.getWidth(); x++)
            for (int y = 0; y < img.getHeight(); y++)
                if ((img.getRGB(x, y) & 0xFFFFFF) == (col.getRGB() & 0xFFFFFF))
                    n++;
        return n;
    }

    @Test
    public void removingTheCurrentThemeMakesAnotherCurrent() {
        GisDisplay display = new GisDisplay();
        DisplayTheme a = new DisplayTheme(display, "A"), b = new DisplayTheme(display, "B");
        display.addDispTheme(a);
        display.addDispTheme(b);
        display.removeDispTheme(a);
        assertSame(b, display.getCurrentDispTheme());
        assertTrue(b.isCurrent());
    }

    @Test
    public void imageFileIsReadAndAMissingOneGivesNone() throws Exception {
        // A 3 x 2 PNG is written and read back by its width. A path in the same folder that was
        // never created gives null rather than an exception.
        File png = tmp.newFile("bilde.png");
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        GisDisplay display = new GisDisplay();
        assertEquals(3, display.getBufferedImage(png.getPath(), new JPanel()).getWidth());
        assertNull(display.getBufferedImage(new File(tmp.getRoot(), "finnes-ikke.png").getPath(), new JPanel()));
    }

    @Test
    public void displayDrawsPansZoomsSelectsAndUndoes() throws Exception {
        // The search is built by MapSheetTest.makeSearch over the temp folder; the view below
        // expects it to offer the sheet with id oslo50 at 1:50000.
        SimpleMapSearch search = MapSheetTest.makeSearch(tmp.getRoot(), false);
        GisDisplay display = new GisDisplay();
        Window win = new Window();
        display.addDispWindow(win);
        DisplayTheme theme = new DisplayTheme(display, "Test");
        display.addDispTheme(theme);
        assertSame(theme, display.getCurrentDispTheme());
        // no presentation file: drawn the simple way, points red
        MultiPointLayer layer = new MultiPointLayer(null, "Objekter", "finnes-ikke.xml");
        // One point at 10.76 E 59.93 N, and a circle of 1000 m centred at 10.75 E 59.92 N, the
        // same centre as the view below.
        layer.addObject(new GisPoint(10.76, 59.93, 0, 1, "point", "P"));
        GisCircle circle = new GisCircle("area.sirkel", "Sirkel", 1, 10.75, 59.92, 1000.0,
                new Selecting(), new Selecting(), false, null, true);
        layer.addObject(circle);
        theme.addLocalLayer(layer, win);

        // A view named Oslo, centred on the circle at 1:50000. The display reaches it on its own
        // thread, so waitFor has to run before any assertion about the canvas.
        DisplaySetting ds = new DisplaySetting(search, "Oslo", win, theme, 10.75, 59.92, 50000.0);
        theme.addDispSet(ds);
        assertSame(ds, theme.getCurrentDispSet(win));
        waitFor(ds, 50000.0, 10.75);
        assertEquals("oslo50", ds.getMapSheet().getId());
        // Gives the point time to be painted after the sheet; more than 10 red pixels shows that
        // its marker was drawn.
        Thread.sleep(300);
        assertTrue("point drawn", count(win.canvas, Color.red) > 10);
        // Converts the point to window pixels; getInfoString at that pixel finds the point and
        // returns its name and type as HTML.
        double[] p = ds.geoToDevCoords(new double[] {10.76, 59.93}, null);
        assertEquals("<HTML>Name : P <P> Type : point </HTML> ", ds.getInfoString((int) p[0], (int) p[1]));
        // Clearing the captured canvas first means a non-null canvas afterwards can only come from
        // redrawAll.
        win.canvas = null;
        display.redrawAll();
        assertNotNull("redrawn", win.canvas);
        // a map type with no sheet for the view is refused, and the old one kept for the zoom below
        File bergen = tmp.newFolder("bergen");
        MapSheetTest.writeSheet(bergen, "bergen50", 292000, 6695000, 2500, 4, null, false);
        // The index lists only that one sheet, so setSearchMapSheet returns false and ds keeps its
        // Oslo sheet.
        Files.write(new File(bergen, "metaindex.txt").toPath(), "bergen50.txt\n".getBytes());
        assertFalse(ds.setSearchMapSheet(new SimpleMapSearch(new File(bergen, "metaindex.txt").toURI().toURL(), "Bergen"), false, true));

        // Zooming in halves the inverse scale from 1:50000 to 1:25000 and keeps the centre.
        ds.zoomIn();
        waitFor(ds, 25000.0, 10.75);
        ds.panPixel(200, 0);
        // 200 pixels at 1:25000 and 96 dpi are 1323 m, 0.0237 degrees of longitude at 59.92 N
        double[] c = new double[2];
        // Polls until the centre has moved past 10.76 E or 100 tries have passed. c starts at
        // zero, so the first pass always sleeps.
        for (int i = 0; i < 100 && c[0] < 10.76; i++) {
            Thread.sleep(50);
            ds.getCenter(c);
        }
        assertEquals(10.7737, c[0], 0.0005);
        assertEquals(59.92, c[1], 0.0005);

        // A point on the circle's edge. 1000 m east is 1000 / 55.8e3 = 0.0179 degrees of longitude
        // at 59.92 N, so the rim lies at about 10.7679 E.
        double[] rim = ds.geoToDevCoords(new double[] {10.75 + 1000.0 / 55.8e3, 59.92}, null);
        // Clicking on the rim selects the circle, which becomes the only editable object and is
        // marked selected through the Selecting model.
        ds.selectPoint(1, (int) rim[0], (int) rim[1]);
        assertEquals(1, ds.getEditableObjects().size());
        assertTrue(((GisCircle) ds.getEditableObjects().get(0)).isSelected());

        // The first undo brings the centre back to 10.75 at 1:25000, and the second brings the
        // scale back to 1:50000. The redo replays the zoom, and the zoom out after it counts as a
        // new command.
        assertTrue(ds.canUndo());
        ds.undo();
        waitFor(ds, 25000.0, 10.75);
        ds.undo();
        waitFor(ds, 50000.0, 10.75);
        assertTrue(ds.canRedo());
        ds.redo();
        waitFor(ds, 25000.0, 10.75);
        ds.zoomOut();
        waitFor(ds, 50000.0, 10.75);
        assertFalse("a new command ends what could be redone", ds.canRedo());
    }

    /**
     * Layer names in the order the setting iterates them, separated by single spaces.
     */
    private static String order(LayerSetting ls) {
        StringBuffer sb = new StringBuffer();
        for (Iterator<GisLayer> it = ls.getLayersOnIterator(); it.hasNext();)
            sb.append(sb.length() > 0 ? " " : "").append(it.next().getName());
        return sb.toString();
    }

    @Test
    public void layersAreFiledAndMovedInPriorityOrder() {
        MultiPointLayer raster = new MultiPointLayer(null, "Kart", "finnes-ikke.xml");
        // Only the raster gets a priority, 5; the other two keep the default.
        raster.priority = 5;
        MultiPointLayer vector = new MultiPointLayer(null, "Vektor", "finnes-ikke.xml");
        MultiPointLayer circle = new MultiPointLayer(null, "Sirkel", "finnes-ikke.xml");
        LayerSetting ls = new LayerSetting(new GisLayer[] {raster, vector, circle});
        // Moving the circle among layers of equal priority swaps it with the vector layer. Through
        // every later move, the raster with priority 5 stays first.
        ls.moveLayer(circle, 2);
        assertEquals("layers of equal priority swap", "Kart Sirkel Vektor", order(ls));
        ls.moveLayer(circle, 2);
        ls.moveLayer(vector, 4);
        assertEquals("none passes the raster", "Kart Sirkel Vektor", order(ls));

        DisplayTheme theme = new DisplayTheme(new GisDisplay(), "Test");
        Window win = new Window();
        // A layer added locally to the window and one added globally are listed apart and
        // together. Removing the global one leaves a single layer.
        theme.addLocalLayer(vector, win);
        theme.addGlobalLayer(raster, win);
        assertArrayEquals(new GisLayer[] {raster}, theme.listGlobalLayer(win));
        assertEquals(2, theme.listAllLayer(win).length);
        assertArrayEquals(new GisLayer[] {vector}, theme.listLocalLayer(win));
        theme.removeGlobalLayer(raster, win);
        assertEquals(1, theme.listAllLayerAsList(win).size());
    }

    @Test
    public void aTimeStepShownAgainKeepsItsAttributes() {
        // Showing the second time step and then the first again must leave the first point with an
        // attribute object.
        TimeLayer track = new TimeLayer(null, "Spor", "finnes-ikke.xml");
        GisPoint first = new GisPoint(10.76, 59.93, 0, 1, "point", "P1");
        track.addObject(new Date(1000), first);
        track.addObject(new Date(2000), new GisPoint(10.77, 59.93, 0, 1, "point", "P2"));
        track.setVisibleTimestep(new Date(2000), 0);
        track.setVisibleTimestep(new Date(1000), 0);
        assertNotNull(first.getObjectAttribute());
    }

    /**
     * Adds by to value[0] on execute and subtracts it on unexecute. The shared one-element array
     * lets the test read the running sum. Only the undoable flag decides canUnexecute.
     */
    static class Step implements Command {
        int[] value;
        int by;
        boolean undoable;
        Step(int[] aValue, int aBy, boolean anUndoable) { value = aValue; by = aBy; undoable = anUndoable; }
        public void execute() { value[0] += by; }
        public void unexecute() { value[0] -= by; }
        public boolean canExecute() { return true; }
        public boolean canUnexecute() { return undoable; }
    }

    @Test
    public void commandsAreUndoneAndRedoneInOrder() {
        int[] v = {0};
        // History of 2. Trace: 1 + 10 + 100 = 111, and two undos take off 100 and 10, leaving 1.
        // The +1 fell out of the history, so a third undo changes nothing. Redo adds 10 back,
        // giving 11, and +100 stays redoable. A non-undoable +1000 gives 1011 and empties both
        // redo and undo.
        CommandList list = new CommandList(2);
        assertFalse(list.canUnexecuteCommand());
        list.execute(new Step(v, 1, true));
        list.execute(new Step(v, 10, true));
        list.execute(new Step(v, 100, true));
        assertEquals(111, v[0]);
        list.unexecute();
        list.unexecute();
        assertEquals(1, v[0]);
        assertFalse("only the last two are kept", list.canUnexecuteCommand());
        list.unexecute();
        assertEquals(1, v[0]);
        list.reexecute();
        assertEquals(11, v[0]);
        assertTrue(list.canReexecuteCommand());
        list.execute(new Step(v, 1000, false));
        assertEquals(1011, v[0]);
        assertFalse(list.canReexecuteCommand());
        assertFalse("a command that cannot be undone clears the history", list.canUnexecuteCommand());
    }
}

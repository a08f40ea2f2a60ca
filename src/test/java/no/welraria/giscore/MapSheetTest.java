/*
 * Builds a small tiled map collection in a temporary folder and checks how SimpleMapSearch and its
 * sheets answer. writeSheet writes one key=value description per sheet, with blank PNG tiles named
 * by IndexFileName when asked, and makeSearch lists two such descriptions in a metaindex file that
 * SimpleMapSearch reads by URL. The scale tests pick sheets by scale and position, and the raster
 * tests compute coverage and tile URLs on the 1:50000 sheet. The last two tests build WMS and CMap
 * views from a view size, resolution, centre and scale, then check their ids and request URLs.
 */
package no.welraria.giscore;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import no.welraria.geo.projection.MapBox;
import no.welraria.geo.projection.NormalMercator;
import no.welraria.geo.projection.UTM;
import no.welraria.webmap.WmsLayerDescriptor;
import no.welraria.webmap.WmsSearch;
import no.welraria.webmap.WmsServerDescriptor;
import no.welraria.webmap.WmsSheet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tiled sheets read from their descriptions, chosen by scale, named and covering as their
 * tiles do; WMS and C-MAP views with their ids and URLs.
 */
public class MapSheetTest {

    /**
     * Each test gets a fresh folder that is removed afterwards, so the descriptions and metaindex
     * of one test never meet another's.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes a sheet description of n x n tiles of 500 pixels at 254 dpi, with tiles when
     * withTiles, into dir.
     */
    static void writeSheet(File dir, String id, double minE, double minN, double size, int n,
            String missing, boolean withTiles) throws Exception {
        // The description goes to id.txt, the name that the metaindex written by makeSearch refers
        // to.
        try (PrintWriter w = new PrintWriter(new File(dir, id + ".txt"))) {
            w.println("id=" + id);
            w.println("srs=EPSG:32632");
            // 254 dpi is exactly 10000 pixels per metre, since an inch is 0.0254 m, which keeps
            // the derived scales round numbers.
            w.println("dpi=254");
            // A tile's URL is this base, taken relative to the description, followed by the tile
            // name, as the URL assertion in tilesCoverTheirRegionAndGiveTheirUrls expects.
            w.println("baseurl=" + id + "/");
            w.println("prefix=l100");
            w.println("ext=.png");
            w.println("mineast=" + minE);
            w.println("minnorth=" + minN);
            w.println("sizeeast=" + size);
            w.println("sizenorth=" + size);
            w.println("width=500");
            w.println("height=500");
            w.println("noeast=" + n);
            w.println("nonorth=" + n);
            // The missing key is written only when one is given; "3,3" in makeSearch names the
            // north-east corner tile.
            if (missing != null)
                w.println("missing=" + missing);
        }
        // Every test here passes false, so only the descriptions are written.
        if (withTiles) {
            File tiles = new File(dir, id);
            tiles.mkdirs();
            // Built from the same prefix, corner, tile size and extension as the description, so
            // the files get the names the sheet computes for its tiles.
            IndexFileName names = new IndexFileName("l100", minE, minN, size, size, ".png");
            for (int i = 0; i < n; i++)
                for (int j = 0; j < n; j++)
                    ImageIO.write(new BufferedImage(500, 500, BufferedImage.TYPE_INT_RGB), "png",
                            new File(tiles, names.makeFileName(i, j)));
        }
    }

    /** Oslo at 1:50000 (4 x 4 tiles of 2.5 km, the north-east one missing) and 1:400000. */
    static SimpleMapSearch makeSearch(File dir, boolean withTiles) throws Exception {
        // Four tiles of 2500 m span 592000 to 602000 east and 6638000 to 6648000 north; the second
        // sheet's 20000 m tiles span 80 km from 540000, 6600000 and take in the first sheet.
        writeSheet(dir, "oslo50", 592000, 6638000, 2500, 4, "3,3", withTiles);
        writeSheet(dir, "sor400", 540000, 6600000, 20000, 4, null, withTiles);
        try (PrintWriter w = new PrintWriter(new File(dir, "metaindex.txt"))) {
            w.println("oslo50.txt");
            w.println("sor400.txt");
        }
        // The metaindex names its descriptions relative to itself, and they lie beside it in the
        // same folder.
        return new SimpleMapSearch(new File(dir, "metaindex.txt").toURI().toURL(), "Landkart");
    }

    @Test
    public void tileNamesFollowTheLowerLeftCornerInCentimetres() {
        IndexFileName names = new IndexFileName("l100", 592000, 6638000, 2500, 2500, ".png");
        // The corner of 592000 m east and 6638000 m north, times 100, gives e59200000 and
        // n663800000.
        assertEquals("l100_e59200000_n663800000.png", names.makeFileName(0, 0));
        // Index 3 east and 1 north gives 592000 + 3 × 2500 = 599500 and 6638000 + 2500 = 6640500,
        // or 59950000 and 664050000 in centimetres.
        assertEquals("l100_e59950000_n664050000.png", names.makeFileName(3, 1));
    }

    @Test
    public void sheetIsChosenByScale() throws Exception {
        SimpleMapSearch sms = makeSearch(tmp.getRoot(), false);
        MapSheet s50 = sms.getMapSheetFromId("oslo50");
        // 2500 m over 500 pixels at 10000 pixels per metre
        assertEquals(50000.0, s50.getInvscale(), 1e-6);
        // 20000 m over 500 pixels is 40 m a pixel, and times 10000 pixels per metre that gives
        // 1:400000.
        assertEquals(400000.0, sms.getMapSheetFromId("sor400").getInvscale(), 1e-6);
        assertSame(s50, sms.getMapSheets(800, 600, 96, 10.75, 59.92, 50000, null, false));
        // With the last argument false, 80000 still gets the 1:50000 sheet, which is far nearer in
        // scale than 1:400000.
        assertSame(s50, sms.getMapSheets(800, 600, 96, 10.75, 59.92, 80000, null, false));
        assertEquals("sor400", sms.getMapSheets(800, 600, 96, 10.75, 59.92, 400000, null, true).getId());
        // the largest asked for: the sheet at or above the scale
        assertEquals("sor400", sms.getMapSheets(800, 600, 96, 10.75, 59.92, 60000, null, true).getId());
        // An exact match counts as at or above the scale.
        assertSame(s50, sms.getMapSheets(800, 600, 96, 10.75, 59.92, 50000, null, true));
        // outside 0.75 x the smallest and 1.5 x the largest scale there is none
        assertNull(sms.getMapSheets(800, 600, 96, 10.75, 59.92, 30000, null, false));
        // The limits worked out: 30000 is below 0.75 × 50000 = 37500, and 700000 is above 1.5 ×
        // 400000 = 600000.
        assertNull(sms.getMapSheets(800, 600, 96, 10.75, 59.92, 700000, null, false));
        // nor where no sheet lies
        assertNull(sms.getNearestMapSheet(800, 600, 96, 5.3, 60.4, 50000, null, false));
    }

    @Test
    public void tilesCoverTheirRegionAndGiveTheirUrls() throws Exception {
        SimpleMapSearch sms = makeSearch(tmp.getRoot(), false);
        MapSheetFixedRaster sheet = (MapSheetFixedRaster) sms.getMapSheetFromId("oslo50");
        // Coverage is the share of the box's area that lies under present tiles; this box is the
        // whole sheet, so it is 16 tiles less the missing one.
        assertEquals(15.0 / 16.0, sheet.getCoverage(new MapBox(592000, 6638000, 10000, 10000)), 1e-9);
        // Only the east half, 597000 to 602000, overlaps the sheet, which is half the box, and the
        // missing tile removes another 2500² of its 10000², a sixteenth.
        assertEquals(0.5 - 1.0 / 16.0, sheet.getCoverage(new MapBox(597000, 6638000, 10000, 10000)), 1e-9);
        // This box is exactly the missing tile.
        assertEquals(0.0, sheet.getCoverage(new MapBox(599500, 6645500, 2500, 2500)), 1e-9);
        assertEquals(0.0, sheet.getCoverage(new MapBox(0, 0, 10, 10)), 1e-9);

        // 593000 to 596000 east crosses tile columns 0 and 1 at 594500, and 6639000 to 6642000
        // crosses rows 0 and 1 at 6640500, so 2 × 2 tiles.
        URL_GIS_Image[] ims = sheet.getRasterURL(new MapBox(593000, 6639000, 3000, 3000));
        assertEquals(4, ims.length);
        // The first image is tile (0, 0), and its URL is the base "oslo50/" resolved against the
        // description.
        assertTrue(ims[0].getURL().toString().endsWith("/oslo50/l100_e59200000_n663800000.png"));
        assertEquals(new MapBox(592000, 6638000, 2500, 2500), ims[0].getMapBox());
        assertEquals(500, ims[0].getWidth());
        // the missing tile is left out
        assertEquals(3, sheet.getRasterURL(new MapBox(598000, 6644000, 5000, 5000)).length);
        // A box with no overlap gives null, not an empty array.
        assertNull(sheet.getRasterURL(new MapBox(0, 0, 10, 10)));
    }

    @Test
    public void wmsViewsAskForTheirBoxAndLayers() {
        List layers = new ArrayList();
        layers.add(new WmsLayerDescriptor("Countries"));
        // Only Countries and Rivers appear in LAYERS in the URL below, so Roads, which differs
        // from Rivers in its fourth argument, is not requested; Countries, made from a name alone,
        // gets an empty entry in STYLES.
        layers.add(new WmsLayerDescriptor("Rivers", "Elver", "blue", true, false));
        layers.add(new WmsLayerDescriptor("Roads", "Veier", "", false, false));
        WmsServerDescriptor wsd = new WmsServerDescriptor("Norge", "http://localhost/wms", "",
                "1.1.1", layers, null, true, false, null, "PNG", "EPSG:32632");
        WmsSearch search = new WmsSearch(wsd, new UTM(32, true));
        WmsSheet sheet = (WmsSheet) search.getNearestMapSheet(800, 600, 96, 10.75, 59.92, 50000, null, false);
        // The id packs width, height, dpi, longitude, latitude and scale, with the scale printed
        // as a double.
        assertEquals("WMS,800,600,96,10.75,59.92,50000.0", sheet.getId());
        // The test repeats the sheet's own box computation to learn the BBOX the URL must hold; 96
        // dpi is about 3779.5 pixels per metre.
        MapBox box = sheet.getProjection().calcMapBox(800, 600, MapSheet.dpiToPixPrMeter(96), 10.75, 59.92, 50000);
        String url = sheet.getMapURL();
        // Only the box's first coordinate is checked, so the string form of the other doubles does
        // not matter.
        assertTrue(url, url.startsWith("http://localhost/wms?SERVICE=WMS&VERSION=1.1.1&REQUEST=GetMap"
                + "&LAYERS=Countries,Rivers&STYLES=,blue&SRS=EPSG:32632&BBOX=" + box.getMinX() + ","));
        assertTrue(url, url.endsWith("&WIDTH=800&HEIGHT=600&FORMAT=image/png&TRANSPARENT=TRUE"));
        // 800 pixels at 96 dpi and 1:50000 are 10583 m, in UTM a little less this near the meridian
        assertEquals(10583.3, box.getWidth(), 10.0);
        // The id alone is enough to make the sheet again.
        assertEquals(sheet.getId(), search.getMapSheetFromId(sheet.getId()).getId());

        WmsServerDescriptor auto = new WmsServerDescriptor("Merkator", "http://localhost/wms", "",
                "1.1.1", layers, null, false, false, null, "image/png", "AUTO:42400");
        // With an AUTO system, the view centre, 10.75 and 59.92, is appended to SRS after 9001.
        MapSheet m = new WmsSearch(auto, new NormalMercator(60.0, 10.0)).getNearestMapSheet(800, 600, 96, 10.75, 59.92, 50000, null, false);
        assertTrue(((WmsSheet) m).getMapURL().contains("&SRS=AUTO:42400,9001,10.75,59.92&"));
    }

    @Test
    public void cmapViewsAreMadeAgainFromTheirId() throws Exception {
        // The 2 is passed on as the type parameter of every request.
        CMapSearch search = new CMapSearch("http://localhost/cmap", 2);
        CMapSheet sheet = (CMapSheet) search.getNearestMapSheet(800, 600, 96, 10.75, 59.92, 50000, null, false);
        assertEquals("CMAP,800,600,96,10.75,59.92,50000.0", sheet.getId());
        // Here the scale goes out as a whole number, unlike in the id.
        assertEquals("http://localhost/cmap?lat=59.92&lon=10.75&scale=50000&width=800&height=600&dpi=96&type=2",
                sheet.getMapURL());
        CMapSheet again = (CMapSheet) search.getMapSheetFromId(sheet.getId());
        assertEquals(sheet.getMapURL(), again.getMapURL());
        // 3779.5 pixels per metre is 96 dpi, and the view gives one image for its whole box.
        assertEquals(1, again.getRasterURL(sheet.getProjection().calcMapBox(800, 600, 3779.5, 10.75, 59.92, 50000)).length);
        // At latitude 90 no view is made.
        assertNull(search.getNearestMapSheet(800, 600, 96, 10.75, 90.0, 50000, null, false));
    }
}

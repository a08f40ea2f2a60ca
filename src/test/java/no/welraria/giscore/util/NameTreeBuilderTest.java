/*
 * Asks NameTreeBuilder for the place names in a region at a scale and compares them sorted. The
 * anonymous subclass replaces getCategories so that scales under 100000 add a third category,
 * which lets Sola appear at 1:50000 but not at 1:500000. The TestDirectory rule supplies the
 * entries the builder looks up.
 */
package no.welraria.giscore.util;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import no.welraria.geo.projection.GeoBox;
import no.welraria.giscore.AdvancedPresentation;
import no.welraria.giscore.CommonModel;
import no.welraria.giscore.GisNodeModel;
import no.welraria.ldap.TestDirectory;

import org.junit.Rule;
import org.junit.Test;

/**
 * Place names in a region, of the categories shown at a scale, from the directory stand-in
 * with its seed entries (positions as degrees times 1e7).
 */
public class NameTreeBuilderTest {

    @Rule
    public TestDirectory dir = new TestDirectory("sara.name.port");

    /**
     * Sorted, so the result does not depend on the order the entries come back in.
     */
    private static List<String> names(GisNodeModel aRoot) {
        List<String> l = new ArrayList<String>();
        for (Iterator<CommonModel> it = aRoot.listObjects(); it.hasNext();)
            l.add(it.next().getObjectName());
        Collections.sort(l);
        return l;
    }

    @Test
    public void namesOfTheCategoriesForTheScaleInTheRegion() {
        NameTreeBuilder builder = new NameTreeBuilder(new AdvancedPresentation("centerpos.xml")) {
            protected String[] getCategories(double anInvScale) {
                return anInvScale < 100000 ? new String[] {"|", "1", "2"} : new String[] {"|", "1"};
            }
        };
        // Spans 5.4 to 5.9 east and 58.8 to 59.1 north.
        GeoBox jaeren = new GeoBox(5.4, 58.8, 0.5, 0.3);
        assertEquals("[Sola, Stavanger]", names(builder.getRootNode(jaeren, 50000)).toString());
        assertEquals("[Stavanger]", names(builder.getRootNode(jaeren, 500000)).toString());
        // A region with no entries gives an empty root node, not null.
        assertEquals(0, builder.getRootNode(new GeoBox(0, 0, 1, 1), 50000).noLeafs());
    }
}

/*
 * Builds a small resource tree of nodes and points and checks which leaves ObjectTreeProcess
 * yields, depth first in the order they were added. Its constructor takes the root, then a filter
 * on every object, a filter on nodes, a filter on leaf attributes and a list of name filters, and
 * any of these may be null. LeafListProcess applies an attribute filter to the leaves of another
 * process. names joins the hierarchical names an iterator returns, so each check compares a single
 * string.
 */
package no.welraria.giscore;

import static org.junit.Assert.*;

import java.util.Iterator;

import no.welraria.geo.projection.GeoBox;

import org.junit.Before;
import org.junit.Test;

/**
 * A tree flattened into the leaves that pass the name, common, node and leaf filters.
 */
public class ObjectTreeProcessTest {

    /**
     * One mapping makes both the points' attributes and the code filters, so their codes agree.
     */
    private AttributeCodeMapping map = new AttributeCodeMapping();
    /**
     * Every node and point here gets 1 as its numeric argument; ModeFilter(1) keeps all of them
     * and ModeFilter(4) none.
     */
    private GisNode root = new GisNode("ressurser", 1);

    private void add(GisNode node, double lon, double lat, String attr, String name) {
        node.addObject(new GisPoint(lon, lat, 0., 1, map.makeObjectAttribute(attr), name));
    }

    @Before
    public void buildTree() {
        GisNode heli = new GisNode("helikopter", 1);
        root.addObject(heli);
        add(heli, 10.0, 60.0, "mobil.helikopter", "Saver1");
        add(heli, 5.3, 60.4, "mobil.helikopter", "Saver2");
        GisNode nssr = new GisNode("redningsskøyte", 1);
        root.addObject(nssr);
        add(nssr, 10.7, 59.9, "mobil.fartøy", "MS Skomvær");
        // A second node named helikopter sits one level deeper and holds a second Saver1, so the
        // filters by node name and by path must tell the two apart.
        GisNode stasjon = new GisNode("helikopter", 1);
        nssr.addObject(stasjon);
        add(stasjon, 10.6, 59.8, "fast.stasjon", "Saver1");
    }

    private static String names(Iterator it) {
        StringBuffer sb = new StringBuffer();
        while (it.hasNext())
            sb.append(sb.length() > 0 ? ", " : "").append(((CommonModel) it.next()).getHieracialName());
        return sb.toString();
    }

    @Test
    public void flattensWithFilters() {
        // The order follows insertion: MS Skomvær was added to its node before the nested
        // helikopter node.
        assertEquals("ressurser.helikopter.Saver1, ressurser.helikopter.Saver2, ressurser.redningsskøyte.MS Skomvær, "
            + "ressurser.redningsskøyte.helikopter.Saver1",
            names(new ObjectTreeProcess(root, new ModeFilter(1), null, null, null)));
        CompositeAttributeFilter.Accept mobil = new CompositeAttributeFilter.Accept();
        mobil.add(map.makeCodeFilter("mobil.*"));
        // The box spans 9 to 12 east and 59 to 61 north, which drops Saver2 at 5.3, and the mobil
        // filter drops the fast.stasjon point.
        assertEquals("ressurser.helikopter.Saver1, ressurser.redningsskøyte.MS Skomvær",
            names(new ObjectTreeProcess(root, new RegionFilter(new GeoBox(9, 59, 3, 2)), null, mobil, null)));
        // With no region, only the attribute filter applies, so Saver2 comes back.
        assertEquals("ressurser.helikopter.Saver1, ressurser.helikopter.Saver2, ressurser.redningsskøyte.MS Skomvær",
            names(new LeafListProcess(new ObjectTreeProcess(root, null, null, null, null), mobil)));
        // a node the node filter rejects takes its leaves with it
        CommonFilter noHeli = new CommonFilter() {
            public boolean accept(CommonModel cm) {
                return !cm.getObjectName().equals("helikopter");
            }
        };
        // Both helikopter nodes are rejected, the nested one too.
        assertEquals("ressurser.redningsskøyte.MS Skomvær", names(new ObjectTreeProcess(root, null, noHeli, null, null)));
        assertEquals("", names(new ObjectTreeProcess(root, new ModeFilter(4), null, null, null)));
    }

    @Test
    public void smallFilterSetsGrow() {
        // Each composite is made with a size below the number of filters then added to it.
        CompositeCommonFilter common = new CompositeCommonFilter(2);
        CompositeAttributeFilter.Accept mobil = new CompositeAttributeFilter.Accept(1);
        CompositeScaleCodeFilter scale = new CompositeScaleCodeFilter(1, 50000);
        for (int i = 0; i < 2; i++) {
            mobil.add(map.makeCodeFilter("mobil.*"));
            scale.add(new ScaleCodeFilter(map.makeCodeFilter("mobil.fartøy"), 0, 10000));
        }
        common.add(new ModeFilter(1));
        common.add(scale);
        common.add(new RegionFilter(new GeoBox(9, 59, 3, 2)));
        // The region drops Saver2 and mobil drops the station. The scale filter drops MS Skomvær,
        // whose rule for mobil.fartøy spans 0 to 10000 while the composite is given 50000.
        assertEquals("ressurser.helikopter.Saver1", names(new ObjectTreeProcess(root, common, null, mobil, null)));
    }

    @Test
    public void nameFiltersFollowTheLevels() {
        // A full path hides that one leaf only; the nested Saver1 has another path and stays.
        NameFilterList one = new NameFilterList().addNameFilter(new NameFilter("ressurser.helikopter.Saver1"));
        assertEquals("ressurser.helikopter.Saver2, ressurser.redningsskøyte.MS Skomvær, ressurser.redningsskøyte.helikopter.Saver1",
            names(new ObjectTreeProcess(root, null, null, null, one)));
        // from level 1: any node there, then "helikopter" below it, with all it holds
        NameFilterList deep = new NameFilterList().addNameFilter(new NameFilter("*.helikopter", 1));
        // The top-level helikopter node is at level 1 itself and has no helikopter below it, so
        // only the nested node's leaf is hidden.
        assertEquals("ressurser.helikopter.Saver1, ressurser.helikopter.Saver2, ressurser.redningsskøyte.MS Skomvær",
            names(new ObjectTreeProcess(root, null, null, null, deep)));
        // addNameFilter returns a new list and leaves one as it was, as the count check below
        // shows; ressurser.* hides every leaf.
        NameFilterList all = one.addNameFilter(new NameFilter("ressurser.*"));
        assertEquals("", names(new ObjectTreeProcess(root, null, null, null, all)));
        assertEquals(1, one.getFilters().length);
        // doNotDraw gives the same answer for a single name, here checked from level 0.
        assertTrue(NameFilterList.doNotDraw("ressurser.redningsskøyte.helikopter.Saver1", 0, deep.getFilters()));
        assertFalse(NameFilterList.doNotDraw("ressurser.helikopter.Saver1", 0, deep.getFilters()));
    }
}

/*
 * Writes five presentation rules as XML to a temporary file, loads them into AdvancedPresentation
 * by URL, and checks which rules apply to an attribute at a scale and whether objects are drawn.
 * The rules for a dotted attribute and for each of its prefixes all apply, the general ones first,
 * each only within its minscale and maxscale. Each test calls read anew, so edits made in one test
 * never reach another.
 */
package no.welraria.giscore;

import static org.junit.Assert.*;

import java.io.File;
import java.io.PrintWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Style rules looked up by attribute and scale, and copied for one attribute.
 */
public class PresentationTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AdvancedPresentation read() throws Exception {
        File f = tmp.newFile("pres.xml");
        try (PrintWriter w = new PrintWriter(f)) {
            w.println("<presentation>");
            // fillcolor has a fourth pair of hex digits, read as alpha, since the test expects
            // Color(128, 128, 255, 128).
            w.println("<setter attribute='area' method='DRAWFILLEDSHAPE' fillcolor='#8080FF80' maxscale='500000'/>");
            w.println("<setter attribute='area.vann' method='DRAWSHAPE' drawcolor='#0000FF' linewidth='2' dash='6,12' dashphase='2'/>");
            // Two rules for the same attribute are both kept, in file order.
            w.println("<setter attribute='area.vann' method='DRAWSHAPE' drawcolor='#FF8000' select='true'/>");
            w.println("<setter attribute='point.by' method='DRAWPOINTWITHSTRING' fontsize='12' minscale='0' maxscale='200000'/>");
            w.println("<setter attribute='point.by.liten' method='NONE'/>");
            w.println("</presentation>");
        }
        return new AdvancedPresentation(f.toURI().toURL().toString());
    }

    @Test
    public void theMostSpecificRuleValidAtTheScaleIsUsed() throws Exception {
        AdvancedPresentation pres = read();
        ObjectAttribute vann = pres.makeObjectAttribute("area.vann");
        // Asking twice for one attribute string gives the same object.
        assertSame(vann, pres.makeObjectAttribute("area.vann"));
        PresentationSetter[] sets = pres.getPresSettersForAttr(vann, 100000);
        // At 100000 the area rule is within its maxscale, so it comes first, followed by both
        // area.vann rules.
        assertEquals(3, sets.length);
        assertEquals("area", sets[0].getAttribute());
        assertEquals("DRAWSHAPE", sets[1].getPresentationMethod());
        assertEquals(new java.awt.Color(0, 0, 255), sets[1].getDrawColor());
        assertEquals(2.0f, sets[1].getDashPhase(), 0.0f);
        assertEquals(new java.awt.Color(128, 128, 255, 128), sets[0].getFillColor());
        assertTrue(sets[2].isSelect());
        // above 1:500000 the general area rule is left out
        assertEquals(2, pres.getPresSettersForAttr(vann, 1e6).length);
    }

    @Test
    public void objectsAreDrawnByTheirRules() throws Exception {
        AdvancedPresentation pres = read();
        GisPointStatic by = new GisPointStatic(10.75, 59.91, 0, 1, pres.makeObjectAttribute("point.by"), "Oslo");
        GisPointStatic liten = new GisPointStatic(10.75, 59.91, 0, 1, pres.makeObjectAttribute("point.by.liten"), "Grend");
        GisPointStatic annet = new GisPointStatic(10.75, 59.91, 0, 1, pres.makeObjectAttribute("point.kirke"), "Kirke");
        // The point.by rule reaches only as far as maxscale 200000.
        assertTrue(pres.doDraw(by, 50000));
        assertFalse("no rule at this scale", pres.doDraw(by, 300000));
        assertFalse("NONE", pres.doDraw(liten, 50000));
        assertTrue("no rules at all: drawn the simple way", pres.doDraw(annet, 300000));
        // makeFilter turns the same decision into a filter for one scale.
        assertTrue(pres.makeFilter(50000).accept(by));
        assertFalse(pres.makeFilter(300000).accept(by));
    }

    @Test
    public void aCopiedRuleAppliesToItsAttributeOnly() throws Exception {
        AdvancedPresentation pres = read();
        ObjectAttribute stor = pres.makeObjectAttribute("point.by.stor");
        // point.by.stor has no rule of its own, so it gets the point.by rule, and that is the rule
        // the copy is made from.
        PresentationSetter[] sets = pres.getPresSettersForAttr(stor, 50000);
        PresentationSetter copy = pres.addCopyOfPresentationSetter(sets[sets.length - 1], "point.by.stor");
        copy.setFontSize(20);
        sets = pres.getPresSettersForAttr(stor, 50000);
        assertSame(copy, sets[sets.length - 1]);
        // The original keeps font size 12, because the copy is a separate object.
        assertEquals(Integer.valueOf(12), pres.getPresSettersForAttr(pres.makeObjectAttribute("point.by"), 50000)[0].getFontSize());
        pres.reload();
        // reload reads the file again, so the copy, which was never written there, is gone.
        assertEquals(1, pres.getPresSettersForAttr(stor, 50000).length);
    }
}

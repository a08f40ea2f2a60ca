/*
 * Checks how AttributeCodeMapping numbers each level of a dotted name in its own bit field of an
 * int. A pattern with * becomes a CodeFilter with a mask and a value. When a level outgrows its
 * field, the later fields move up and filters made earlier follow.
 */
package no.welraria.giscore;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Dotted attribute names packed into bit fields, and code filters matching them by mask.
 */
public class AttributeCodeMappingTest {

    /**
     * Level 0 holds two names, level 1 three (kommune, fylke, riks) and level 2 two.
     */
    private static final String[] TYPES = {"vei.kommune.tunnel", "vei.kommune.bro", "vei.fylke.tunnel",
        "vei.riks.tunnel", "vei.riks.bro", "grense.kommune", "grense.fylke"};

    /**
     * Returns the names of TYPES that the filter accepts, in order and separated by spaces.
     */
    private static String accepted(AttributeCodeMapping map, CodeFilter filt) {
        StringBuffer sb = new StringBuffer();
        for (String t : TYPES) {
            if (filt.accept(map.makeObjectAttribute(t)))
                sb.append(sb.length() > 0 ? " " : "").append(t);
        }
        return sb.toString();
    }

    @Test
    public void codesAndMasksPerLevel() {
        AttributeCodeMapping map = new AttributeCodeMapping(TYPES);
        // 2 or 3 names a level take the least 3 bits: level 0 in bits 0-2, level 1 in 3-5, level 2 in 6-8
        CodeFilter riks = map.makeCodeFilter("vei.riks.*");
        // The filter covers levels 0 and 1, so bits 0 to 5 give a mask of 63. vei is number 1 and
        // riks number 3, so the value is 1 | 3 << 3 = 25.
        assertEquals(63, riks.getMask());
        assertEquals(1 | 3 << 3, riks.getValue());
        // bro is number 2 at level 2, so the full code is 25 | 2 << 6 = 153.
        assertEquals(1 | 3 << 3 | 2 << 6, map.makeObjectAttribute("vei.riks.bro").getAttributeCode());
        assertEquals("vei.riks.tunnel vei.riks.bro", accepted(map, riks));
        assertEquals("vei.kommune.tunnel vei.fylke.tunnel vei.riks.tunnel", accepted(map, map.makeCodeFilter("vei.*.tunnel")));
        // A pattern shorter than a name matches any deeper levels, and * matches any name on its
        // level.
        assertEquals("vei.fylke.tunnel grense.fylke", accepted(map, map.makeCodeFilter("*.fylke")));
        // Asking again for the same pattern gives the same filter object.
        assertSame(riks, map.makeCodeFilter("vei.riks.*"));
        assertFalse(riks.accept(null));
    }

    @Test
    public void fullLevelRemapsCodesAndFilters() {
        AttributeCodeMapping map = new AttributeCodeMapping(TYPES);
        CodeFilter bro = map.makeCodeFilter("*.*.bro");
        int before = map.makeObjectAttribute("vei.riks.bro").getAttributeCode();
        // level 1 holds 3 names in 3 bits; the 5th new name is its 8th, which 3 bits cannot number
        for (int i = 0; i < 5; i++)
            map.makeObjectAttribute("vei.privat" + i + ".bro");
        ObjectAttribute riksBro = map.makeObjectAttribute("vei.riks.bro");
        // Level 1 now has a 4-bit field, so level 2 starts at bit 7: 1 | 3 << 3 | 2 << 7 = 281.
        assertEquals(1 | 3 << 3 | 2 << 7, riksBro.getAttributeCode());
        assertTrue(before != riksBro.getAttributeCode());
        // The filter made before the remap has moved its mask with the level, so it matches both
        // old and new bro names.
        assertEquals(0x7 << 7, bro.getMask());
        assertTrue(bro.accept(riksBro));
        assertTrue(bro.accept(map.makeObjectAttribute("vei.privat4.bro")));
        assertFalse(bro.accept(map.makeObjectAttribute("vei.riks.tunnel")));
    }
}

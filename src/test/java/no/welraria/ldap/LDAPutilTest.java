/*
 * Checks that LDAPutil.createSearchFilter turns (attribute, relation word, value) triples into an
 * LDAP filter string. Each word maps to one operator or wildcard pattern, and several terms are
 * wrapped in & or | according to the boolean argument. Also covers escapeSpecialChars for DN
 * values, getDn joining, and LDAP.getAttributeValues joining the values of an attribute with
 * semicolons.
 */
package no.welraria.ldap;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.naming.directory.BasicAttribute;
import javax.naming.directory.InvalidSearchFilterException;
import javax.naming.ldap.LdapName;

import no.welraria.tools.Tripple;

import org.junit.Test;

/** The rules of the resource searches: filters from the relation words, escaping, values joined. */
public class LDAPutilTest {

    /**
     * With a single cn term the result carries no & wrapper.
     */
    private static String filter(String aRelation, String aValue) throws Exception {
        return LDAPutil.createSearchFilter(Arrays.asList(new Tripple("cn", aRelation, aValue)), true);
    }

    @Test
    public void filterForEachRelationWord() throws Exception {
        assertEquals("(cn=RS 1)", filter("er", "RS 1"));
        // Spaces around the relation word are ignored, and a negated word wraps the term in
        // (!...).
        assertEquals("(!(cn=RS 1))", filter(" er ikke ", "RS 1"));
        assertEquals("(cn>=5)", filter("er større enn eller lik", "5"));
        assertEquals("(cn<=5)", filter("er mindre enn eller lik", "5"));
        assertEquals("(cn~=Sola)", filter("høres ut som", "Sola"));
        assertEquals("(cn=*RS*)", filter("inneholder", "RS"));
        assertEquals("(!(cn=*RS*))", filter("inneholder ikke", "RS"));
        assertEquals("(cn=RS*)", filter("begynner med", "RS"));
        assertEquals("(cn=*RS)", filter("slutter med", "RS"));
        // An empty value with 'inneholder' gives the presence test (cn=*), not (cn=**).
        assertEquals("(cn=*)", filter("inneholder", ""));
        // the value is escaped, so it cannot add terms of its own
        assertEquals("(cn=*a\\2a\\28b\\29\\5c*)", filter("inneholder", "a*(b)\\"));
        // An unknown word raises InvalidSearchFilterException with the word in its message,
        // instead of being passed through.
        try {
            filter("ligner", "x");
            fail("unknown relation word");
        } catch (InvalidSearchFilterException e) {
            assertTrue(e.getMessage().contains("ligner"));
        }
    }

    @Test
    public void termsJoined() throws Exception {
        List lTerms = new ArrayList();
        // An empty term list gives a filter that matches any object.
        assertEquals("(objectclass=*)", LDAPutil.createSearchFilter(lTerms, true));
        lTerms.add(new Tripple("l", "er", "Sola"));
        lTerms.add(new Tripple("latitude", "er større enn eller lik", "589000000"));
        // true joins the terms with &, false with |.
        assertEquals("(&(l=Sola)(latitude>=589000000))", LDAPutil.createSearchFilter(lTerms, true));
        assertEquals("(|(l=Sola)(latitude>=589000000))", LDAPutil.createSearchFilter(lTerms, false));
    }

    @Test
    public void dnEscaping() throws Exception {
        String[] lValues = {"Ny, enhet+1", "#1 \"A\" <b>;c=d\\e ", "RS Skomvær III"};
        for (int i = 0; i < lValues.length; i++) {
            // LdapName parses the built DN, and getRdn(1) is the ou part because LdapName counts
            // from the rightmost RDN. Getting the original text back proves the escaping lost and
            // split nothing.
            String lDn = LDAPutil.getDn("cn=hrsResources", "ou=" + LDAPutil.escapeSpecialChars(lValues[i], true));
            LdapName lName = new LdapName(lDn);
            assertEquals(2, lName.size());
            assertEquals(lValues[i], lName.getRdn(1).getValue());
        }
        // A leading # and a trailing space are escaped, as is each quote, angle bracket,
        // semicolon, equals sign and backslash.
        assertEquals("\\#1 \\\"A\\\" \\<b\\>\\;c\\=d\\\\e\\ ", LDAPutil.escapeSpecialChars("#1 \"A\" <b>;c=d\\e ", true));
        assertEquals("", LDAPutil.escapeSpecialChars(null, true));
        // getDn leaves out the comma when either side is empty or null.
        assertEquals("cn=a", LDAPutil.getDn("", "cn=a"));
        assertEquals("o=b", LDAPutil.getDn("o=b", null));
    }

    @Test
    public void attributeValuesJoined() throws Exception {
        BasicAttribute lAtt = new BasicAttribute("telephoneNumber", "111");
        lAtt.add("222");
        lAtt.add("Bodø".getBytes(StandardCharsets.UTF_8));
        // The byte-array value is decoded as UTF-8, so 'Bodø' comes out intact.
        assertEquals("111;222;Bodø", LDAP.getAttributeValues(lAtt));
        assertEquals("", LDAP.getAttributeValues(null));
    }
}

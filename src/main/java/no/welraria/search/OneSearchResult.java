package no.welraria.search;

import java.util.Map;
import java.util.TreeMap;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

import no.welraria.ldap.LDAP;

/**
 * One hit of a search: its dn (or operation/call id) and its attributes as name to String value.
 * Attribute names are matched ignoring case, as in LDAP.
 */
public class OneSearchResult {
    private String dn;
    /**
     * Case-insensitive keys: "CN" and "cn" are one attribute, the later put wins, and iteration is
     * in case-insensitive sorted order.
     */
    private Map attributes = new TreeMap(String.CASE_INSENSITIVE_ORDER);

    public OneSearchResult() {
    }

    /**
     * A hit read from LDAP; a multi-valued attribute becomes one string with the values separated
     * by {@link LDAP#VALUE_SEPARATOR}.
     */
    public OneSearchResult(String aDn, Attributes anAttrs) throws NamingException {
        dn = aDn;
        // Null attributes give a hit with an empty map.
        if (anAttrs != null) {
            NamingEnumeration lEnum = anAttrs.getAll();
            while (lEnum.hasMore()) {
                Attribute lAtt = (Attribute) lEnum.next();
                attributes.put(lAtt.getID(), LDAP.getAttributeValues(lAtt));
            }
        }
    }

    public String getDn() {
        return dn;
    }

    public void setDn(String aDn) {
        dn = aDn;
    }

    /**
     * The live attribute map (name to String value).
     */
    public Map getMap() {
        // Changes made through the returned map change this hit.
        return attributes;
    }

    public void setMap(Map aMap) {
        // Copied into a new case-insensitive map, so lookups ignore case whatever map was passed,
        // and later changes to aMap are not seen.
        attributes = new TreeMap(String.CASE_INSENSITIVE_ORDER);
        if (aMap != null) attributes.putAll(aMap);
    }

    /**
     * @return the value, or null when the hit has no such attribute
     */
    public String getAttribute(String aName) {
        return (String) attributes.get(aName);
    }

    public void setAttribute(String aName, String aValue) {
        attributes.put(aName, aValue);
    }
}

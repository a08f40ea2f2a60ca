package no.welraria.hrs.sar.resource.ldap;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * One attribute field of a template: LDAP name, label, source ID, input type, current value and
 * required flag.
 */
public class TemplateItem
{
    // Attribute: as in "surName"
    private String attribute;

    // Label: as in "Surname"
    private String label;

    // ID as in the source files(eg. sn.80).
    // This value is used as identifier. This value will not be used to
    // create ldap entries etc.
    private String origID;

    // Input type of the attribute
    private String type;

    // Value holder for the input value. Will be filled out if entry is
    // edited/
    // newly created
    private String value;

    // True if mandatory
    private boolean isRequired;

    public TemplateItem(String anAttribute, String aLabel, String anOrigID,
            String aType, String aValue, boolean aIsRequired)
    {
        set(anAttribute, aLabel, anOrigID, aType, aValue, aIsRequired);
    }

    public void set(String anAttribute, String aLabel, String anOrigID,
            String aType, String aValue, boolean aIsRequired)
    {
        attribute = anAttribute;
        label = aLabel;
        origID = anOrigID;
        type = aType;
        value = aValue;
        isRequired = aIsRequired;
    }

    public void setAttribute(String anAttribute)
    {
        attribute = anAttribute;
    }

    public String getAttribute()
    {
        return attribute;
    }

    public void setLabel(String aLabel)
    {
        label = aLabel;
    }

    public String getLabel()
    {
        return label;
    }

    public void setID(String anID)
    {
        origID = anID;
    }

    public String getID()
    {
        return origID;
    }

    public void setType(String aType)
    {
        type = aType;
    }

    public String getType()
    {
        return type;
    }

    public void setValue(String aValue)
    {
        value = aValue;
    }

    public String getValue()
    {
        return value;
    }

    public void setRequired(boolean aIsRequired)
    {
        isRequired = aIsRequired;
    }

    public boolean isRequired()
    {
        return isRequired;
    }

    public Boolean isRequiredAsBoolean()
    {
        return new Boolean(isRequired);
    }

    /**
     * Returns the attribute names of aColl followed by anID. For items sn and cn with ID "uid" the
     * result is {sn, cn, uid}. An empty collection gives null, not an empty array.
     */
    public static String[] createAttributeArray(String anID, Collection aColl)
    {
        if (aColl.isEmpty())
        {
            return null;
        }

        String lAttributeArray[] = new String[aColl.size() + 1];
        int i = 0;
        // Create list of attribute names followed by the ID attribute
        Iterator lIt = aColl.iterator();
        while (lIt.hasNext())
        {
            // Every element must be a TemplateItem, otherwise the cast throws.
            TemplateItem lItem = (TemplateItem) lIt.next();
            lAttributeArray[i++] = lItem.getAttribute();
        }
        lAttributeArray[i] = anID;

        return lAttributeArray;
    }

    /**
     * Builds an LDAP attribute map with objectclass and the resource ID when they are not null,
     * plus one entry per item. A value like "a;b" becomes {"a","b"}. An empty collection gives
     * null.
     */
    public static Map createAttributeMap(Collection aColl, String aClass,
            String anID, boolean aIncludeEmptyItems)
    {
        if (aColl.isEmpty())
        {
            return null;
        }

        Map lMap = new HashMap();
        if (aClass != null)
        {
            String lValues[] =
            { aClass };
            lMap.put("objectclass", lValues);
        }
        if (anID != null)
        {
            String lValues[] =
            { anID };
            lMap.put(TemplateData.RESOURCE_ID_ATTRIBUTE, lValues);
        }

        // Map each attribute to its values
        Iterator lIt = aColl.iterator();
        while (lIt.hasNext())
        {
            TemplateItem lItem = (TemplateItem) lIt.next();
            String lValue = lItem.getValue();
            if (!aIncludeEmptyItems
                    && (lValue == null || lValue.length() == 0))
            {
                // Skip empty values if empties are not allowed
                continue;
            }
            String lValues[];
            if (lValue != null && lValue.length() != 0)
            {
                // Split semicolon delimited list of values
                StringTokenizer lTokenizer = new StringTokenizer(lValue,
                        ";");
                // Empty pieces are dropped, so "a;;b" gives two values, and ";" alone gives an
                // empty array.
                lValues = new String[lTokenizer.countTokens()];
                int i = 0;
                while (lTokenizer.hasMoreTokens())
                {
                    lValues[i++] = lTokenizer.nextToken();
                }
            }
            else
            {
                // Null is stored only when aIncludeEmptyItems is true, so that an empty value is
                // kept in the map.
                lValues = null;
            }
            lMap.put(lItem.getAttribute(), lValues);
        }
        return lMap;
    }
}

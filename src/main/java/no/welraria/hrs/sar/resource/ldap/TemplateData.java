/*
 * Holds one resource template read from a .conf file, or one directory entry laid out by such a
 * template. Either way it carries an object class, a description, the names of the ID and name
 * attributes, and an ordered list of TemplateItem objects. TemplateParser fills a template through
 * the setters. The copying constructor builds an entry view from a template plus an entry's DN and
 * Attributes, giving each item the entry's value. getRdn then forms the relative DN from the item
 * named by the resource name attribute.
 */
package no.welraria.hrs.sar.resource.ldap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

import no.welraria.ldap.LDAP;
import no.welraria.ldap.LDAPutil;

public class TemplateData
{

    private String objectClass = "";

    private String objectClassDescription = "";

    // template has no real DN. DN is set if existing entry is edited and its
    // the absolute dn.
    private String absoluteDN = "";
    
    /**
     * Set from the uniqueidentifier attribute in the copying constructor, or by setResourceID.
     */
    private String resourceID = "";

    // Name of the attribute holding the resource ID.
    private String resourceIDAtt = "";
    
    // Name of the attribute holding the resource name.
    private String resourceNameAtt = "";
    
    // List of TemplateItems
    private List attributes = null;
    
    // Attribute holding the resource ID. Defined here for convenience
    public static final String RESOURCE_ID_ATTRIBUTE = "uniqueidentifier";

    public TemplateData()
    {
        ;
    }

    /**
     * Copies the template's metadata, then adds one new TemplateItem per template item, in order.
     * Each keeps its label, ID, type and required flag but takes its value from atts. An attribute
     * absent from atts, or a null atts, gives "". Because the items are new objects, this
     * constructor does not change the template's items. A null template throws Exception.
     */
    public TemplateData(TemplateData template, String dn, Attributes atts)
            throws NamingException, Exception
    {
        String attributeValue = "";
        if (template == null)
        {
            throw new Exception(
                    "TemplataData constructor : Parameter TemplateData is null.");
        }

        setDN(dn);
        setObjectClass(template.getObjectClass());
        setResourceNameAttribute(template.getResourceNameAttribute());
        setResourceIDAttribute(template.getResourceIDAttribute());
        setDescription(template.getDescription());
        // With null atts the resource ID keeps its default "".
        if(atts != null){
        	setResourceID(LDAP.getAttributeValues(atts
                    .get(RESOURCE_ID_ATTRIBUTE)));
        }
        

        Iterator lTemplateIt = template.getAttributes().iterator();
        while (lTemplateIt.hasNext())
        {
            TemplateItem currentTemplateItem = (TemplateItem) lTemplateIt
                    .next();
            String currentTemplateAttribute = currentTemplateItem
                    .getAttribute();
            attributeValue = "";
            Attribute att=null;
            if(atts != null){
            	att=atts.get(currentTemplateAttribute);
            }
            
            if (att !=null) 
            {
            	
                attributeValue = LDAP.getAttributeValues(att);
            }
            setAttribute(currentTemplateAttribute,
                    currentTemplateItem.getLabel(), currentTemplateItem
                            .getID(), currentTemplateItem.getType(),
                    attributeValue, currentTemplateItem.isRequired());
        }

    }

    public void setObjectClass(String aOC)
    {
        objectClass = aOC;
    }

    public void setResourceNameAttribute(String name)
    {
        resourceNameAtt = name;
    }

    public void setResourceIDAttribute(String id)
    {
        resourceIDAtt = id;
    }
    
    public String getResourceNameAttribute()
    {
        return resourceNameAtt;
    }

    public String getResourceIDAttribute()
    {
        return resourceIDAtt;
    }
    
    public void setDN(String aDN)
    {
        absoluteDN = aDN;
    }

    public void setDescription(String aDescription)
    {
        objectClassDescription = aDescription;
    }

    public void setResourceID(String aResourceID)
    {
        resourceID = aResourceID;
    }

    /**
     * Stores the given list itself, so the caller and this object share it afterwards.
     */
    public void setAttributes(List aList)
    {
        attributes = aList;
    }

    /**
     * Appends in call order without checking for an existing item with the same attribute. The
     * list is created on the first call.
     */
    public void setAttribute(String anAttribute, String aLabel,
            String anOrigID, String aType, String aValue, boolean aIsRequired)
    {
        if (attributes == null)
        {
            // Create the list on first use
            attributes = new ArrayList();
        }
        attributes.add(new TemplateItem(anAttribute, aLabel, anOrigID,
                aType, aValue, aIsRequired));
    }

    public String getObjectClass()
    {
        return objectClass;
    }

    public String getDN()
    {
        return absoluteDN;
    }

    public String getDescription()
    {
        return objectClassDescription;
    }

    public String getResourceID()
    {
        return resourceID;
    }

    public List getAttributes()
    {
        return attributes;
    }

    /**
     * Returns "attr=value" for the first item whose attribute equals the resource name attribute,
     * with the value passed through LDAPutil.escapeSpecialChars. For example, name attribute cn
     * gives cn= followed by the escaped value. If no item matches, rdn is still empty and null is
     * returned. The exact comparison matches parsed templates because TemplateParser lowercases
     * both the attribute names and the name attribute taken from them.
     */
    public String getRdn()
    {

        Iterator lIt = attributes.iterator();
        String rdn = "";
        while (lIt.hasNext())
        {
            TemplateItem lItem = (TemplateItem) lIt.next();
            String att = lItem.getAttribute();
            if (att.equals(getResourceNameAttribute()))
            {
                return lItem.getAttribute()+"="+LDAPutil.escapeSpecialChars(lItem.getValue(),true);
            }
        }
        if (rdn.length() == 0)
        {
            rdn = null;
        }

        return rdn;

    }
}

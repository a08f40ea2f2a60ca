package no.welraria.hrs.sar.resource.ldap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

import no.welraria.hrs.sar.tools.Const;
import no.welraria.tools.Log;

/**
 * A helper class for the LDAPResource view in the client. Uses the class TemplateParser to parse
 * XML template data and store the data for the resource hierarchy, the template hierarchy and the
 * template data. Also provides methods for retrieving templates and methods for simplifying access
 * to template data.
 */
public class LDAPResources {

	private static LDAPResources instance = null;

	public static final String RESOURCE_ID_ATTRIBUTE = "uniqueidentifier";

	String templateDir = Const.ADM_RESOURCE_TEMPLATES_DIR;

	String hierarchyFile = Const.ADM_RESOURCE_TEMPLATES_HIERARCHY_FILE;

	// A list containing the objectclass hierarchy from root down.
	List objectclassHierarchy;

	// A list containing the description of the objectclass hierarchy from root down.
	List objectclassDescriptionHierarchy;

	// A map containing a mapping from each objectclass to its allowed
	// children objectclasses.
	Map objectclassHierarchyMap;

	// A map containing a mapping between a resource description and the
	// resource objectclass.
	HashMap objectclassMap = new HashMap();

	// A map containing a mapping from an objectclass to a template.
	Map templateMap;

	// A map containing a mapping from all objectclasses to its children's
	// descriptions.
	HashMap templateDescriptionMap = new HashMap();

	/**
	 * The (singleton) constructor.
	 */
	private LDAPResources() {
		// All template data is read once when the singleton is created, so later template changes
		// need a new instance to be seen.
		readTemplateData();
	}


	/**
	 * Returns the singleton instance.
	 */
	public synchronized static LDAPResources getInstance() {
		if( instance == null )
			instance = new LDAPResources();
		return instance;
	}

	/**
	 * Returns an array of Strings containing the descriptions of possible children objects of an
	 * object with the given objectclass.
	 * 
	 * @param objectclass
	 *            the objectclass for an object
	 * @return the array of strings containing the descriptions of possible children objects
	 */
	public String[] getValidChildrenDescriptions( String objectclass ) {
		// An objectclass missing from the hierarchy yields null here, and getStringArray then
		// throws.
		Collection list = (Collection)templateDescriptionMap.get( objectclass );
		return getStringArray( list );
	}

	private String[] getStringArray( Collection col ) {
		// The array follows the collection's iteration order and size; a null collection throws.
		String[] str = new String[col.size()];
		int i = 0;
		for( Iterator it = col.iterator(); it.hasNext();  )
		{
			str[i++] = (String)it.next();
		}
		return str;
	}

	/**
	 * Returns an array of all descriptions.
	 * 
	 * @return an array of strings containing all template descriptions
	 */
	public String[] getTemplateDesriptions() {
		return getStringArray( objectclassDescriptionHierarchy );
	}

	/**
	 * Reads in the template XML data for all known templates and stores the data for easy access.
	 */
	private void readTemplateData() {

		TemplateParser parser = new TemplateParser( templateDir );
		templateMap = parser.getTemplateMap();
		objectclassHierarchy = parser.getObjectclassHierarchy( hierarchyFile );
		objectclassDescriptionHierarchy = new ArrayList();
		// Descriptions keep hierarchy order; objectclasses without a template are skipped, so
		// indexes here can differ from objectclassHierarchy.
		for( int i = 0; i < objectclassHierarchy.size(); i++ ) {
			String objclass = (String)objectclassHierarchy.get( i );
			TemplateData template = (TemplateData)templateMap.get( objclass );
			if( template != null )
				objectclassDescriptionHierarchy.add( template.getDescription() );
		}
		objectclassHierarchyMap = TemplateParser.getObjectclassMap( hierarchyFile );

		Set entrySet = objectclassHierarchyMap.entrySet();
		Iterator it = entrySet.iterator();

		while( it.hasNext() ) {
			Map.Entry entry = (Map.Entry)it.next();
			String key = (String)entry.getKey();
			List values = (List)entry.getValue();
			// Descriptions of all allowed children
			ArrayList desc = new ArrayList();
			// Children without a template are left out of the description list, so they are never
			// offered even though childAllowed accepts them.
			for( int i = 0; i < values.size(); i++ ) {
				String obj = (String)values.get( i );
				if( obj != null && templateMap.containsKey( obj ) ) {
					TemplateData template = (TemplateData)templateMap.get( obj );
					desc.add( template.getDescription() );
				}
			}
			templateDescriptionMap.put( key, desc );
		}

		entrySet = templateMap.entrySet();
		it = entrySet.iterator();

		// Descriptions are assumed unique; if two templates share one, the last one iterated wins
		// the reverse lookup.
		while( it.hasNext() ) {
			Map.Entry entry = (Map.Entry)it.next();
			String objectclass = (String)entry.getKey();
			TemplateData template = (TemplateData)entry.getValue();

			if( objectclass != null && template != null )
				objectclassMap.put( template.getDescription(), objectclass );
		}
	}

	/**
	 * Returns true if the child can be a child of the parent object.
	 * 
	 * @param parentObjectclass
	 *            - the objectclass of the parent object
	 * @param childObjectclass
	 *            - the objectclass of the child object
	 * @return true if the child can be a child of the parent object
	 */
	public boolean childAllowed( String parentObjectclass, String childObjectclass ) {
		List objectclassesAllowed = (List)objectclassHierarchyMap.get( parentObjectclass );
		if( objectclassesAllowed == null || objectclassesAllowed.size() == 0 )
			return false;
		boolean found = false;
		for( int i = 0; i < objectclassesAllowed.size(); i++ ) {
			// Matching is case-insensitive, but the lookup of the parent key in the map is
			// case-sensitive.
			if( childObjectclass.equalsIgnoreCase( (String)objectclassesAllowed.get( i ) ) ) {
				found = true;
				break;
			}
		}
		return found;
	}

	/**
	 * Returns the objectclass for the resource description put into the method as a parameter. If
	 * the description is not found in the resource objectclass Map, a <code>null</code> will be
	 * returned.
	 * 
	 * @param description
	 *            - the resource description
	 * @return the objectclass for the description, or <code>null</code>
	 */
	public String getObjectclassFromDescription( String description ) {
		return (String)objectclassMap.get( description );
	}

	/**
	 * Returns the attribute for the resource name for the resource with the given description.
	 * 
	 * @param description
	 *            - the resource description
	 * @return the resource name attribute of the matching template
	 */
	public String getResourceNameAttributeFromDescription( String description ) {
		TemplateData template = getTemplateFromDescription( description );
		// Throws when the description is unknown, since the template is then null.
		return template.getResourceNameAttribute();
	}

	/**
	 * Finds the objectclass in the Attributes object with the highest position in the resource
	 * hierarchy.
	 * 
	 * @param atts
	 *            - the Attributes object
	 * @return the objectclass in the Attributes object with the highest position in the resource
	 *         hierarchy, or <code>null</code> if it could not be determined
	 */
	public String getObjectclass( Attributes atts ) {
		if( atts == null )
			return null;

		try {
			Attribute att = atts.get( "objectclass" );
			NamingEnumeration values = att.getAll();
			Object object = null;
			String objectclass = null;
			// Starting at 0 means a missing or unknown objectclass falls back to the root class,
			// because indexOf gives -1 and never raises the index.
			int index = 0;
			while( values.hasMoreElements() ) {
				object = values.nextElement();
				if( object != null ) {
					int tmpIndex = objectclassHierarchy.indexOf( object.toString() );
					if( tmpIndex > index )
						index = tmpIndex;
				}
			}
			// The deepest matching class wins; for example "top" at 0 and a resource class at 3
			// give the class at index 3.
			objectclass = (String)objectclassHierarchy.get( index );
			return objectclass;
		} catch( Exception ex ) {
			Log.printStackTrace( ex );
			return null;
		}
	}

	/**
	 * Returns the root objectclass (the objectclass of the element that is allowed to be on the top
	 * level of the LDAP tree).
	 * 
	 * @return the root objectclass
	 */
	public String getRootObjectclass() {
		// Throws when the hierarchy list is empty.
		return (String)objectclassHierarchy.get( 0 );
	}

	/**
	 * Returns the template that matches the Attributes object put into the method. If a template
	 * does not exists for the object existing in the Attributes object, <code>null</code> will be
	 * returned.
	 * 
	 * @param atts
	 *            - the Attributes object
	 * @return the template that matches the Attributes object
	 * @throws NamingException
	 *             if something goes wrong...
	 */
	public TemplateData getTemplate( Attributes atts ) throws NamingException {
		if( atts == null )
			return null;
		return getTemplate( getObjectclass( atts ) );
	}


	public TemplateData getTemplate( String objectclass ) {
		return (TemplateData)templateMap.get( objectclass );
	}

	/**
	 * Returns the template the matches the description in hand. If the description is unknown
	 * return <code>null</code>.
	 * 
	 * @param description
	 *            - the general name for the resource, also called resource description
	 * @return the template that matches the description put into the method
	 */
	public TemplateData getTemplateFromDescription( String description ) {
		String objectclass = (String)objectclassMap.get( description );
		return getTemplate( objectclass );
	}

}

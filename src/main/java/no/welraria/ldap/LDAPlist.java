/*
 * Maintains and reports directory entries under cn=hrsResources through an LDAP connection
 * configured from the sara.resource.edit properties. updatePosition parses each entry's
 * sarPosition and has checkFylComLatLon add latitude, longitude, county and municipality
 * attributes before writing the entry back. updateCn copies ou into entries that have no cn.
 * list(String) writes to a file the entries whose position text fails to parse. Each connects,
 * searches through a list overload and disconnects in a finally block. The updates build the
 * target DN with getDn. The attributes fetched come from the result.attrs property, with a
 * different default in each method.
 */
package no.welraria.ldap;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.ParseException;
import java.util.Calendar;
import java.util.StringTokenizer;

import javax.naming.CompositeName;
import javax.naming.InvalidNameException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import no.welraria.geo.Location;
import no.welraria.giscore.util.RegionHelp;
import no.welraria.tools.Log;
import no.welraria.tools.Props;

public class LDAPlist {

	public static final String LAT_ATT = "latitude";
	public static final String LONG_ATT = "longitude";
	public static final String KOM_ATT = "l";
	public static final String POS_ATT = "sarposition";
	public static final String FYL_ATT = "st";

	
	/**
	 * A missing port property becomes -1.
	 */
	private LDAP ldap = new LDAP(3, Props.getProperty("sara.resource.edit.server"),
			Integer.parseInt(Props.getProperty("sara.resource.edit.port", "-1")),
			Props.getProperty("sara.resource.edit.auth"), Props.getProperty("sara.resource.edit.password"));
	private LDAPutil ldapUtil = new LDAPutil();

	public void updatePosition() {
		try
		{
			// A failed connect returns early, but the finally block still calls disconnect.
			boolean ok = ldap.connect();
			if (!ok) 
				return;
	
			String attlist = Props.getProperty("result.attrs", "sarPosition");
	
			// Splits on commas and trims each name, so "ou, cn" gives ou and cn.
			StringTokenizer st = new StringTokenizer(attlist, ",");
			String[] attrs = new String[st.countTokens()];
			int j = 0;
			while (st.hasMoreElements())
				attrs[j++] = ((String) st.nextElement()).trim();
	
			NamingEnumeration results = list("cn=hrsResources", "(&(objectclass=*)(sarPosition=*))", attrs, SearchControls.SUBTREE_SCOPE);
	
			
			int i = 0;
			while (results != null && results.hasMoreElements())
			{
				SearchResult si = (SearchResult) results.next();
				System.out.println((i++) + " " + si.getName());
				Attributes atts = si.getAttributes();
				// Only entries whose position converted are written back. By this point
				// checkFylComLatLon has added the derived attributes to atts in place.
				if (checkFylComLatLon(atts))
					ldap.update(getDn("cn=hrsResources", si), atts);
			}
		}
		catch (Exception ex)
		{
			System.out.println(ex.fillInStackTrace());
		}
		finally
		{
			ldap.disconnect();
		}
	}
	
	public void updateCn() {
		try
		{
			boolean ok = ldap.connect();
			if (!ok) 
				return;
	
			String attlist = Props.getProperty("result.attrs", "ou,cn");
	
			StringTokenizer st = new StringTokenizer(attlist, ",");
			String[] attrs = new String[st.countTokens()];
			int j = 0;
			while (st.hasMoreElements())
				attrs[j++] = ((String) st.nextElement()).trim();
	
			NamingEnumeration results = list("cn=hrsResources", "(&(objectclass=*)(!(cn=*)))", attrs, SearchControls.SUBTREE_SCOPE);
	
			
			int i = 0;
			while (results != null && results.hasMoreElements())
			{
				SearchResult si = (SearchResult) results.next();
				Attributes atts = si.getAttributes();
				// Only entries whose ou was among the fetched attributes are updated.
				// Attribute.get returns the first value when ou has several.
				Attribute o = atts.get("ou");
				if (o != null)
				{
					atts.put("cn", o.get());
					ldap.update(getDn("cn=hrsResources", si), atts);
				}
			}
		}
		catch (Exception ex)
		{
			System.out.println(ex.fillInStackTrace());
		}
		finally
		{
			ldap.disconnect();
		}
	}
	
	/**
	 * Walks the CompositeName components of the result name from last to first and joins them with
	 * commas, so components a and b give "b,a". It then combines that with base through
	 * LDAPutil.getDn. An empty name gives null.
	 */
	public String getDn(String base, SearchResult sr) throws InvalidNameException
	{
		String dn = null;
		StringBuffer tmpName = new StringBuffer();
        CompositeName compositeName = new CompositeName(sr.getName());
        if (!compositeName.isEmpty()) 
        {
            for (int i = compositeName.size()-1; i >= 0; i--) 
            {
                tmpName.append(compositeName.get(i));
                if (i > 0)
                	tmpName.append(",");
            }
            dn = LDAPutil.getDn(base, tmpName.toString());
        }
		return dn;
	}

	/**
	 * Changes attValMap in place. If the position attribute is missing or fails conversion, it is
	 * removed and the method returns false; a missing attribute shows up as a NullPointerException
	 * caught here. An empty value returns false and leaves the attribute alone. The method also
	 * returns false if a region lookup throws. Otherwise it returns true, even when the
	 * coordinates are NaN and nothing is added.
	 */
	public static boolean checkFylComLatLon(Attributes attValMap)
	{
		double latVal = Double.NaN;
		double longVal = Double.NaN;
		try {
			String pos = (String) attValMap.get(POS_ATT.toLowerCase()).get();
			if (pos == null || pos.length() == 0)
				return false;
			
			double[] poss = new double[2];
    		Location.convertPosition(pos, poss);
    		latVal = poss[0];
    		longVal = poss[1];
		} catch (Exception e) {
			Log.warning("Unable to update position");
			attValMap.remove(POS_ATT.toLowerCase());
			return false;
		}
		
		try
		{
			if(!Double.isNaN(longVal) && !Double.isNaN(latVal))
			{
				// Coordinates are stored as integers in units of 1e-7 degrees
				int latInt = (int)(latVal*1e7);
				// The cast truncates toward zero, so 59.91234567 becomes 599123456. An int holds
				// up to about 214.7 degrees this way, which covers any latitude or longitude.
				attValMap.put(LAT_ATT.toLowerCase(), new String[]{latInt + ""});
				int longInt = (int)(longVal*1e7);
				attValMap.put(LONG_ATT.toLowerCase(), new String[]{longInt + ""});
				// RegionHelp takes longitude first. A null result leaves any existing county or
				// municipality value unchanged.
				String fylke = RegionHelp.getInstance().getCounty(longVal, latVal);
				if (fylke != null)
					attValMap.put(FYL_ATT.toLowerCase(), new String[]{fylke});
				String kommune = RegionHelp.getInstance().getMunicipal(longVal, latVal);
				if (kommune != null)
					attValMap.put(KOM_ATT.toLowerCase(), new String[]{kommune});
			}
			return true;
		}
		catch (Exception e)
		{
			Log.warning("Unable to update additional position information");
		}
		return false;
	}
	
	public void list(String file)
	{
		PrintWriter out = null;
		try
		{
			// The output file is opened and truncated before connecting, so it is left empty if
			// the connect fails.
			out = new PrintWriter(new FileWriter(file));
			boolean ok = ldap.connect();
			if (!ok) 
				return;
	
			String attlist = Props.getProperty("result.attrs", "sarposition");
	
			StringTokenizer st = new StringTokenizer(attlist, ",");
			String[] attrs = new String[st.countTokens()];
			int j = 0;
			while (st.hasMoreElements())
				attrs[j++] = ((String) st.nextElement()).trim();
	
			NamingEnumeration results = list("cn=hrsResources", attrs, SearchControls.SUBTREE_SCOPE);
	
	
			while (results != null && results.hasMoreElements())
			{
				SearchResult si = (SearchResult) results.next();
				Attributes atts = si.getAttributes();
				atts.getAll();
				StringBuffer sb = new StringBuffer();
				sb.append(unformatName(si.getName()));
				sb.append("§ ");
	
				Attribute lAttr = atts.get("SARposition");
				String posi = "";
				if (lAttr != null)
				{
					NamingEnumeration ne = lAttr.getAll();
					while (ne.hasMore())
					{
						Object o = ne.next();
						posi = posi + o.toString();
					}
				}
	
				// Only entries whose position cannot be parsed are written out
				try
				{
					// Text without an N is never parsed and so never written. For "12N 34E" the
					// parts are "12N" and "34E". If there is no space, indexOf gives -1 and the
					// longitude is the whole string.
					if (posi.indexOf("N") != -1)
					{
						String latVal = posi.substring(0, posi.indexOf("N") + 1);
						// The longitude is taken from after the first space, which
						// assumes the latitude has no spaces in it.
						String longVal = posi.substring(posi.indexOf(" ") + 1);
						Location.string2latitude(latVal);
						Location.string2longitude(longVal);
					}
				}
				catch (ParseException pe)
				{
					// Appends every requested attribute's values, separated by ", ", after the
					// name and section sign. Exceptions other than ParseException go to the outer
					// catch and end the whole listing.
					for (int i = 0; i < attrs.length; i++)
					{
						String getAttr = attrs[i].toLowerCase();
						Attribute att = atts.get(getAttr);
						if (att != null)
						{
							NamingEnumeration ne = att.getAll();
							while (ne.hasMore())
							{
								Object o = ne.next();
								sb.append(o.toString());
							}
						}
	
						if (i < attrs.length - 1)
							sb.append(", ");
					}
					System.out.println(sb.toString());
					out.println(sb.toString());
				}
			}
		}
		catch (Exception ex)
		{
			System.out.println(ex.fillInStackTrace());
		}
		finally
		{
			if (out != null)
				out.close();
			ldap.disconnect();
		}
	}

	/**
	 * Searches every entry under searchbase. On failure it logs and returns null, which the
	 * callers treat as no results.
	 */
	public NamingEnumeration list(String searchbase, String[] attrs, int type)
	{
		NamingEnumeration results = null;
		try
		{
			results = ldap.search(searchbase, "(objectclass=*)", attrs, type);
			return results;
		}
		catch (NamingException e)
		{
			Log.printStackTrace("Search failed", e);
		}
		return null;
	}

	public NamingEnumeration list(String searchbase, String searchClause, String[] attrs, int type)
	{
		NamingEnumeration results = null;
		try
		{
			results = ldap.search(searchbase, searchClause, attrs, type);
			return results;
		}
		catch (NamingException e)
		{
			Log.printStackTrace("Search failed", e);
		}
		return null;
	}

	public static void main(String[] args)
	{
		try
		{
			Calendar lCal = Calendar.getInstance();
			// Calendar months are zero-based, so month 12 rolls over into January of the next year
			// on a lenient calendar. The time of day stays as getInstance returned it.
			lCal.set(2003, 12, 31);
			System.out.println(lCal.getTime().getTime());
		}
		catch (Exception ex)
		{
			System.out.println(ex.fillInStackTrace());
		}
	}

	/**
	 * Splits on commas and keeps the text after the first "=" of each part, or the whole part if
	 * it has none. Blank values are skipped. Each value is prepended, so the order is reversed:
	 * "cn=a,ou=b,o=c" gives "c->b->a".
	 */
	public static String unformatName(String aName)
	{
		StringTokenizer st = new StringTokenizer(aName.trim(), ",");
		StringBuffer bf = new StringBuffer();
		String part;
		int pos;
		while (st.hasMoreElements())
		{
			part = (String) st.nextElement();
			pos = part.indexOf("=");
			String insStr = part.substring(pos + 1);
			if (!insStr.trim().equals(""))
			{
				bf.insert(0, insStr);
				if (st.hasMoreElements())
					bf.insert(0, "->");
			}
		}
		return bf.toString();
	}
}

package no.welraria.ldap;

import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.LdapName;

import no.welraria.tools.Log;

/**
 * One connection to an LDAP server through JNDI (the JDK's LDAP provider). A null bind DN gives an
 * anonymous connection. Multi-valued attributes are shown as one string with the values separated
 * by {@link #VALUE_SEPARATOR}.
 */
public class LDAP {

	/** Separates the values of a multi-valued attribute in {@link #getAttributeValues(Attribute)}. */
	public static final String VALUE_SEPARATOR = ";";

	/**
	 * Passed to the provider as java.naming.ldap.version, for instance 3.
	 */
	private int version;
	private String host;
	private int port;
	private String authDn;
	private String password;
	private DirContext ctx = null;

	public LDAP(int aVersion, String aHost, int aPort, String anAuthDn, String aPassword) {
		version = aVersion;
		host = aHost;
		port = aPort;
		authDn = anAuthDn;
		password = aPassword;
	}

	/**
	 * Opens the connection (and binds when a DN is given). Returns false, and logs why, when the
	 * server cannot be reached or the bind fails.
	 */
	public boolean connect() {
		// Any earlier context is closed first, so calling connect again replaces the old
		// connection instead of leaving it open.
		disconnect();
		// Checked before building the URL, since an empty host or a port of 0 or less cannot make
		// a usable ldap URL.
		if (host == null || host.length() == 0 || port <= 0) {
			Log.warning("Ugyldig LDAP-server: host=" + host + ", port=" + port);
			return false;
		}
		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, "ldap://" + host + ":" + port);
		env.put("java.naming.ldap.version", Integer.toString(version));
		// Connect timeout in milliseconds (10 s), so an unreachable server makes connect fail
		// instead of blocking; it does not limit later requests.
		env.put("com.sun.jndi.ldap.connect.timeout", "10000");
		if (authDn != null && authDn.length() > 0) {
			env.put(Context.SECURITY_AUTHENTICATION, "simple");
			env.put(Context.SECURITY_PRINCIPAL, authDn);
			env.put(Context.SECURITY_CREDENTIALS, password == null ? "" : password);
		} else {
			// Without a bind DN no principal or credentials are sent.
			env.put(Context.SECURITY_AUTHENTICATION, "none");
		}
		try {
			ctx = new InitialDirContext(env);
			return true;
		} catch (NamingException e) {
			Log.warning("Får ikke kontakt med LDAP-server " + host + ":" + port + ": " + e);
			ctx = null;
			return false;
		}
	}

	public void disconnect() {
		if (ctx != null) {
			try {
				ctx.close();
			} catch (NamingException e) {
				Log.printStackTrace(e);
			}
			// Cleared even when close fails, so isConnected turns false and connect can start
			// over.
			ctx = null;
		}
	}

	public boolean isConnected() {
		return ctx != null;
	}

	/**
	 * Searches from the base with the filter, returning the given attributes (all when null).
	 * @param aScope one of the SearchControls scopes (0 object, 1 one level, 2 subtree)
	 */
	public NamingEnumeration search(String aBase, String aFilter, String[] anAttrs, int aScope)
			throws NamingException {
		SearchControls lCtls = new SearchControls();
		lCtls.setSearchScope(aScope);
		lCtls.setReturningAttributes(anAttrs);
		// The base goes through LdapName, so a malformed DN throws InvalidNameException before any
		// request is sent.
		return getContext().search(new LdapName(aBase), aFilter, lCtls);
	}

	/**
	 * Reads all user attributes of one entry.
	 */
	public Attributes readAttributes(String aDn) throws NamingException {
		// "*" asks for the user attributes only; operational attributes are not returned.
		return getContext().getAttributes(new LdapName(aDn), new String[] {"*"});
	}

	/**
	 * Replaces each attribute of the entry by the one given. A value that is a String[] stands for
	 * its elements; an attribute without values is removed from the entry.
	 */
	public void update(String aDn, Attributes anAttrs) throws NamingException {
		// One REPLACE per attribute, all sent in a single modifyAttributes call. The values are
		// copied into a new attribute so that arrays are spread into separate values.
		ModificationItem[] lMods = new ModificationItem[anAttrs.size()];
		int i = 0;
		NamingEnumeration lEnum = anAttrs.getAll();
		while (lEnum.hasMore()) {
			Attribute lAtt = (Attribute) lEnum.next();
			Attribute lNew = new BasicAttribute(lAtt.getID());
			NamingEnumeration lVals = lAtt.getAll();
			while (lVals.hasMore()) {
				addValues(lNew, lVals.next());
			}
			lMods[i++] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, lNew);
		}
		getContext().modifyAttributes(new LdapName(aDn), lMods);
	}

	/**
	 * As {@link #update(String, Attributes)}, from a map of attribute name to String[] values.
	 */
	public void update(String aDn, Map anAttrMap) throws NamingException {
		// Sized to the map; the loop fills exactly one item per entry.
		ModificationItem[] lMods = new ModificationItem[anAttrMap.size()];
		int i = 0;
		Iterator lIt = anAttrMap.entrySet().iterator();
		while (lIt.hasNext()) {
			Map.Entry lEntry = (Map.Entry) lIt.next();
			Attribute lNew = new BasicAttribute((String) lEntry.getKey());
			addValues(lNew, lEntry.getValue());
			lMods[i++] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, lNew);
		}
		getContext().modifyAttributes(new LdapName(aDn), lMods);
	}

	/**
	 * All values of the attribute as one string, separated by {@link #VALUE_SEPARATOR}; binary
	 * values are read as UTF-8. A null attribute gives "".
	 */
	public static String getAttributeValues(Attribute anAtt) throws NamingException {
		StringBuffer lBuf = new StringBuffer();
		if (anAtt == null)
			return "";
		NamingEnumeration lVals = anAtt.getAll();
		while (lVals.hasMore()) {
			Object lVal = lVals.next();
			if (lBuf.length() > 0)
				lBuf.append(VALUE_SEPARATOR);
			if (lVal instanceof byte[])
				lBuf.append(new String((byte[]) lVal, StandardCharsets.UTF_8));
			else if (lVal != null)
				lBuf.append(lVal.toString());
		}
		return lBuf.toString();
	}

	private static void addValues(Attribute anAtt, Object aValue) {
		// Any object array, not only String[], is spread into separate values.
		if (aValue instanceof Object[]) {
			Object[] lVals = (Object[]) aValue;
			for (int i = 0; i < lVals.length; i++)
				anAtt.add(lVals[i]);
		} else if (aValue != null) {
			anAtt.add(aValue);
		}
	}

	/**
	 * Every operation goes through here, so use before connect or after a failed connect throws
	 * NamingException rather than NullPointerException.
	 */
	private DirContext getContext() throws NamingException {
		if (ctx == null)
			throw new NamingException("Ikke tilkoblet LDAP-server " + host + ":" + port);
		return ctx;
	}
}

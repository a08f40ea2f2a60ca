package no.welraria.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import no.welraria.hrs.sar.tools.PrivilegeHolder;
import no.welraria.tools.Log;

/**
 * Users of the client API and their privilege words, read from the settings file
 * logon.properties on the class path: "&lt;user&gt;.password" and "&lt;user&gt;.privileges" (words
 * separated by spaces) for each user.
 */
public class LogonUtil {

	private static final String USER_FILE = "/logon.properties";
	private static final String PASSWORD = ".password";
	private static final String PRIVILEGES = ".privileges";

	/**
	 * The file is read once and then kept. If it is missing or unreadable, an empty set stays and
	 * every logon fails until restart.
	 */
	private static Properties users = null;

	/**
	 * The user names, sorted.
	 */
	public static String[] getUserNames() {
		List lNames = new ArrayList();
		Iterator lIt = getUsers().keySet().iterator();
		while (lIt.hasNext()) {
			String lKey = (String) lIt.next();
			// Only a ".password" key makes a user. A user with privileges alone is not listed.
			if (lKey.endsWith(PASSWORD))
				lNames.add(lKey.substring(0, lKey.length() - PASSWORD.length()));
		}
		Collections.sort(lNames);
		return (String[]) lNames.toArray(new String[lNames.size()]);
	}

	/**
	 * The privileges of the user, or null when the user is unknown or the password is wrong.
	 */
	public static PrivilegeHolder getPrivilege(String aUserName, String aPasswd) {
		// The comparison is exact and case sensitive. A null aPasswd never matches.
		String lPasswd = aUserName == null ? null : getUsers().getProperty(aUserName + PASSWORD);
		if (lPasswd == null || !lPasswd.equals(aPasswd)) {
			Log.warning("Pålogging avvist for bruker " + aUserName);
			return null;
		}
		PrivilegeHolder lHolder = new PrivilegeHolder();
		// A user without a privileges entry gets an empty privilege string.
		lHolder.setPrivileges(getUsers().getProperty(aUserName + PRIVILEGES, "").trim());
		return lHolder;
	}

	/**
	 * Synchronized so that concurrent first calls read the file only once.
	 */
	private static synchronized Properties getUsers() {
		if (users == null) {
			users = new Properties();
			try (InputStream lIn = LogonUtil.class.getResourceAsStream(USER_FILE)) {
				if (lIn == null)
					Log.warning("Finner ikke brukerfila " + USER_FILE);
				else
					users.load(new InputStreamReader(lIn, "UTF-8"));
			} catch (Exception e) {
				Log.printStackTrace("Greide ikke lese brukerfila " + USER_FILE, e);
			}
		}
		return users;
	}
}

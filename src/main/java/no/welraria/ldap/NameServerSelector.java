package no.welraria.ldap;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.StringTokenizer;

import no.welraria.tools.Log;
import no.welraria.tools.Props;

/**
 * Chooses the LDAP place-name server from the settings: sara.name.server may list several hosts
 * separated by commas, and the first one that answers on sara.name.port is used. The search base
 * is sara.name.base.dn.
 */
public class NameServerSelector {

	/**
	 * Connect timeout per host in milliseconds, so n silent hosts can hold getServer up for about
	 * n × 3 s.
	 */
	private static final int TIMEOUT = 3000;

	/**
	 * The first listed name server that accepts a connection on the name port; the first listed
	 * when none answers, null when none is set.
	 */
	public static String getServer() {
		String lList = Props.getProperty("sara.name.server");
		if (lList == null || lList.trim().length() == 0)
			return null;
		StringTokenizer st = new StringTokenizer(lList, ",");
		// A single host is returned without reading the port or probing it.
		if (st.countTokens() == 1)
			return lList.trim();
		int lPort;
		try {
			// A missing or non-numeric port disables probing, and the first listed host is
			// returned.
			lPort = Integer.parseInt(Props.getProperty("sara.name.port"));
		} catch (NumberFormatException ex) {
			lPort = -1;
		}
		String lFirst = null;
		while (st.hasMoreTokens()) {
			String lHost = st.nextToken().trim();
			if (lFirst == null)
				lFirst = lHost;
			if (lPort > 0) {
				try (Socket s = new Socket()) {
					s.connect(new InetSocketAddress(lHost, lPort), TIMEOUT);
					// The socket only tests reachability; try-with-resources closes it before the
					// host is returned.
					return lHost;
				} catch (Exception ex) {
					Log.warning("Navneserver " + lHost + ":" + lPort + " svarer ikke");
				}
			}
		}
		return lFirst;
	}

	public static String getBase() {
		return Props.getProperty("sara.name.base.dn");
	}
}

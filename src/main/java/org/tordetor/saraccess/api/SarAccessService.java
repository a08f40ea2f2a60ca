package org.tordetor.saraccess.api;

import no.welraria.tools.Log;

/**
 * Gives the one client session of this program. The session is made, connected to the server and
 * asked for the active operations and messages on the first call of getSession.
 */
public class SarAccessService {
	/**
	 * Made when the class loads; the session itself is made lazily in getSession.
	 */
	private static final SarAccessService ourInstance = new SarAccessService();

	private SaraApiController session = null;

	private SarAccessService() {
	}

	public static SarAccessService getInstance() {
		return ourInstance;
	}

	/**
	 * A session that a program made itself (new SaraApiController()) becomes the one given here,
	 * so the event dispatcher finds its operations instead of making a second session.
	 */
	synchronized void register(SaraApiController aSession) {
		// Only the first session is kept; one registered later is ignored.
		if (session == null) {
			session = aSession;
		}
	}

	/**
	 * Returns null when the session could not be made; the next call tries again.
	 */
	public synchronized SarSession getSession() {
		if (session == null) {
			try {
				session = new SaraApiController();
				session.startRecvMessages();
			} catch (Exception e) {
				Log.printStackTrace("Kunne ikke lage SARA-sesjon", e);
				// The field is set before startRecvMessages runs, so it is reset here to keep a
				// half-started session from being handed out.
				session = null;
			}
		}
		return session;
	}
}

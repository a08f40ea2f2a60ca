package org.tordetor.saraccess.api;

import java.util.EventListener;

import org.tordetor.saraccess.except.SaraException;

/**
 * Gets the change events and exceptions of a client session (see SaraEventDispatcher).
 */
public interface SaraChangeListener extends EventListener {
	public void saraChanged(SaraChangeEvent aEvent);

	/**
	 * Takes a SaraException or a subclass such as SaraMessageException.
	 */
	public void saraException(SaraException aException);
}

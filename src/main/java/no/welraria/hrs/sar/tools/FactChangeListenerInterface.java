package no.welraria.hrs.sar.tools;

import no.welraria.hrs.sar.model.Fact;

/**
 * Listener used by FactListener: told when the fact listened to is found on the InfoBus, and when
 * its value changes.
 */
public interface FactChangeListenerInterface {

    /**
     * Called when the value of the fact has changed.
     */
    public void listeningFactChanged(Fact aFact);

    /**
     * Called when the fact has been found on the InfoBus.
     */
    public void factFound(Fact aFact);
}

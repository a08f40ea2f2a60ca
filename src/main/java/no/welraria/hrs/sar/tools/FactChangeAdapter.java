/*
 * Implements both FactChangeListenerInterface callbacks with empty bodies, so a subclass overrides
 * only what it needs.
 */
package no.welraria.hrs.sar.tools;

import no.welraria.hrs.sar.model.Fact;

/**
 * Provides dummy implementations to FactChangeListenerInterface
 *
 */
public class FactChangeAdapter implements FactChangeListenerInterface{

  public void listeningFactChanged(Fact aFact) {}
  public void factFound(Fact aFact) {};

}

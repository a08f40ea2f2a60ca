/*
 * Declares one no-argument callback, listValueChanged, that every implementing class must provide.
 */
package no.welraria.hrs.sar.resource.ldap;

public interface ResourceEditInterface {

	public void listValueChanged();
	
}

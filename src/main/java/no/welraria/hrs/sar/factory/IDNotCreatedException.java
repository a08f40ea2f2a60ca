/*
 * Checked exception for failed ID generation; both constructors start the message with the same
 * fixed text.
 */
package no.welraria.hrs.sar.factory;

public class IDNotCreatedException extends Exception {
	public IDNotCreatedException() {
		super("Kan ikke generere ID");
	}
	
	public IDNotCreatedException(String msg) {
		super("Kan ikke generere ID: " + msg);
	}
	
}

/*
 * Checked exception for factory failures, carrying a default or caller-supplied message.
 */
package no.welraria.hrs.sar.factory;

public class FactoryException extends Exception {
    public FactoryException() {
        super("Error in factory");
    }

    public FactoryException(String msg) {
        super(msg);
    }

}

package no.welraria.hrs.sar.dsc;

/**
 * The position field of a DSC call is missing, not available (all nines) or not a position.
 */
public class InvalidDSCPosInfoException extends Exception {

    /**
     * The text is passed on unchanged as the exception message.
     */
    public InvalidDSCPosInfoException(String aMessage) {
        super(aMessage);
    }
}

package no.welraria.hrs.sar.tools;

/**
 * The operator watch log: operators logging on and off duty at a location.
 */
public interface OperatorLog {

    /**
     * An operator goes on duty.
     * @param user the operator
     * @param date the time, in milliseconds
     * @param role the function of the operator on this watch
     * @param aLocation the location (IDHelper location number)
     */
    public void logOn(String user, long date, String role, int aLocation);

    /**
     * An operator goes off duty.
     * @param byWhom the user that logged the operator off
     */
    public void logOff(String user, long date, String byWhom, int aLocation);
}

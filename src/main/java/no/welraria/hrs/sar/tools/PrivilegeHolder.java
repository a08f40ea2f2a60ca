package no.welraria.hrs.sar.tools;

import java.io.Serializable;

/**
 * The privileges of the user logged on in a client, as one string; empty when the user has none.
 */
public class PrivilegeHolder implements Serializable {

    /**
     * Starts empty rather than null, and the setter maps null to empty, so getPrivileges never
     * returns null.
     */
    private String privileges = "";

    /**
     * @param aPrivileges the privileges; null is taken as none
     */
    public void setPrivileges(String aPrivileges) {
        privileges = (aPrivileges == null) ? "" : aPrivileges;
    }

    public String getPrivileges() {
        return privileges;
    }
}

package no.welraria.hrs.sar.dsc;

/**
 * The ship a DSC call came from, as far as it is known: name and call sign.
 */
public class Ship {

    private String name;
    private String callSign;

    /**
     * Either value may be unknown; nothing here checks for null or empty.
     */
    public Ship(String aName, String aCallSign) {
        name = aName;
        callSign = aCallSign;
    }

    public String getName() {
        return name;
    }

    public String getCallSign() {
        return callSign;
    }
}

package no.welraria.hrs.sar.tools;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * One entry of the operator watch log: an operator, the role, when on and off duty and at which
 * location. An item with no off time (0) is a log on; sent to the server as an
 * <code>operator_log</code> element.
 */
public class OperatorLogItem implements Serializable {

    private String operator;
    private String role;
    private String loggedOffBy;
    private long onDate;
    private long offDate;
    private int location;

    /**
     * @param aOnDate time on duty in milliseconds, 0 if not known
     * @param aOffDate time off duty in milliseconds, 0 while on duty
     */
    public OperatorLogItem(String aOperator, String aRole, String aLoggedOffBy, long aOnDate,
            long aOffDate, int aLocation) {
        operator = aOperator;
        role = aRole;
        loggedOffBy = aLoggedOffBy;
        onDate = aOnDate;
        offDate = aOffDate;
        location = aLocation;
    }

    /**
     * Reads an item from the element written by getOperatorLogItemAsXmlElement.
     * @throws NumberFormatException if a time or the location is not a number
     */
    public OperatorLogItem(Element aElem) {
        // getAttribute gives "" for a missing attribute. A missing time or location therefore
        // throws NumberFormatException, while a missing text attribute is read as "".
        this(aElem.getAttribute("operator"), aElem.getAttribute("role"),
                aElem.getAttribute("logged_off_by"), Long.parseLong(aElem.getAttribute("on_date")),
                Long.parseLong(aElem.getAttribute("off_date")),
                Integer.parseInt(aElem.getAttribute("location")));
    }

    public Element getOperatorLogItemAsXmlElement(Document aDoc) {
        Element lElem = aDoc.createElement("operator_log");
        // A null text is written as "" and is read back as "", not null.
        lElem.setAttribute("operator", operator == null ? "" : operator);
        lElem.setAttribute("role", role == null ? "" : role);
        lElem.setAttribute("logged_off_by", loggedOffBy == null ? "" : loggedOffBy);
        // Times are written as plain millisecond numbers, so an on_date of 0 means unknown.
        lElem.setAttribute("on_date", "" + onDate);
        lElem.setAttribute("off_date", "" + offDate);
        lElem.setAttribute("location", "" + location);
        return lElem;
    }

    /**
     * @return true for a log on, i.e. no off time
     */
    public boolean isLogOn() {
        // An element with off_date "0" reads back as a log on.
        return offDate == 0;
    }

    public String getOperator() {
        return operator;
    }

    public String getRole() {
        return role;
    }

    public String getLoggedOffBy() {
        return loggedOffBy;
    }

    public long getOnDate() {
        return onDate;
    }

    public long getOffDate() {
        return offDate;
    }

    public int getLocation() {
        return location;
    }
}

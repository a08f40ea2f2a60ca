package org.tordetor.saraccess.model;

import java.util.Calendar;

/**
 * A fact holding a text. With aBroadCast the change is sent out and set when it comes back.
 */
public interface SarFactString extends SarFact
{
    public String getStringValue();

    public void setStringValue(String aValue, boolean aBroadCast);

    /**
     * Also sets the time and comment of the change; aBroadCast works as in the short form.
     */
    public void setStringValue(String aValue, Calendar aTime, String aComment, boolean aBroadCast);
}

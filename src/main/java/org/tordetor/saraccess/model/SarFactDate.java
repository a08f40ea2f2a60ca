package org.tordetor.saraccess.model;

import java.util.Calendar;

/**
 * A fact holding a date and time.
 */
public interface SarFactDate extends SarFact
{
    public Calendar getDate();

    public void setDate(Calendar aDate, boolean aBroadCast);

    /**
     * Here the time is given as a long, not a Calendar.
     */
    public void setDate(Calendar aDate, long aTime, String aComment, boolean aBroadCast);
}

package org.tordetor.saraccess.model;

import java.util.Calendar;

/**
 * A fact holding a number within limits and with a number of decimals.
 */
public interface SarFactNumerical extends SarFact
{
    public double getDoubleValue();

    public double getMin();

    public double getMax();

    public int getNumberOfDecimals();

    /**
     * Values belong between getMin and getMax, with getNumberOfDecimals decimals.
     */
    public void setNumValue(double aValue, boolean aBroadCast);

    public void setNumValue(double aValue, Calendar aTime, String aComment, boolean aBroadCast);
}

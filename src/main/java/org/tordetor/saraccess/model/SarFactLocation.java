/*
 * Extends a fact with a latitude and longitude, a numeric location type and the time at that
 * position.
 */
package org.tordetor.saraccess.model;

import java.util.Calendar;

public interface SarFactLocation extends SarFact
{
    public double getLatValue();
    
    public double getLongValue();
    
    public int getLocationType();
    
    public Calendar getTimeAtPos();
    
    /**
     * The overloads take boxed coordinates and optional timing or type details, plus a flag saying
     * whether the update is broadcast.
     */
    public void updateLocation( Double aLat,         Double aLong,   Calendar aTimeIsPos,     Integer aLocationType, 
            					Calendar aTime, String aString, boolean aBroadCast);
    public void updateLocation( Double aLat, 		 Double aLong,   boolean aBroadCast);
    public void updateLocation( Double aLat,         Double aLong,   Calendar aTimeIsPos,                  boolean aBroadCast);
}

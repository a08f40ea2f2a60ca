/*
 * Holds a latitude, a longitude and the time at that position; the getters return boxed Doubles
 * while the setters take primitives.
 */
package org.tordetor.saraccess.model;

import java.util.Calendar;

/**
 * Simple time position interface
 */

public interface TimePos
{
    public Double getLatitude();
    
    public void setLatitude(double aLatitude);
    
    public Double getLongitude();
    
    public void setLongitude(double aLongitude);

    public Calendar getTimeInPos();
    
    public void setTimeInPos(Calendar aTimeInPos);
    
}

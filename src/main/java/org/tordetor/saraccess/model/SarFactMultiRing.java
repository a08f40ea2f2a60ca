/*
 * Describes concentric rings by count, radius and centre coordinates.
 */
package org.tordetor.saraccess.model;

public interface SarFactMultiRing
{
    public int getNumRings();

    public Double getRadius();

    public Double getCentLat();

    public Double getCentLong();
}

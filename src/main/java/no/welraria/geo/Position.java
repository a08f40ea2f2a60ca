package no.welraria.geo;

import java.io.Serializable;

/**
 * A geographic position in decimal degrees (north and east positive).
 */
public class Position implements Serializable {

    /**
     * Set only in the constructor; there are no setters.
     */
    private double latitude;
    private double longitude;

    public Position(double aLatitude, double aLongitude) {
        latitude = aLatitude;
        longitude = aLongitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}

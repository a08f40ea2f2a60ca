package no.welraria.util;

import java.text.DecimalFormat;

/**
 * Texts for distances and bearings shown on the map.
 */
public class PrintTools {
    /** Metres in one nautical mile */
    private static final double NAUTMILE = 1852.0;

    private PrintTools() {
    }

    /** e.g. 1234.5 gives "1.23 km" (decimal sign of the default locale) */
    public static String meterToKm(double aMeter) {
        // Each call makes its own DecimalFormat, because instances are not thread safe.
        return new DecimalFormat("0.00").format(aMeter / 1000.0) + " km";
    }

    /** e.g. 1852 gives "1.00 nm" */
    public static String meterToNautmile(double aMeter) {
        return new DecimalFormat("0.00").format(aMeter / NAUTMILE) + " nm";
    }

    /** e.g. 45 gives "045°" */
    public static String bearing(int aDegrees) {
        // The double modulo maps any whole number into 0..359: -90 gives "270°" and 360 gives
        // "000°".
        return new DecimalFormat("000").format(((aDegrees % 360) + 360) % 360) + "\u00b0";
    }
}

package no.welraria.geo;

import java.text.ParseException;

/**
 * Latitude and longitude as text, both ways.
 * <p>
 * Written as degrees and decimal minutes with the hemisphere last, e.g. "59°12.345'N 005°07.100'E".
 * Read: decimal degrees ("59.2057", "-5.5", "59,2057N"), degrees and minutes ("59°12.345'N",
 * "59 12.345 N") or degrees, minutes and seconds ("59°12'20.7\"N"). The hemisphere letter may come
 * first or last: N/S for latitude, E/W (or Norwegian Ø/O and V) for longitude; without one a minus
 * sign gives south or west.
 */
public class Location {

    /** Decimals of the minutes when none are given. */
    private static final int DEFAULT_DECIMALS = 3;

    public static String latitudeToString(double aLat) {
        return latitudeToString(aLat, DEFAULT_DECIMALS);
    }

    /**
     * @param aDecimals number of decimals of the minutes
     */
    public static String latitudeToString(double aLat, int aDecimals) {
        // The sign is dropped in toDegMin and carried by the letter; -0.0 is not below zero and
        // gives "N".
        return toDegMin(aLat, 2, aDecimals) + (aLat < 0 ? "S" : "N");
    }

    public static String longitudeToString(double aLong) {
        return longitudeToString(aLong, DEFAULT_DECIMALS);
    }

    /**
     * @param aDecimals number of decimals of the minutes
     */
    public static String longitudeToString(double aLong, int aDecimals) {
        return toDegMin(aLong, 3, aDecimals) + (aLong < 0 ? "W" : "E");
    }

    /**
     * @return latitude and longitude separated by one space, e.g. "59°12.345'N 005°07.100'E"
     */
    public static String latLongToString(double aLat, double aLong) {
        return latitudeToString(aLat) + " " + longitudeToString(aLong);
    }

    private static String toDegMin(double aValue, int aDegDigits, int aDecimals) {
        // Units of the last decimal per minute: 3 decimals give 1000.
        long lScale = Math.round(Math.pow(10, aDecimals));
        // rounded in whole units of the last decimal, so 59.99999 does not give 59°60.000'
        long lUnits = Math.round(Math.abs(aValue) * 60 * lScale);
        // 59.2057 with 3 decimals: 59.2057 × 60 × 1000 = 3552342 units, i.e. 59 degrees and 12342
        // units, written as 59°12.342'.
        long lDeg = lUnits / (60 * lScale);
        long lMinUnits = lUnits % (60 * lScale);
        StringBuffer lSb = new StringBuffer();
        String lDegStr = Long.toString(lDeg);
        // Degrees are zero-padded to 2 digits for latitude and 3 for longitude, so 5.1 gives
        // "005".
        for (int i = lDegStr.length(); i < aDegDigits; i++) lSb.append('0');
        lSb.append(lDegStr).append('\u00b0');
        String lMin = Long.toString(lMinUnits / lScale);
        if (lMin.length() < 2) lSb.append('0');
        lSb.append(lMin);
        // With 0 decimals the minutes are whole, with no point.
        if (aDecimals > 0) {
            String lFrac = Long.toString(lMinUnits % lScale);
            lSb.append('.');
            // The fraction is zero-padded, so 7 units with 3 decimals give ".007".
            for (int i = lFrac.length(); i < aDecimals; i++) lSb.append('0');
            lSb.append(lFrac);
        }
        lSb.append('\'');
        return lSb.toString();
    }

    /**
     * Reads a latitude (see the class comment for the forms).
     * @throws ParseException if the text is not a latitude or lies outside -90..90
     */
    public static double string2latitude(String aText) throws ParseException {
        return parse(aText, "NS", 90.0);
    }

    /**
     * Reads a longitude (see the class comment for the forms).
     * @throws ParseException if the text is not a longitude or lies outside -180..180
     */
    public static double string2longitude(String aText) throws ParseException {
        return parse(aText, "EWOV\u00d8", 180.0);
    }

    /**
     * Reads a position "latitude longitude" into aLatLong: [0] latitude, [1] longitude.
     * The two parts are split after the N/S letter, before the E/W letter when the letters come
     * first, else at white space, ';' or '/' (the first half of the numbers is the latitude).
     * @throws ParseException if the text is not a position
     */
    public static void convertPosition(String aText, double[] aLatLong) throws ParseException {
        if (aText == null || aText.trim().length() == 0) {
            throw new ParseException("Tom posisjon", 0);
        }
        String lText = aText.trim();
        String lUpper = lText.toUpperCase();
        String lLat;
        String lLong;
        int lNs = indexOfAny(lUpper, "NS", 0);
        // An N or S after the start ends the latitude, which keeps the letter.
        if (lNs > 0) {
            lLat = lText.substring(0, lNs + 1);
            lLong = lText.substring(lNs + 1);
        } else if (lNs == 0) {
            int lEw = indexOfAny(lUpper, "EWOV\u00d8", 1);
            if (lEw < 0) throw new ParseException("Mangler lengdegrad i posisjon: " + aText, lText.length());
            lLat = lText.substring(0, lEw);
            lLong = lText.substring(lEw);
        } else {
            // Without letters the parts are halved: "59 12.345 5 7.1" gives latitude "59 12.345"
            // and longitude "5 7.1"; an odd count cannot be halved.
            String[] lParts = lText.split("[\\s;/]+");
            if (lParts.length % 2 != 0) {
                throw new ParseException("Kan ikke dele posisjon i bredde og lengde: " + aText, 0);
            }
            StringBuffer lLatSb = new StringBuffer();
            StringBuffer lLongSb = new StringBuffer();
            for (int i = 0; i < lParts.length; i++) {
                (i < lParts.length / 2 ? lLatSb : lLongSb).append(lParts[i]).append(' ');
            }
            lLat = lLatSb.toString();
            lLong = lLongSb.toString();
        }
        lLong = lLong.trim();
        // Drops a separator left after the N/S letter, as in "59.2N;5.5E".
        if (lLong.startsWith(";") || lLong.startsWith("/")) lLong = lLong.substring(1);
        aLatLong[0] = string2latitude(lLat);
        aLatLong[1] = string2longitude(lLong);
    }

    private static int indexOfAny(String aText, String aChars, int aFrom) {
        for (int i = aFrom; i < aText.length(); i++) {
            if (aChars.indexOf(aText.charAt(i)) >= 0) return i;
        }
        return -1;
    }

    /**
     * @param aHemis the hemisphere letters, the positive one first
     */
    private static double parse(String aText, String aHemis, double aMax) throws ParseException {
        if (aText == null) throw new ParseException("Ingen verdi", 0);
        String lText = aText.trim().toUpperCase();
        if (lText.length() == 0) throw new ParseException("Tom verdi", 0);
        int lSign = 1;
        boolean lHemisGiven = false;
        char lFirst = lText.charAt(0);
        char lLast = lText.charAt(lText.length() - 1);
        if (aHemis.indexOf(lLast) >= 0) {
            lHemisGiven = true;
            // The first letter in aHemis is positive; isPositive also makes O and Ø positive for
            // longitude.
            lSign = aHemis.indexOf(lLast) == 0 || isPositive(lLast) ? 1 : -1;
            lText = lText.substring(0, lText.length() - 1).trim();
        } else if (aHemis.indexOf(lFirst) >= 0) {
            lHemisGiven = true;
            lSign = aHemis.indexOf(lFirst) == 0 || isPositive(lFirst) ? 1 : -1;
            lText = lText.substring(1).trim();
        }
        if (lText.startsWith("-") || lText.startsWith("+")) {
            // A sign together with a letter, as in "-59N", is rejected.
            if (lHemisGiven) throw new ParseException("Både fortegn og himmelretning i " + aText, 0);
            if (lText.startsWith("-")) lSign = -1;
            lText = lText.substring(1).trim();
        }
        // A comma is read as the decimal point; degree signs, quotes, primes, colons and white
        // space all separate the parts.
        String[] lParts = lText.replace(',', '.').split("[\\s\u00b0'\"\u2032\u2033\u2019:]+");
        // At most degrees, minutes and seconds; an empty first part means the text began with a
        // separator.
        if (lParts.length == 0 || lParts.length > 3 || lParts[0].length() == 0) {
            throw new ParseException("Ugyldig posisjon: " + aText, 0);
        }
        double lValue = 0.0;
        double lDiv = 1.0;
        for (int i = 0; i < lParts.length; i++) {
            if (!lParts[i].matches("\\d+(\\.\\d*)?|\\.\\d+")) {
                throw new ParseException("Ugyldig tall '" + lParts[i] + "' i " + aText, 0);
            }
            double lPart = Double.parseDouble(lParts[i]);
            // Only the last part may have decimals, so "59.5 12" is rejected.
            if (i < lParts.length - 1 && lParts[i].indexOf('.') >= 0) {
                throw new ParseException("Bare siste ledd kan ha desimaler: " + aText, 0);
            }
            if (i > 0 && lPart >= 60.0) {
                throw new ParseException("Minutter og sekunder må være under 60: " + aText, 0);
            }
            // "59 12 20.7" gives 59 + 12/60 + 20.7/3600 = 59.20575.
            lValue += lPart / lDiv;
            lDiv *= 60.0;
        }
        // Only the size is checked, before the sign is applied; exactly 90 or 180 is allowed.
        if (lValue > aMax) {
            throw new ParseException("Utenfor " + (-aMax) + ".." + aMax + ": " + aText, 0);
        }
        return lSign * lValue;
    }

    /** E, Ø and O (øst) are positive longitudes; W and V (vest) negative. */
    private static boolean isPositive(char aHemis) {
        return aHemis == 'E' || aHemis == 'O' || aHemis == '\u00d8';
    }
}

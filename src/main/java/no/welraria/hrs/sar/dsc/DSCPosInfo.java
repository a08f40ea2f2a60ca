package no.welraria.hrs.sar.dsc;

/**
 * The position of a DSC call, read from its ten digit position field: the quadrant
 * (0 NE, 1 NW, 2 SE, 3 SW), latitude degrees (2) and minutes (2), longitude degrees (3) and
 * minutes (2). "9999999999" means that the position is not available.
 */
public class DSCPosInfo {

    private double latitude;
    private double longitude;

    /**
     * @throws InvalidDSCPosInfoException if the field is not a valid position
     */
    public DSCPosInfo(String aPosInfo) throws InvalidDSCPosInfoException {
        String lPos = (aPosInfo == null) ? "" : aPosInfo.trim();
        // Trimmed first; null or empty input fails here.
        if (!lPos.matches("\\d{10}")) {
            throw new InvalidDSCPosInfoException("DSC-posisjon skal ha 10 siffer: '" + aPosInfo + "'");
        }
        // Checked before the ranges so that "not available" gets its own message.
        if (lPos.equals("9999999999")) {
            throw new InvalidDSCPosInfoException("DSC-posisjon ikke tilgjengelig");
        }
        int lQuadrant = lPos.charAt(0) - '0';
        int lLatDeg = Integer.parseInt(lPos.substring(1, 3));
        int lLatMin = Integer.parseInt(lPos.substring(3, 5));
        int lLongDeg = Integer.parseInt(lPos.substring(5, 8));
        int lLongMin = Integer.parseInt(lPos.substring(8, 10));
        // 90°00' and 180°00' are allowed, nothing beyond.
        if (lQuadrant > 3 || lLatDeg > 90 || lLongDeg > 180 || lLatMin > 59 || lLongMin > 59
                || (lLatDeg == 90 && lLatMin > 0) || (lLongDeg == 180 && lLongMin > 0)) {
            throw new InvalidDSCPosInfoException("Ugyldig DSC-posisjon: '" + aPosInfo + "'");
        }
        // Example "0591200512": quadrant 0, latitude 59°12' = 59.2, longitude 005°12' = 5.2.
        latitude = lLatDeg + lLatMin / 60.0;
        longitude = lLongDeg + lLongMin / 60.0;
        // Quadrants 2 and 3 are south, 1 and 3 west; quadrant 3 makes both negative.
        if (lQuadrant >= 2) latitude = -latitude;    // south
        if (lQuadrant % 2 == 1) longitude = -longitude; // west
    }

    /**
     * @return latitude in decimal degrees, north positive
     */
    public double getLatitude() {
        return latitude;
    }

    /**
     * @return longitude in decimal degrees, east positive
     */
    public double getLongitude() {
        return longitude;
    }
}

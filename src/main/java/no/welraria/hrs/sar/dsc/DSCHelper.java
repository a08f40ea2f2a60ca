package no.welraria.hrs.sar.dsc;

import no.welraria.hrs.sar.tools.IDHelper;
import no.welraria.tools.Props;

/**
 * Reads what a DSC call means for SARA: the kind of distress as text, and the rescue centre
 * (location) responsible for it.
 */
public class DSCHelper {

    /** Nature-of-distress codes of DSC (ITU-R M.493) and their text. */
    private static final int[] NATURE_CODES = {100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 112};
    /**
     * Index-aligned with NATURE_CODES; both arrays must keep the same length and order.
     */
    private static final String[] NATURE_TEXTS = {
        "Brann, eksplosjon", "Vannfylling", "Kollisjon", "Grunnstøting",
        "Slagside, fare for kantring", "Synker", "Manøvreringsudyktig og drivende",
        "Uspesifisert nød", "Forlater fartøyet", "Piratangrep", "Mann over bord", "EPIRB-signal"};

    /**
     * @return the nature of distress of the call as text; "Ukjent" if the call gives none, or the
     *         code if it is not a known one
     */
    public static String getDistressString(DSCCall aCall) {
        Integer lNature = aCall.getNature();
        if (lNature == null) return "Ukjent";
        for (int i = 0; i < NATURE_CODES.length; i++) {
            if (NATURE_CODES[i] == lNature.intValue()) return NATURE_TEXTS[i];
        }
        // Example: code 111 gives "Ukjent nødtype 111".
        return "Ukjent nødtype " + lNature;
    }

    /**
     * The rescue centre responsible for the call, chosen by its position: north of the latitude
     * "dsc.north.latitude" (default 65.0) the location "dsc.north.location" (default "N"), else
     * "dsc.south.location" (default "S"); the location strings are those of IDHelper.
     * @return the location number, or null when the call has no valid position
     */
    public static Integer getResponsible(DSCCall aCall) {
        if (aCall.getPosInfo() == null) return null;
        double lLat;
        try {
            // An invalid or unavailable position gives no responsible centre, not an exception.
            lLat = new DSCPosInfo(aCall.getPosInfo()).getLatitude();
        } catch (InvalidDSCPosInfoException e) {
            return null;
        }
        // Read on every call; a value that is not a number throws NumberFormatException out of
        // this method.
        double lNorth = Double.parseDouble(Props.getProperty("dsc.north.latitude", "65.0"));
        // A latitude exactly at the limit counts as north; southern latitudes are negative, so
        // they always fall south.
        String lLoc = (lLat >= lNorth) ? Props.getProperty("dsc.north.location", "N")
                : Props.getProperty("dsc.south.location", "S");
        return IDHelper.getLocFromStringLoc(lLoc);
    }
}

package no.welraria.tools;

/**
 * Names the regions a position lies in. Each method returns null when the position is in no
 * known region or the regions are not loaded.
 */
public interface RegionHelpInterface {

    /**
     * In all three methods, longitude comes first, then latitude.
     */
    public String getPoliceDistrict(double longV, double latV);

    public String getCounty(double longV, double latV);

    public String getMunicipal(double longV, double latV);
}

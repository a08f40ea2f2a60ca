package no.welraria.giscore;

/**
 * Filter classes based on modes.
 */
public class ModeFilter implements CommonFilter {

    /**
     * Mode code as listed on accept; an unknown code rejects everything.
     */
    int useMode;

    public ModeFilter(int anUseMode) {
        useMode = anUseMode;
    }

    /**
     * Rules :
     * Mode 1: all objects are accepted.
     * Mode 2: only selectable objects are accepted.
     * Mode 3: only transformable objects are accepted.
     * Mode 4: only editable objects are accepted.
     * @return true of false
     */
    public boolean accept(CommonModel cMod) {
        return checkMode(cMod, useMode);
    }

    public static boolean checkMode(CommonModel cMod, int mode) {
        boolean modeCH = false;
        switch (mode) {
            case 1:
                modeCH = true;
                break;
            case 2:
                modeCH = cMod.canSelect();
                break;
            case 3:
                modeCH = cMod.canTransform();
                break;
            case 4:
                modeCH = cMod.canEdit();
                break;
            default:
                break;
        }
        return modeCH;
    }
}

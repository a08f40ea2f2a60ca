package no.welraria.tools;

/**
 * A changeable boolean, used as an out parameter (for instance "found" in
 * BinSearch.findObject).
 */
public class BoolObj
{
    /**
     * Changeable so a method can hand a second result back through its argument.
     */
    private boolean value;

    public BoolObj(boolean aValue) {
        value = aValue;
    }

    public boolean booleanValue() {
        return value;
    }

    public void setValue(boolean aValue) {
        value = aValue;
    }
}

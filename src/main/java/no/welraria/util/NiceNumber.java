package no.welraria.util;

/**
 * Round numbers for axis steps, grid lines and map scales.
 */
public class NiceNumber {

    /** The nice map scale mantissas, e.g. 1:10000, 1:20000, 1:25000, 1:50000 */
    private static final double[] SCALES = {1, 2, 2.5, 5, 10};

    private NiceNumber() {
    }

    /**
     * A nice number (1, 2 or 5 times a power of ten) near x.
     * @param x a positive number
     * @param round <code>true</code> for the nearest nice number, <code>false</code> for the
     * smallest nice number not below x
     */
    public static double niceNum(double x, boolean round) {
        // x must be above 0: log10 gives -Infinity for 0 and NaN for a negative x.
        double lExp = Math.floor(Math.log10(x));
        double lPow = Math.pow(10, lExp);
        double f = x / lPow;
        double lNice;
        if (round) {
            // Example: 0.034 gives exponent -2 and f 3.4. Rounding gives 0.05, and without
            // rounding it is also 0.05.
            lNice = f < 1.5 ? 1 : f < 3 ? 2 : f < 7 ? 5 : 10;
        } else {
            lNice = f <= 1 ? 1 : f <= 2 ? 2 : f <= 5 ? 5 : 10;
        }
        return lNice * lPow;
    }

    /**
     * A nice inverse map scale (1, 2, 2.5 or 5 times a power of ten) near anInvScale.
     * @param round <code>true</code> for the nearest one (by ratio), <code>false</code> for the
     * smallest one not below anInvScale
     */
    public static double niceScale(double anInvScale, boolean round) {
        double lPow = Math.pow(10, Math.floor(Math.log10(anInvScale)));
        double f = anInvScale / lPow;
        // 10 is used when f lies above every limit. With round, 10 has no next step, so its limit
        // is 10 itself.
        double lBest = SCALES[SCALES.length - 1];
        for (int i = 0; i < SCALES.length; i++) {
            // with round, the boundary between two steps is their geometric mean
            double lLimit = round && i + 1 < SCALES.length ? Math.sqrt(SCALES[i] * SCALES[i + 1]) : SCALES[i];
            // The small tolerance lets a value such as 2.5000000001, from floating point rounding,
            // count as 2.5.
            if (f <= lLimit * (1 + 1e-9)) {
                lBest = SCALES[i];
                break;
            }
        }
        // Example: 30000 gives f 3. With round, the limits are about 1.41, 2.24 and 3.54, giving
        // 25000. Without round, the result is 50000.
        return lBest * lPow;
    }
}

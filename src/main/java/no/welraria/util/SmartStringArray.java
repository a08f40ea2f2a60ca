package no.welraria.util;

import java.util.ArrayList;
import java.util.List;

/**
 * String splitting without regular expressions.
 */
public class SmartStringArray {

    private SmartStringArray() {
    }

    /**
     * Splits the text at each occurrence of the delimiter (a plain string, not a pattern),
     * keeping empty fields: split(",", "a,,b,") gives "a", "", "b", "".
     */
    public static String[] split(String aDelim, String aText) {
        List lFields = new ArrayList();
        int lStart = 0;
        int lPos;
        // aDelim must not be empty. An empty delimiter is found at lStart every time, and lStart
        // never moves on.
        while ((lPos = aText.indexOf(aDelim, lStart)) != -1) {
            lFields.add(aText.substring(lStart, lPos));
            lStart = lPos + aDelim.length();
        }
        // The tail after the last delimiter is always added, so there is at least one field. An
        // empty text gives one empty field.
        lFields.add(aText.substring(lStart));
        return (String[]) lFields.toArray(new String[lFields.size()]);
    }
}

package org.tordetor.tools;

import java.util.List;

import no.welraria.tools.BoolObj;

/**
 * Binary search in a list of {@link BinSearchInterface} objects sorted on
 * their ids (case sensitive string order).
 */
public class BinSearch
{
    /**
     * Finds the object with the given id.
     * @param anId the id to look for
     * @param aFound set to <code>true</code> if the id is found, <code>false</code> if not
     * @param aList the sorted list
     * @return the index of the object if it is found, otherwise the index where
     * it should be inserted to keep the list sorted (may be the size of the list)
     */
    public static int findObject(String anId, BoolObj aFound, List aList)
    {
        int lLow = 0;
        // For an empty list lHigh is -1, so the loop is skipped and 0 is returned.
        int lHigh = aList.size() - 1;
        while (lLow <= lHigh) {
            // The unsigned shift halves the sum correctly even when it overflows int.
            int lMid = (lLow + lHigh) >>> 1;
            // compareTo is case sensitive, so the list must be sorted the same way.
            int lCompare = ((BinSearchInterface) aList.get(lMid)).getID().compareTo(anId);
            if (lCompare < 0) {
                lLow = lMid + 1;
            } else if (lCompare > 0) {
                lHigh = lMid - 1;
            } else {
                aFound.setValue(true);
                return lMid;
            }
        }
        aFound.setValue(false);
        // lLow is the first index whose id is greater than anId.
        return lLow;
    }
}

package no.welraria.tools;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

/**
* UTC offset generator.
*/
public class UTCOffsetGen {

    /**
     * Computes the UTC offfset based on the default time zone
     * given a time in milliseconds. 
     * @param aTime the time in milliseconds.
     * @return A string on the form (UTC[+/-]\d)
     */
    public static String computeOffset(long aTime) {
        Calendar lCal = Calendar.getInstance();
        lCal.setTime(new Date(aTime));
        return computeOffset(lCal);
    }

    /**
     * Computes the UTC offfset based on the default time zone
     * given a date.
     * @param aDate the date object.
     * If <code>aDate==null</code>, the offset for the current day is returned. 
     * @return A string on the form (UTC[+/-]\d)
     */
    public static String computeOffset(Date aDate) {
        Calendar lCal = Calendar.getInstance();
        if (aDate!=null) lCal.setTime(aDate);
        return computeOffset(lCal);
    }
    
    /**
     * Computes the UTC offfset given a Calendar object.
     * @param aCal
     * If <code>aCal==null</code>, the offset for the current day is returned. 
     * @return A string on the form (UTC[+/-]\d)
     */
    public static String computeOffset(Calendar aCal) {
        if (aCal==null) 
        	aCal = Calendar.getInstance();
        
        // The zone and daylight-saving offsets are summed in milliseconds, then truncated to whole
        // hours. For example, +19800000 ms gives 5, so a +5:30 zone shows "(UTC+5)".
        int lOffset = (aCal.get(Calendar.ZONE_OFFSET)+aCal.get(Calendar.DST_OFFSET))/1000/60/60;
        if (lOffset<0) {
            // The sign is written explicitly, so -3 hours gives "(UTC-3)". A zero offset gives
            // "(UTC+0)".
            return "(UTC-"+(-lOffset)+")";
        } else {
            return "(UTC+"+lOffset+")";
        }
    }
    
	
	public static void main(String[] args)  {
		Properties props = System.getProperties();
		
		System.out.println(props.toString());
		
		Calendar lCal=Calendar.getInstance();

		System.out.println("Time :" + lCal.toString());
		TimeZone lTZ=TimeZone.getDefault();
		
		System.out.println("TimeZone : " + lTZ.toString());
		Locale loc=Locale.getDefault();
		
		System.out.println("Locale :" + loc.toString());
	}	
	
}

package no.welraria.hrs.sar.model;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;

import no.welraria.hrs.sar.tools.Const;
import no.welraria.hrs.sar.tools.IDHelper;
import no.welraria.tools.Log;
import no.welraria.tools.Props;
import no.welraria.tools.UrlTool;

public class OperationTool {

    public static String getReportDir(Operation anOperation) {
        return getReportDir(anOperation, false);
    }

    public static String getReportDir(Operation anOperation, boolean isLocal) {
        return getReportDir(anOperation.getID(),anOperation.getStartTime(), isLocal);
    }

    /**
     * if id is null then the path for the report directory is returned,
     * otherwise the path for the report directory & operation.
     */
    public static String getReportDir(String operationId, long startTime, boolean isLocal) {
        // The base is the client home when isLocal is true, otherwise the configured www
        // directory, in both cases joined with the configured report directory.
        String lDir = UrlTool.getPathString(isLocal ? Const.CLIENT_HOME : Props.getProperty("sara.www.dir"), Props.getProperty("sara.report.dir"), null);
        String rest = "";
        if (operationId != null) {
            rest = getRelativeReportDir(operationId, startTime);
        }
        // lDir and rest are joined without a separator, so the relative part is expected to follow
        // directly on lDir.
        File lNewDir = new File(lDir + rest);
        // The directory is created on demand, so callers get an existing path or null when mkdirs
        // fails.
        if (!lNewDir.exists()) {
            if (!lNewDir.mkdirs()) {
                Log.error("ReportMaker: could no create report directory " + lNewDir.getAbsolutePath());
                return null;
            }
        }
        return lNewDir.getAbsolutePath();
    }

    /**
    *
    * Will return the path relative to std registered report
    * destination
    *
    */
    public static String getRelativeReportDir(Operation anOperation) {
        return getRelativeReportDir(anOperation.getID(),anOperation.getStartTime());
    }

    /**
     *
     * Will return the path relative to std registered report
     * destination
     *
     */
    public static String getRelativeReportDir(String operationId, long startTime) {
        // The date parts come from the default time zone, so an operation started near midnight
        // UTC may land in a different day folder depending on the machine.
        Calendar lCreateCal = Calendar.getInstance();
        lCreateCal.setTime(new Date(startTime));

        String lOperationName = IDHelper.formatOperationID(operationId);
        DecimalFormat lYearFormatter = new DecimalFormat("0000");
        DecimalFormat lMonthFormatter = new DecimalFormat("00");
        DecimalFormat lDayFormatter = new DecimalFormat("00");

        String lOperationYear=lYearFormatter.format(lCreateCal.get(Calendar.YEAR));
        // Calendar months are zero based, hence +1; a start in March gives "03".
        String lOperationMonth=lMonthFormatter.format(lCreateCal.get(Calendar.MONTH)+1);
        String lOperationDay=lDayFormatter.format(lCreateCal.get(Calendar.DAY_OF_MONTH));

        // Example: start time on 5 March 2009 gives "2009/03/05/<formatted id>/" with the platform
        // separator and a trailing separator.
        String rest = lOperationYear + File.separator + lOperationMonth + File.separator + lOperationDay
                        + File.separator + lOperationName + File.separator;
        return rest;
    }



    /**
     * Returns a URL string for a report
     */
    public static String getReportUrl(Operation anOperation) {
        return getReportUrl(anOperation.getID(),anOperation.getStartTime());
    }

    /**
     * Returns a URL string for a report
     */
    public static String getReportUrl(String operationId, long startTime) {
        Calendar lCreateCal = Calendar.getInstance();
        lCreateCal.setTime(new Date(startTime));

        String lOperationName = IDHelper.formatOperationID(operationId);
        DecimalFormat lYearFormatter = new DecimalFormat("0000");
        DecimalFormat lMonthFormatter = new DecimalFormat("00");
        DecimalFormat lDayFormatter = new DecimalFormat("00");


        String lOperationYear=lYearFormatter.format(lCreateCal.get(Calendar.YEAR));
        String lOperationMonth=lMonthFormatter.format(lCreateCal.get(Calendar.MONTH)+1);
        String lOperationDay=lDayFormatter.format(lCreateCal.get(Calendar.DAY_OF_MONTH));


        String lURL = UrlTool.getURLstring(Props.getProperty("sara.www.server"), -1, Props.getProperty("sara.www.home"),
                Props.getProperty("sara.report.dir"), null);
        // Same year/month/day/name layout as getRelativeReportDir, but always with "/" so it stays
        // a valid URL on any platform.
        lURL += lOperationYear+"/"+lOperationMonth+"/"+lOperationDay+"/"+lOperationName+"/";
        return lURL;
    }

    /**
     * The purpose of the method is to remove the base part of the url
     * such as the server address and port .. so what is left is the
     * application specific part of aUrl.
     *
     * @param aUrl for an image or head
     */
    public static String getSubWwwHome(String aUrl){
        String lWwwHome = UrlTool.getURLstring(Props.getProperty("sara.www.server"), -1, Props.getProperty("sara.www.home"), null, null);
        String sub = null;
        // Returns null when aUrl does not contain the www home prefix; the prefix is cut by
        // length, so it is expected at the start of aUrl.
        if (aUrl.indexOf(lWwwHome) != -1) {
            sub = aUrl.substring(lWwwHome.length());
        }
        return sub;
    }

    /**
     * Will create a local file ref based on <code>aUrl</code>.
     *
     * @return a local file ref based on <code>aUrl</code>.. or null
     */
    public static String createFileRef(String aUrl) {
        // A null sub means the URL lies outside the www home, and null is passed on to the caller.
        String sub = getSubWwwHome(aUrl);

        String lDir = UrlTool.getPathString(Props.getProperty("sara.www.dir"), null, null);
        if (sub != null) {
            return lDir + sub;
        } else {
            return null;
        }
    }



}

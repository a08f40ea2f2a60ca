package no.welraria.tools;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Application log. Every line is written to standard output (errors and stack
 * traces to standard error) with the time and the application name given to
 * {@link #init(String)}.
 */
public class Log
{
    /** Name of the application, set by init */
    private static String appName = "";
    /**
     * SimpleDateFormat is not thread safe. It is used only inside the synchronized write.
     */
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private Log() {}

    /**
     * Names the application in every following log line.
     */
    public static synchronized void init(String anAppName) {
        // null becomes "" so log lines never show "[null]".
        appName = anAppName == null ? "" : anAppName;
        println("Log startet for " + appName);
    }

    public static void println(String aMsg) {
        write("", aMsg, false);
    }

    public static void debug(String aMsg) {
        write("DEBUG ", aMsg, false);
    }

    public static void info(String aMsg) {
        write("INFO ", aMsg, false);
    }

    public static void warning(String aMsg) {
        write("WARNING ", aMsg, true);
    }

    public static void error(String aMsg) {
        write("ERROR ", aMsg, true);
    }

    /**
     * This takes a message only, so no trace is printed.
     */
    public static void printStackTrace(String aMsg) {
        write("ERROR ", aMsg, true);
    }

    public static void printStackTrace(Throwable aThrowable) {
        // A null throwable gives the message "null" and no trace.
        printStackTrace(String.valueOf(aThrowable), aThrowable);
    }

    /**
     * Holding the class lock across both steps keeps the trace directly under its message line.
     */
    public static synchronized void printStackTrace(String aMsg, Throwable aThrowable) {
        write("ERROR ", aMsg, true);
        if (aThrowable != null) aThrowable.printStackTrace(System.err);
    }

    private static synchronized void write(String aLevel, String aMsg, boolean isError) {
        String lLine = TIME_FORMAT.format(new Date()) + " [" + appName + "] " + aLevel + aMsg;
        // Warnings go to standard error together with errors.
        if (isError) System.err.println(lLine);
        else System.out.println(lLine);
    }
}

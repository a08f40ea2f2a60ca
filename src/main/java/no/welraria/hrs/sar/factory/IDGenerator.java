/*
 * Hands out numbered IDs for operations, objects and reserved objects, each built from a counter
 * kept in the properties file at Const.ADM_ID_FILE. getID guards the read-increment-write cycle in
 * two ways: the method is synchronized for threads in this JVM, and an exclusive lock on a
 * separate lock file guards against other processes. Operation counters restart when the ID file
 * was last modified in an earlier year than the current one. The counter is then zero-padded into
 * a digit string, with location and year parts added for operation IDs. With sara.create.local.id
 * set to true, operation IDs skip the file and use the time of day plus a random offset instead.
 */
package no.welraria.hrs.sar.factory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

import no.welraria.hrs.sar.tools.Const;
import no.welraria.hrs.sar.tools.IDHelper;
import no.welraria.tools.Log;
import no.welraria.tools.Props;

public class IDGenerator {

    /**
     * Formats the timestamp written into the ID file's header comment.
     */
    private static final DateFormat form = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
    private static final String LAST_OP_CREATED = "prev_op_created_time";
    /**
     * Read and parsed once when the class loads, so a value that is not an integer makes class
     * initialization fail.
     */
    private static final int LOCAL_LOC = Integer.parseInt(Props.getProperty("sara.local.location"));

    /**
     * Milliseconds in one day, used to take the time-of-day part of the clock.
     */
    final static int millisaday = 86400000;
    /**
     * Counter kinds; getID uses them to pick the property key, its default value and the output
     * format.
     */
    private final static int ID_OPERATION = 0;
    private final static int ID_RESERVED_OBJECT = 1;
    private final static int ID_OBJECT = 2;

    /**
     * Returns an operation ID for aLocation, marked as exercise when aExercise is true; in local
     * mode no lock or ID file is involved.
     */
    public static String createOperationID(int aLocation, boolean aExercise)
        throws IDNotCreatedException {
        if (Props.getProperty("sara.create.local.id", "false").equalsIgnoreCase("true")) {
            int rnd = (int) (Math.random() * 1000);
            long millis = Calendar.getInstance().getTimeInMillis();
            // Epoch milliseconds modulo one day gives milliseconds since midnight UTC, 0 to
            // 86,399,999, which fits in an int. With the random 0 to 999 added, a call at
            // 00:00:01.500 UTC uses a counter between 1500 and 2499.
            int millisday = (int) (millis % millisaday);
            return _createOperationID(rnd + millisday, aLocation, aExercise);
        } else {
            return getID(ID_OPERATION, true, aLocation, aExercise);
        }
    }

    /**
     * Object IDs always use this server's own location and are never exercise IDs.
     */
    public static String createObjectID() throws IDNotCreatedException {
        return getID(ID_OBJECT, true, LOCAL_LOC, false);
    }

    /**
     * Reserved object IDs draw from one shared counter and carry no location part.
     */
    public static String createReservedObjectID() throws IDNotCreatedException {
        return getID(ID_RESERVED_OBJECT, true, LOCAL_LOC, false);
    }

    synchronized private static String getID(int type, boolean update, int aLocation, boolean aExercise)
        throws IDNotCreatedException {

        FileChannel fc = null;
        FileOutputStream fos = null;
        FileLock fl = null;
        Properties props;
        String lockName = "sara.id.lockfile";

        int id;

        int numTries = 0;
        boolean free = false;

        try {
            while (!free) {
                try {

                    // Opening the stream creates the lock file in the working directory if it is
                    // absent; the lock on it, not its contents, is what serializes callers.
                    fos = new FileOutputStream(lockName);
                    fc = fos.getChannel();
                    // tryLock returns null rather than throwing when another process holds the
                    // lock: close the stream and wait as for a lock held in this JVM.
                    fl = fc.tryLock();
                    if (fl == null) {
                        fos.close();
                        throw new OverlappingFileLockException();
                    }
                    free = true;
                } catch (OverlappingFileLockException ofle) {
                    try {
                        // Cleared so the outer finally acts only on the resources of an attempt
                        // that obtained the lock.
                        fos = null;
                        fc = null;
                        fl = null;

                        // Waits 500 ms per failed attempt and gives up on the 21st, after about
                        // 10.5 seconds; an interrupt skips the count and retries at once.
                        Thread.currentThread().sleep(500);
                        numTries++;
                        if (numTries > 20) {
                            throw new IDNotCreatedException("Unable to release lock on id file");
                        }

                        continue;
                    } catch (InterruptedException e) {
                    }
                } catch (IOException ioe) {
                    // Failure to open the lock file aborts ID creation with the I/O message.
                    throw new IDNotCreatedException(ioe.getMessage());
                }
            }
            File lIDFile = new File(Const.ADM_ID_FILE);
            props = new Properties();

            // A missing ID file is not an error: counters start from their defaults and the file is
            // written fresh. An existing file that cannot be read stops ID creation.
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(lIDFile);
                props.load(fis);
            } catch (Exception e) {
                if (lIDFile.exists()) {
                    throw new IDNotCreatedException("Unable to read ID file");
                }
                Log.warning("IDFil ikke funnet, laget ny");
            } finally {
                if (fis != null)
                    try {
                        fis.close();
                    } catch (IOException e2) {
                        Log.printStackTrace(e2);
                    }
            }

            String idIdentificator = "";
            id = 0;
            String defaultVal = null;

            // File.lastModified returns 0 for a missing file, which is the epoch, so a new ID file
            // always takes the reset path below.
            long timeUpdTime = lIDFile.lastModified();
            Calendar lNow = Calendar.getInstance();
            Calendar lastUpdatedOperation = Calendar.getInstance();
            lastUpdatedOperation.setTimeInMillis(timeUpdTime);

            // Comparing only the year restarts operation numbering on the first ID of a new year,
            // e.g. a file last written in December and read in January.
            if (lNow.get(Calendar.YEAR) != lastUpdatedOperation.get(Calendar.YEAR)) {
                resetOperationIds(props);
            }
            switch (type) {
                case ID_OPERATION :
                    // Only local or remote locations may receive operation IDs; any other location
                    // fails before the file is written.
                    if (isIdGenerationAllowed(aLocation)) {
                        idIdentificator = "id.operation." + IDHelper.getLocString(aLocation, aExercise);
                    } else {
                        throw new IDNotCreatedException(
                            "The server is not allowed to create operationid's for location ;" + aLocation);
                    }
                    break;
                case ID_RESERVED_OBJECT :
                    idIdentificator = "id.reserved.object";
                    defaultVal = "1000";
                    break;
                case ID_OBJECT :
                    idIdentificator = "id.object" + IDHelper.getLocString(aLocation, aExercise);
                    defaultVal = "10000";
                    break;
                default :
                    throw new IDNotCreatedException("Feil type ved create ID" + type);
            }

            try {
                // With no default, a missing operation key makes parseInt(null) throw, so the
                // first operation counter is 1; reserved objects start at 1001 and objects at
                // 10001. A stored value that is not a number also restarts that counter at 1.
                id = Integer.parseInt(props.getProperty(idIdentificator, defaultVal));

            } catch (NumberFormatException e) {
                id = 0;
            }

            id++;
            // The file keeps the last value issued, not the next one.
            props.setProperty(idIdentificator, "" + id);

            FileOutputStream logFos = null;
            try {
                // Written while the lock is still held; the write also moves the modification time
                // that the year check reads.
                logFos = new FileOutputStream(lIDFile);
                props.store(logFos, "Id file, last updated" + form.format(new Date(System.currentTimeMillis())));
            } catch (IOException e) {
                throw new IDNotCreatedException("Unable to write ID file");
            } finally {
                if (logFos != null) {
                    try {
                        logFos.close();
                    } catch (IOException e2) {
                        Log.warning("Unable to close logfile");
                    }

                }
            }
        } finally {
            // Releases the lock, then closes channel and stream, on success and on each exception
            // from the outer try, so later callers and other processes can lock again.
            try {
                if (fl != null) {
                    fl.release();
                    fl = null;
                }
                if (fc != null) {
                    fc.close();
                    fc = null;
                }
                if (fos != null) {
                    fos.close();
                    fos = null;
                }
            } catch (IOException e) {
                Log.warning(e.getMessage());
            }
        }


        System.gc();

        // Formatting happens after the lock is released; id already holds this call's value.
        switch (type) {
            case ID_OPERATION :
                return _createOperationID(id, aLocation, aExercise);
            case ID_RESERVED_OBJECT :
                return _createReservedObjectID(id);
            case ID_OBJECT :
                return _createObjectID(adjustLocation(aLocation, aExercise), id);
            default :
                throw new IDNotCreatedException("Feil type ved create ID" + type);
        }
    }


    /**
     * Sets both the exercise and the non-exercise operation counter of every base location to 0,
     * so the next operation ID at each is 1; keys for other locations are left as they are.
     */
    private static void resetOperationIds(Properties props) {

        Integer[] locations = IDHelper.getBaseLocations();
        for (int i = 0; i < locations.length; i++) {

            Integer location = locations[i];

            String idIdentificator = "id.operation." + IDHelper.getLocString(location.intValue(), true);
            props.put(idIdentificator, "0");

            idIdentificator = "id.operation." + IDHelper.getLocString(location.intValue(), false);
            props.put(idIdentificator, "0");
            
        }

    }

    /**
     * Maps a location to the number used in IDs: a non-local location is shifted up by one, and an
     * exercise adds getOrg_exercise_min() minus getOrg_id_min(). A remote location 3 becomes 4,
     * plus that difference when it is an exercise.
     */
    private static int adjustLocation(int aLocation, boolean aExercise) {
      	if (!IDHelper.isLocationLocal(aLocation)) {
      	    aLocation++;
       	}
		if (aExercise) {
            aLocation = aLocation + IDHelper.getOrg_exercise_min() - IDHelper.getOrg_id_min();
		} 
		return aLocation;
    }

    /**
     * Concatenates the adjusted location padded to 3 digits, the current year padded to 4 and the
     * counter padded to 10. Local location 1, not an exercise, with counter 42 gives "001", the
     * year, then "0000000042".
     */
    static String _createOperationID(int aId, int aLocation, boolean aExercise) throws IDNotCreatedException {


        IDHelper.isLocationLocal(aLocation);
        // The range check is on the raw location, before adjustLocation changes it.
        if (aLocation < 0 || aLocation > 999) {
            throw new IDNotCreatedException("sara.local.location må være mellom 0 og 999");
        }

        int lLocation = adjustLocation(aLocation, aExercise);

        int year = Calendar.getInstance().get(Calendar.YEAR);

        DecimalFormat locFormatter = new DecimalFormat("000");
        DecimalFormat yearFormatter = new DecimalFormat("0000");
        DecimalFormat opFormatter = new DecimalFormat("0000000000");

        int lOperationID = aId;

        String lOperId = locFormatter.format(lLocation) + yearFormatter.format(year) + opFormatter.format(lOperationID);

        return lOperId;
    }

    /**
     * Zero-pads the counter to 17 digits, so counter 1001 becomes "00000000000001001".
     */
    private static String _createReservedObjectID(int aId) {
        DecimalFormat formatter = new DecimalFormat("00000000000000000");
        return formatter.format(aId);
    }

    /**
     * The location here is already adjusted and is checked as such, and the four middle digits are
     * always zero. Location 4 with counter 10001 gives "004" + "0000" + "0000010001".
     */
    private static String _createObjectID(int aLocation, int aId) throws IDNotCreatedException {
        if (aLocation < 0 || aLocation > 999) {
            throw new IDNotCreatedException("sara.local.location må være mellom 0 og 999");
        }

        DecimalFormat locFormatter = new DecimalFormat("000");
        DecimalFormat reservedFormatter = new DecimalFormat("0000");
        DecimalFormat opFormatter = new DecimalFormat("0000000000");

        return locFormatter.format(aLocation) + reservedFormatter.format(0) + opFormatter.format(aId);
    }

    /**
     * True when IDHelper reports aLocation as either local or remote.
     */
    protected static boolean isIdGenerationAllowed(int aLocation) {
        return (
			IDHelper.isLocationLocal(aLocation)
				|| IDHelper.isLocationRemote(aLocation));
    }

    /**
     * Prints adjusted locations and four operation IDs; unless sara.create.local.id is true, this
     * advances the counters in the real ID file.
     */
    public static void main(String[] args) {
		Log.init("IDGenerator");
		System.out.println("Adjust 1, excecise : " + adjustLocation(1, true));
		System.out.println("Adjust 1,  : " + adjustLocation(1, false));
		System.out.println("Adjust 3, excecise : " + adjustLocation(3, true));
		System.out.println("Adjust 3,  : " + adjustLocation(3, false));
		try {
            System.out.println("OperationID 1,  : " + createOperationID(1, false));
            System.out.println("OperationID 1, exercise : " + createOperationID(1, true));
            System.out.println("OperationID 3,  : " + createOperationID(3, false));
            System.out.println("OperationID 3, exercise : " + createOperationID(3, true));
        } catch (Throwable t) {
			Log.printStackTrace(t);
		}
	}
}

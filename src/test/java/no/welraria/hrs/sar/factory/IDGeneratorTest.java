/*
 * Checks the ids IDGenerator hands out. Operation ids are a three-digit prefix, the year and a
 * ten-digit running number; object ids are 17 digits rising by one per call. The id file the
 * numbers come from must stop the generator when unreadable and must give distinct ids to several
 * processes at once. The last test starts three JVMs that run this class's main.
 */
package no.welraria.hrs.sar.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import no.welraria.hrs.sar.tools.Const;

import org.junit.Test;

/**
 * Operation ids (location, year, running number from the id file; exercise and remote
 * locations moved to their own numbers) and object ids.
 */
public class IDGeneratorTest {

    @Test
    public void operationAndObjectIds() throws Exception {
        String lYear = "" + Calendar.getInstance().get(Calendar.YEAR);
        String lFirst = IDGenerator.createOperationID(1, false);
        String lNext = IDGenerator.createOperationID(1, false);
        assertTrue(lFirst.matches("001" + lYear + "\\d{10}"));
        // The first seven characters are the prefix and the year, so the rest is the running
        // number, which rises by one between the two calls.
        assertEquals(Long.parseLong(lFirst.substring(7)) + 1, Long.parseLong(lNext.substring(7)));
        assertTrue(IDGenerator.createOperationID(1, true).startsWith("005" + lYear));
        assertTrue(IDGenerator.createOperationID(3, false).startsWith("004" + lYear));

        String lObject = IDGenerator.createObjectID();
        assertTrue(lObject.matches("0010000\\d{10}"));
        assertEquals(Long.parseLong(lObject) + 1, Long.parseLong(IDGenerator.createObjectID()));
        assertTrue(IDGenerator.createReservedObjectID().matches("\\d{17}"));
    }

    /** An id file that cannot be read stops ids rather than handing out old ones again. */
    @Test(expected = IDNotCreatedException.class)
    public void unreadableIdFileStopsIds() throws Exception {
        IDGenerator.createObjectID();
        // One id is taken before the file's bytes are saved, and finally writes them back, so
        // later ids continue from the real numbers.
        Path lFile = new File(Const.ADM_ID_FILE).toPath();
        byte[] lOld = Files.readAllBytes(lFile);
        Files.write(lFile, "id.objectS=\\uZZZZ\n".getBytes());
        try {
            IDGenerator.createObjectID();
        } finally {
            Files.write(lFile, lOld);
        }
    }

    /** Three processes taking 100 ids each at once get 300 distinct ids. */
    @Test
    public void processesTakingIdsAtOnceGetDistinctIds() throws Exception {
        List<Process> lProcs = new ArrayList<Process>();
        for (int i = 0; i < 3; i++) {
            // Each child runs main here with 100, on the same classpath, with stderr merged into
            // stdout.
            lProcs.add(new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                    System.getProperty("java.class.path"), IDGeneratorTest.class.getName(), "100")
                    .redirectErrorStream(true).start());
        }
        Set<String> lIds = new HashSet<String>();
        for (Process lProc : lProcs) {
            for (String lLine : new String(lProc.getInputStream().readAllBytes()).split("\n")) {
                // Only lines of exactly 17 digits count, so other output is ignored; 300 distinct
                // ids means no two processes got the same number.
                if (lLine.matches("\\d{17}")) {
                    lIds.add(lLine);
                }
            }
        }
        assertEquals(300, lIds.size());
    }

    /** Prints args[0] new object ids, one a line. */
    public static void main(String[] args) throws Exception {
        for (int i = 0; i < Integer.parseInt(args[0]); i++) {
            System.out.println(IDGenerator.createObjectID());
        }
    }
}

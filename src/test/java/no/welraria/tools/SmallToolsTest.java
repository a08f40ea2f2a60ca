/*
 * Runs PropsBroadcast, Version, UTCOffsetGen and FileMonitor on files in a temporary folder and
 * checks what they write or report. The FileMonitor test waits on a synchronized event list filled
 * by the listener.
 */
package no.welraria.tools;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The small tools run as their users run them: PropsBroadcast, Version, UTCOffsetGen, FileMonitor. */
public class SmallToolsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void propsBroadcastWritesEachHostsFile() throws Exception {
        File lA = tmp.newFolder("a"), lB = tmp.newFolder("b");
        File lIn = tmp.newFile("x.properties");
        // The distribution list maps hosts h1 and h2 to output folders; lines starting '#host:'
        // hold that host's own values.
        Files.write(lIn.toPath(), ("property.distributionlist=h1:" + lA + ";h2:" + lB
                + "\n#h1:db=one\n#h2:db=two\n").getBytes());
        new PropsBroadcast(lIn.getPath());
        String lOut = FileUtils.getStringFromFile(new File(lA, "x.properties"));
        // In h1's copy its own line is uncommented to db=one while h2's line stays a comment; h2's
        // copy is the mirror image.
        assertTrue(lOut.contains("\ndb=one\n#h2:db=two"));
        assertTrue(FileUtils.getStringFromFile(new File(lB, "x.properties")).contains("#h1:db=one\ndb=two"));
    }

    @Test
    public void versionConvertsPlaceNames() throws Exception {
        File lIn = tmp.newFile("steder.txt");
        // 6023N and 00519W become 60.23 and -005.19, W giving the minus sign, and AY|1|L is
        // appended; the result goes to geoNet_steder.txt beside the input.
        Files.write(lIn.toPath(), "head\n1|a|b|c|d|e|f|6023N|00519W\n".getBytes());
        Version.main(new String[] {lIn.getPath()});
        assertEquals("head\n1|a|b|c|d|e|f|60.23|-005.19|AY|1|L\n",
                FileUtils.getStringFromFile(new File(tmp.getRoot(), "geoNet_steder.txt")));
        assertTrue(Version.getVersionString().contains("[" + Version.getFeatureSet() + "/"));
    }

    @Test
    public void utcOffset() {
        Calendar lCal = Calendar.getInstance(TimeZone.getTimeZone("Europe/Oslo"));
        lCal.set(2024, Calendar.JULY, 1);
        // Oslo time in summer gives UTC+2, so daylight saving is included in the offset.
        assertEquals("(UTC+2)", UTCOffsetGen.computeOffset(lCal));
        assertEquals("(UTC-3)", UTCOffsetGen.computeOffset(Calendar.getInstance(TimeZone.getTimeZone("GMT-03:00"))));
    }

    @Test
    public void fileMonitorReportsChanges() throws Exception {
        // Guarded by synchronized blocks in both the listener and waitFor, since events may arrive
        // on another thread.
        final List lEvents = new ArrayList();
        FileMonitorListener lListener = new FileMonitorListener() {
            public void fileAdded(File f) { add("added " + f.getName()); }
            public void fileChanged(File f) { add("changed " + f.getName()); }
            public void fileDeleted(File f) { add("deleted " + f.getName()); }
            private void add(String s) { synchronized (lEvents) { lEvents.add(s); } }
        };
        FileMonitor lMonitor = new FileMonitor();
        lMonitor.setMonitor(tmp.getRoot());
        lMonitor.addListener(lListener);
        lMonitor.start(50);
        File lFile = tmp.newFile("a.xml");
        waitFor(lEvents, "added a.xml");
        // Moving the modification time ten seconds forward makes the change visible whatever the
        // time resolution of the file system.
        lFile.setLastModified(lFile.lastModified() + 10000);
        waitFor(lEvents, "changed a.xml");
        lFile.delete();
        waitFor(lEvents, "deleted a.xml");
        lMonitor.stop();
    }

    /**
     * Checks up to 100 times, 50 ms apart (about five seconds), then fails with the events seen so
     * far.
     */
    private static void waitFor(List aEvents, String anEvent) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            synchronized (aEvents) {
                if (aEvents.contains(anEvent)) return;
            }
            Thread.sleep(50);
        }
        fail("no event " + anEvent + " in " + aEvents);
    }
}

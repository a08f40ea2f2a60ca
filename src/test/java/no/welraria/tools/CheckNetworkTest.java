package no.welraria.tools;

import static org.junit.Assert.*;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** CheckNetwork run with stubs/bin (the Windows ping stand-in) first on PATH, logging to a file in its working folder. */
public class CheckNetworkTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void logsOnlyTheHostThatIsDown() throws Exception {
        File lLog = new File(tmp.getRoot(), "net.log");
        // Uses the same java binary and class path as the test JVM, with AWT headless. The
        // arguments are the log name, 60 and the two hosts.
        ProcessBuilder lPb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
                "no.welraria.tools.CheckNetwork", "net.log", "60", "127.0.0.1", "198.51.100.1");
        // The relative log name resolves against this working folder, which is where the test
        // reads net.log.
        lPb.directory(tmp.getRoot());
        // The ':' separator assumes a Unix-style PATH list.
        lPb.environment().put("PATH", new File("stubs/bin").getAbsolutePath() + ":" + System.getenv("PATH"));
        Process lProc = lPb.redirectErrorStream(true).redirectOutput(new File(tmp.getRoot(), "out.txt")).start();
        String lText = "";
        try {
            // 60 polls 500 ms apart give at most about 30 seconds.
            for (int i = 0; i < 60 && !lText.contains("198.51.100.1 (198.51.100.1) is not alive"); i++) {
                Thread.sleep(500);
                lText = lLog.exists() ? FileUtils.getStringFromFile(lLog) : "";
            }
        }
        finally {
            // In finally, so the child process is stopped even when polling throws.
            lProc.destroy();
            lProc.waitFor(5, TimeUnit.SECONDS);
        }
        assertTrue(lText, lText.contains("Host 198.51.100.1 (198.51.100.1) is not alive."));
        assertFalse(lText, lText.contains("127.0.0.1) is not alive"));
    }
}

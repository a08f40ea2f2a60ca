/*
 * Writes a temporary properties file, points property.file at it and sets a clashing system
 * property. Then reloads Props to check macro expansion in square brackets, precedence of sources,
 * blank values and reference loops. tearDown clears both system properties and reloads, so later
 * tests see the default settings again.
 */
package no.welraria.tools;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

/** Props: macros, precedence of the sources, blank values. */
public class PropsTest {

    @After
    public void tearDown() {
        System.clearProperty("property.file");
        System.clearProperty("t.c");
        Props.reload();
    }

    @Test
    public void macrosAndPrecedence() throws Exception {
        File lFile = File.createTempFile("props", ".properties");
        lFile.deleteOnExit();
        // t.a uses [t.b] twice so both occurrences must expand; t.loop1 and t.loop2 refer to each
        // other.
        Files.write(lFile.toPath(), ("t.a=[t.b]/x/[t.b]\nt.b=file\nt.c=fromfile\nt.blank=  \n"
                + "t.loop1=[t.loop2]\nt.loop2=[t.loop1]\nt.undef=a[t.none]b\n").getBytes());
        System.setProperty("property.file", lFile.getPath());
        System.setProperty("t.c", "sys");
        Props.reload();
        assertEquals("file/x/file", Props.getProperty("t.a"));
        assertEquals("sys", Props.getProperty("t.c"));            // system property beats the file
        assertEquals("HRS", Props.getProperty("sara.featureset")); // app.properties in the working dir
        assertNull(Props.getProperty("t.blank"));
        assertEquals("ab", Props.getProperty("t.undef"));
        assertEquals("[t.loop2]", Props.getProperty("t.loop1"));  // a loop ends, partly unexpanded
        // The default value is expanded as well: [t.b].conf becomes file.conf.
        assertEquals("file.conf", Props.getProperty("t.missing", "[t.b].conf"));
    }
}

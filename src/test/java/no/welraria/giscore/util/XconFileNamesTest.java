/*
 * Runs XconFileNames on a folder holding one name of the form a-b and two that are not, and checks
 * that only the a-b tile is renamed to an l100_e.._n.. name.
 */
package no.welraria.giscore.util;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Raster tiles renamed from grid indexes to l100_e.._n.. names. */
public class XconFileNamesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void renamesGridTiles() throws Exception {
        tmp.newFile("3-5.tif");
        tmp.newFile("bad.tif");
        tmp.newFile("1-2-3.tif");
        // The arguments are the folder and the extension of the files to rename.
        XconFileNames.main(new String[] {tmp.getRoot().getPath(), ".tif"});
        assertTrue(new File(tmp.getRoot(), "l100_e-300000_n649200000.tif").exists());
        assertFalse(new File(tmp.getRoot(), "3-5.tif").exists());
        // Names that a dash does not split into exactly two parts stay as they are.
        assertTrue(new File(tmp.getRoot(), "bad.tif").exists());
        assertTrue(new File(tmp.getRoot(), "1-2-3.tif").exists());
    }
}

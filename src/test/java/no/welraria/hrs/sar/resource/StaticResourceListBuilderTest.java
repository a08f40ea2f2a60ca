/*
 * Copies two of the shipped predefined static resource searches into a temporary web folder and
 * runs StaticResourceListBuilder.main against the test directory. It then reads the result file
 * written for each search under search/result. The hits are cut to their first RDN and sorted, so
 * the check does not depend on the directory's order.
 */
package no.welraria.hrs.sar.resource;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import no.welraria.ldap.TestDirectory;
import no.welraria.search.OneSearchResult;
import no.welraria.search.SearchResults;
import no.welraria.tools.FileUtils;
import no.welraria.tools.Props;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The shipped static resource searches run against the seeded directory. */
public class StaticResourceListBuilderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Rule
    public TestDirectory dir = new TestDirectory("sara.resource.port");

    @Before
    public void serveTemplates() throws Exception {
        // Rules run before @Before, so the temporary folder exists here.
        File lTemplates = new File(tmp.getRoot(), "search/predefined/staticResources");
        lTemplates.mkdirs();
        for (String lName : new String[] {"Helikoptre.xml", "Redningsskoyter.xml"})
            Files.copy(new File("server/www/search/predefined/staticResources", lName).toPath(),
                    new File(lTemplates, lName).toPath());
        System.setProperty("sara.www.dir", tmp.getRoot().getPath());
        Props.reload();
    }

    @After
    public void clearSettings() {
        System.clearProperty("sara.www.dir");
        Props.reload();
    }

    private List<String> names(String aList) throws Exception {
        SearchResults lRes = new SearchResults(FileUtils.getXmlDocFromFile(
                new File(tmp.getRoot(), "search/result/" + aList).getPath()).getDocumentElement());
        assertEquals("", lRes.getErrorMessage());
        List<String> lNames = new ArrayList<String>();
        for (Object o : lRes.getResults()) {
            OneSearchResult lHit = (OneSearchResult) o;
            assertNotNull(lHit.getAttribute("sarCallsign"));
            // The first RDN is the dn up to its first comma, so each hit's dn must contain one.
            lNames.add(lHit.getDn().substring(0, lHit.getDn().indexOf(',')));
        }
        Collections.sort(lNames);
        return lNames;
    }

    @Test
    public void staticListsFromTheSearchTemplates() throws Exception {
        // main takes no arguments; names() reads back the lists it writes, under the templates'
        // file names.
        StaticResourceListBuilder.main(new String[0]);
        assertEquals("[ou=Rescue 330 Bodø, ou=Rescue 330 Sola]", names("Helikoptre.xml").toString());
        assertEquals("[ou=RS Skomvær III, ou=RS Vest]", names("Redningsskoyter.xml").toString());
    }
}

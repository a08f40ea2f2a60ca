/*
 * Runs against one test directory for the whole class. It checks the resource search answer, the
 * resource templates and saving an edited entry through LDAP, and the parsing of a mobile
 * resource's written position. It also checks the position update and that a failed browser start
 * reaches the caller as HeadlessException. Latitude and longitude are stored as degrees times ten
 * million, as the position update shows.
 */
package no.welraria.hrs.sar.resource.ldap;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeFalse;

import java.awt.HeadlessException;
import java.io.File;
import java.util.Arrays;
import java.util.Map;

import javax.naming.directory.Attributes;

import com.unboundid.ldap.sdk.Entry;

import no.welraria.hrs.sar.resource.ResourceHelper;
import no.welraria.ldap.LDAP;
import no.welraria.ldap.TestDirectory;
import no.welraria.search.OneSearchResult;
import no.welraria.search.SearchResults;
import no.welraria.tools.Props;
import no.welraria.tools.XmlTool;

import org.junit.ClassRule;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Resource search, the shipped resource templates, mobile resources, position update. */
public class ResourceToolTest {

    private static final String SKOMVAER = "ou=RS Skomvær III,ou=Region Sør,o=Redningsselskapet,cn=hrsResources";

    /**
     * A class rule, so the directory is set up once and shared by every test in the class.
     */
    @ClassRule
    public static TestDirectory dir = new TestDirectory("sara.resource.port");

    private static Element search(String aTerms) throws Exception {
        Document lReq = XmlTool.getXmlDocFromString("<search andoperator=\"no\">" + aTerms
                + "<result_attribute value=\"cn\"/></search>");
        // "op1" comes back as the answer's id attribute.
        return ResourceTool.searchResources(lReq, "op1").getDocumentElement();
    }

    @Test
    public void searchResources() throws Exception {
        // With andoperator "no" the terms are alternatives: locality Sola, or a latitude of at
        // least 670000000, which is 67.0 degrees in the scale the position update below shows.
        Element lRes = search("<attribute attName=\"l\" operator=\"er\" value=\"Sola\"/>"
                + "<attribute attName=\"latitude\" operator=\"er større enn eller lik\" value=\"670000000\"/>");
        assertEquals("op1", lRes.getAttribute("id"));
        assertEquals("", lRes.getAttribute("error"));
        SearchResults lHits = new SearchResults(lRes);
        assertEquals(3, lHits.getResults().size());
        // Hits carry sarPosition although only cn was asked for, but not latitude, which was used
        // in the condition.
        for (Object o : lHits.getResults()) {
            OneSearchResult lHit = (OneSearchResult) o;
            assertTrue(lHit.getDn(), lHit.getDn().endsWith(",cn=hrsResources"));
            assertNotNull(lHit.getAttribute("cn"));
            assertNotNull(lHit.getAttribute("sarPosition"));
            assertNull(lHit.getAttribute("latitude"));
        }
        // an attribute no entry has finds nothing, harmlessly; an unknown relation word is an error
        lRes = search("<attribute attName=\"skipstype\" operator=\"inneholder\" value=\"fiske\"/>");
        assertEquals("", lRes.getAttribute("error"));
        assertEquals(0, new SearchResults(lRes).getResults().size());
        lRes = search("<attribute attName=\"cn\" operator=\"ligner\" value=\"Sola\"/>");
        assertTrue(lRes.getAttribute("error").contains("ligner"));
    }

    @Test
    public void templateOfAnEntryAndItsValuesSaved() throws Exception {
        LDAPResources lRes = LDAPResources.getInstance();
        assertEquals("organization", lRes.getRootObjectclass());
        assertTrue(lRes.childAllowed("SARorganizationalUnit", "SARmobileResource"));
        assertEquals(Arrays.asList("Enhet", "Ressurs", "Mobil ressurs"),
                Arrays.asList(lRes.getValidChildrenDescriptions("SARorganizationalUnit")));

        // Connects with the edit credentials from the settings.
        LDAP lDir = new LDAP(3, "localhost", dir.server().getListenPort(), Props.getProperty("sara.resource.edit.auth"),
                Props.getProperty("sara.resource.edit.password"));
        assertTrue(lDir.connect());
        Attributes lAtts = lDir.readAttributes(SKOMVAER);
        // The template is chosen from the entry's own attributes.
        TemplateData lEntry = new TemplateData(lRes.getTemplate(lAtts), SKOMVAER, lAtts);
        assertEquals("Mobil ressurs", lEntry.getDescription());
        assertEquals("ressurs-1001", lEntry.getResourceID());
        assertEquals("ou=RS Skomvær III", lEntry.getRdn());

        // values are split at ';' (empty pieces dropped); an emptied value removes the attribute
        for (Object o : lEntry.getAttributes()) {
            TemplateItem lItem = (TemplateItem) o;
            if (lItem.getAttribute().equals("mail")) lItem.setValue("a@redning.example;;b@redning.example");
            if (lItem.getAttribute().equals("mobile")) lItem.setValue("");
        }
        // With true, an emptied value stays in the map as null, and the update then removes the
        // attribute; with false it is left out of the map.
        Map lMap = TemplateItem.createAttributeMap(lEntry.getAttributes(), null, null, true);
        assertNull(lMap.get("mobile"));
        assertFalse(TemplateItem.createAttributeMap(lEntry.getAttributes(), null, null, false).containsKey("mobile"));
        lDir.update(SKOMVAER, lMap);
        lDir.disconnect();
        Entry lSaved = dir.server().getEntry(SKOMVAER);
        assertEquals(Arrays.asList("a@redning.example", "b@redning.example"), Arrays.asList(lSaved.getAttributeValues("mail")));
        assertFalse(lSaved.hasAttribute("mobile"));
        // An attribute that was not edited keeps its value.
        assertEquals("LM4142", lSaved.getAttributeValue("sarCallsign"));
    }

    @Test
    public void mobileResourceAndPositionUpdate() throws Exception {
        LDAPMobileResource lMob = new LDAPMobileResource();
        lMob.setUniqueidentifier("ressurs-1002");
        lMob.setSarposition("59°18.500'N 005°16.000'E");
        // 59°18.500' is 59 + 18.5/60 = 59.3083333 degrees, times ten million and cut to 593083333;
        // 005°16.000' gives 5.2666666, hence 52666666.
        assertEquals(Integer.valueOf(593083333), lMob.getLatitude());
        assertEquals(Integer.valueOf(52666666), lMob.getLongitude());
        assertEquals("ressurs-1002", lMob.createResource().getOrigId());
        // Text that is not a position clears both the position and the coordinates.
        lMob.setSarposition("ved kaia");
        assertNull(lMob.getSarposition());
        assertNull(lMob.getLatitude());

        String lDn = "ou=Rescue 330 Bodø,ou=Bodø,ou=330 skvadron,o=Luftforsvaret,cn=hrsResources";
        // 67.5 and -14.25 are stored as 675000000 and -142500000 and written in degrees and
        // minutes with two decimals: 0.5 degree is 30.00', 0.25 is 15.00', and the negative
        // longitude becomes W.
        ResourceTool.updatePosition(lDn, 67.5, -14.25);
        Entry lEntry = dir.server().getEntry(lDn);
        assertEquals("675000000", lEntry.getAttributeValue("latitude"));
        assertEquals("-142500000", lEntry.getAttributeValue("longitude"));
        assertEquals("67°30.00'N 014°15.00'W", lEntry.getAttributeValue("sarPosition"));
    }

    /** With no browser to start (headless, no xdg-open), the failure reaches the user's dialog. */
    @Test(expected = HeadlessException.class)
    public void editFailureIsShown() {
        // An xdg-open in any PATH folder skips the test through the assumption, so the exception
        // is expected only where none is found.
        for (String lDir : System.getenv("PATH").split(":")) assumeFalse(new File(lDir, "xdg-open").exists());
        ResourceHelper.edit("cn=ressurs-1001");
    }
}

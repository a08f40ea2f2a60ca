package no.welraria.hrs.sar.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import no.welraria.hrs.sar.tools.DefaultElementDispatcher;
import no.welraria.hrs.sar.tools.SARparse;
import no.welraria.tools.Props;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfReader;

/**
 * Without a server: ReportMaker on the shipped templates (server/www/rapportmaler, copied to a
 * temporary web folder), OperationReportMaker, and PdfPopulate on the shipped form, for an
 * operation built from src/test/resources/sara/operasjon.xml.
 */
public class ReportsTest {

    private static final File TEMPLATES = new File("server/www/rapportmaler");
    private File www;

    @Before
    public void setUp() throws Exception {
        www = Files.createTempDirectory("www").toFile();
        File lDir = new File(www, "rapportmaler");
        lDir.mkdirs();
        // The copy mirrors the rapportmaler folder under the temporary web folder, and the setting
        // is picked up by Props.reload.
        for (File f : TEMPLATES.listFiles()) Files.copy(f.toPath(), new File(lDir, f.getName()).toPath());
        System.setProperty("sara.www.dir", www.getPath());
        Props.reload();
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("sara.www.dir");
        Props.reload();
        // Reverse order deletes files before the folders that hold them.
        Files.walk(www.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
    }

    /** The operation of the document, with its checklist and message, under a small controller. */
    static Operation operation() throws Exception {
        // A one-element array, since the dispatcher's methods cannot assign a local variable.
        final Operation[] lOp = new Operation[1];
        // getCurrentOperatorLog gives an empty list, getBusName gives "repbus", and every other
        // method gives null, so a controller method with a primitive return type would make the
        // proxy throw.
        final ControllerInterface lCtl = (ControllerInterface) Proxy.newProxyInstance(ReportsTest.class.getClassLoader(),
                new Class[] {ControllerInterface.class}, (p, m, a) ->
                        m.getName().equals("getCurrentOperatorLog") ? new ArrayList() : m.getName().equals("getBusName") ? "repbus" : null);
        new SARparse(new DefaultElementDispatcher() {
            public void addOperation(Operation o) { lOp[0] = o; o.setController(lCtl); }
            // Checklist and message read lOp[0], so the document must yield the operation before
            // them.
            public void addChecklist(List l, String url, String id) { lOp[0].getChecklist().setURL(url); lOp[0].getChecklist().addChecklist(l); }
            public void addMessage(Message m, String id) { m.setController(lCtl); lOp[0].addMessage(m); }
        }, true, "repbus").myParse(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(ReportsTest.class.getResourceAsStream("/sara/operasjon.xml")));
        return lOp[0];
    }

    @Test
    public void reportMakerListsAndFillsTemplates() throws Exception {
        ReportMaker rm = new ReportMaker();
        String[] lNames = rm.getReportNames().clone();
        Arrays.sort(lNames);
        assertEquals("[Hendelsesrapport, Skjema]", Arrays.toString(lNames));
        assertEquals(-1, rm.getReportIndex("reports.txt"));

        String r = rm.createReport("Hendelsesrapport.htm", operation(), false);
        assertTrue(r, r.contains("<h1>Hendelsesrapport , hendelse 2026-S-42</h1>"));  // no number here
        assertTrue(r.contains("ved HRS Sola"));
        assertTrue(r.contains("Hendelsestype: Savnet person"));
        assertTrue(r.contains("<tr><td>Innmelder</td><td>&nbsp;</td><td>Ola Nordmann</td></tr>"));
        assertTrue(r.contains("Mannskap er på vei"));
        assertFalse(r.contains("@"));
    }

    @Test
    public void operationReportParts() throws Exception {
        Operation op = operation();
        String d = new OperationReportMaker().createHTMLreport(true, op);
        assertTrue(d.contains("<td>Varsle politi</td>"));           // the checklist, detailed only
        assertTrue(d.contains("<TH >Tiltak</TH>") && d.contains("Sendt RS"));
        assertFalse(new OperationReportMaker().createHTMLreport(false, op).contains("Varsle politi"));
        op.addResource(new Resource("repbus", op.getItemName() + ".r1", "r1", 0));
        op.addResource(new Resource("repbus", op.getItemName() + ".r2", "r2", 0));
        d = new OperationReportMaker().createHTMLreport(true, op);   // each resource's block closed
        // split with limit -1 gives one piece more than there are occurrences, so three pieces
        // means the closing sequence appears exactly twice, once per added resource.
        assertEquals(3, d.split("</TABLE></p>\n</BLOCKQUOTE>", -1).length);
        String s = new OperationReportMaker(true).createHTMLreport(false, op, true);
        assertTrue(s.contains("Varsle politi"));                    // status report: checklist, no messages
        assertFalse(s.contains("Mannskap") || s.contains("Tiltak"));
    }

    @Test
    public void pdfFormFilledFromFactMap() throws Exception {
        Properties lMapping = new Properties();
        lMapping.load(new FileInputStream(new File(TEMPLATES, "Skjema.properties")));
        Map lFields = new HashMap();
        // Every field the mapping names gets "verdi " plus its name, so each can be checked after
        // the file is read back.
        for (Object lField : lMapping.values()) lFields.put(lField, "verdi " + lField);
        lFields.put("ukjent", "x");                                    // not in the form: skipped
        String lOut = PdfPopulate.populate(new File(TEMPLATES, "Skjema.pdf").toURI().toURL(), lFields, www);
        assertTrue(lOut.endsWith("Skjema.pdf"));
        AcroFields lForm = new PdfReader(lOut).getAcroFields();
        for (Object lField : lMapping.values()) assertEquals("verdi " + lField, lForm.getField((String) lField));
        assertNull(lForm.getField("ukjent"));
        // A template URL that does not exist gives null instead of an output file.
        assertNull(PdfPopulate.populate(new File(www, "mangler.pdf").toURI().toURL(), lFields, www));
    }
}

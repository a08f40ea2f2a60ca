package no.welraria.ldap;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;

import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The LDAPlist maintenance calls on the seeded directory, bound as the edit DN. */
public class LDAPlistTest {

    private static final String RS_VEST = "ou=RS Vest,ou=Region Sør,o=Redningsselskapet,cn=hrsResources";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Rule
    public TestDirectory dir = new TestDirectory("sara.resource.edit.port");

    @Test
    public void updatePositionUpdateCnAndList() throws Exception {
        // The seeded entry starts without a latitude, so the value checked below comes from
        // updatePosition.
        assertNull(dir.server().getEntry(RS_VEST).getAttributeValue("latitude"));
        new LDAPlist().updatePosition();
        Entry lVest = dir.server().getEntry(RS_VEST);
        // 59°18.500'N 005°16.000'E in 1e-7 degrees, cut toward zero
        assertEquals("593083333", lVest.getAttributeValue("latitude"));
        // 5°16' = 5.2666667°, times 1e7 = 52666666.7, which is kept as 52666666 and not rounded
        // up.
        assertEquals("52666666", lVest.getAttributeValue("longitude"));
        // a position that cannot be read is left as it is
        Entry lSola = dir.server().getEntry("ou=Hjelpekorps Sola,o=Røde Kors,cn=hrsResources");
        assertEquals("58N 5E ved flyplassen", lSola.getAttributeValue("sarPosition"));
        assertNull(lSola.getAttributeValue("latitude"));

        new LDAPlist().updateCn();
        // cn is taken from the entry's own ou value.
        assertEquals("RS Vest", dir.server().getEntry(RS_VEST).getAttributeValue("cn"));
        assertEquals("Region Sør", dir.server().getEntry("ou=Region Sør,o=Redningsselskapet,cn=hrsResources").getAttributeValue("cn"));
        // An entry named by o= is given no cn.
        assertNull(dir.server().getEntry("o=Luftforsvaret,cn=hrsResources").getAttributeValue("cn"));

        // a longitude with one digit before the degree sign is readable too
        dir.server().modify(RS_VEST, new Modification(ModificationType.REPLACE, "sarPosition", "59°18.500'N 5°16.000'E"));
        File lFile = tmp.newFile("list.txt");
        new LDAPlist().list(lFile.getPath());
        // written in the platform's charset
        Charset lCs = Charset.defaultCharset();
        // Only the entry whose position cannot be read is listed, as organisation->unit§ position.
        // RS Vest is now readable, so it is left out.
        String lLine = "Røde Kors->Hjelpekorps Sola§ 58N 5E ved flyplassen\n";
        // Both sides go through the platform charset, so the comparison holds even where that
        // charset cannot write ø.
        assertEquals(new String(lLine.getBytes(lCs), lCs), new String(Files.readAllBytes(lFile.toPath()), lCs));
    }
}

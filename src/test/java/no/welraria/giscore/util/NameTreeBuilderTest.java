package no.welraria.giscore.util;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import no.welraria.geo.projection.GeoBox;
import no.welraria.giscore.AdvancedPresentation;
import no.welraria.giscore.CommonModel;
import no.welraria.giscore.GisNodeModel;
import no.welraria.tools.Props;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * J45: place names in a region, of the categories shown at a scale, from an LDAP directory that
 * keeps positions as degrees times 1e7.
 */
public class NameTreeBuilderTest {

    private InMemoryDirectoryServer server;

    @Before
    public void startDirectory() throws Exception {
        InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("cn=test");
        cfg.setSchema(null);
        cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
        server = new InMemoryDirectoryServer(cfg);
        server.startListening();
        server.add("dn: cn=test", "objectClass: top", "cn: test");
        String[][] names = {{"Oslo S", "599110000", "107520000", "1"}, {"Majorstuen", "599290000", "107140000", "2"},
            {"Bergen", "603900000", "053200000", "1"}, {"Lille", "599200000", "107500000", "3"}};
        for (int i = 0; i < names.length; i++)
            server.add("dn: locationId=" + i + ",cn=test", "objectClass: geographicLocality", "locationId: " + i,
                    "locationName: " + names[i][0], "latitude: " + names[i][1], "longitude: " + names[i][2],
                    "presentationlevel: " + names[i][3]);
        System.setProperty("sara.name.server", "localhost");
        System.setProperty("sara.name.port", Integer.toString(server.getListenPort()));
        System.setProperty("sara.name.base.dn", "cn=test");
        Props.reload();
    }

    @After
    public void stopDirectory() {
        server.shutDown(true);
        System.clearProperty("sara.name.server");
        System.clearProperty("sara.name.port");
        System.clearProperty("sara.name.base.dn");
        Props.reload();
    }

    private static List<String> names(GisNodeModel aRoot) {
        List<String> l = new ArrayList<String>();
        for (Iterator<CommonModel> it = aRoot.listObjects(); it.hasNext();)
            l.add(it.next().getObjectName());
        Collections.sort(l);
        return l;
    }

    @Test
    public void namesOfTheCategoriesForTheScaleInTheRegion() {
        NameTreeBuilder builder = new NameTreeBuilder(new AdvancedPresentation("centerpos.xml")) {
            protected String[] getCategories(double anInvScale) {
                return anInvScale < 100000 ? new String[] {"|", "1", "2"} : new String[] {"|", "1"};
            }
        };
        GeoBox oslo = new GeoBox(10.5, 59.8, 0.5, 0.3);
        assertEquals("[Majorstuen, Oslo S]", names(builder.getRootNode(oslo, 50000)).toString());
        assertEquals("[Oslo S]", names(builder.getRootNode(oslo, 500000)).toString());
        assertEquals(0, builder.getRootNode(new GeoBox(0, 0, 1, 1), 50000).noLeafs());
    }
}

package no.welraria.ldap;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import no.welraria.tools.Props;

import org.junit.rules.ExternalResource;

import standin.LdapDirectory;

/**
 * Test support: the directory stand-in with its seed entries on a free port, with the given port
 * setting pointing at it while the test (or, as a class rule, the class) runs.
 */
public class TestDirectory extends ExternalResource {

    private final String portSetting;
    private InMemoryDirectoryServer server;

    public TestDirectory(String aPortSetting) {
        portSetting = aPortSetting;
    }

    public InMemoryDirectoryServer server() {
        return server;
    }

    protected void before() throws Exception {
        // Port 0 lets the server pick a free port, so tests never fight over a fixed one.
        server = LdapDirectory.start(0);
        System.setProperty(portSetting, Integer.toString(server.getListenPort()));
        // Reloaded after the property is set, so Props reads the new port.
        Props.reload();
    }

    protected void after() {
        // true closes the open client connections too.
        server.shutDown(true);
        System.clearProperty(portSetting);
        Props.reload();
    }
}

// Stand-in for the LDAP directory that holds SARA's resources (sara.resource.*) and place names
// (sara.name.*). Not served here: an UnboundID in-memory directory takes its place, with the small
// schema stubs/ldap/sara-schema.ldif and the seed entries stubs/ldap/seed.ldif.
package standin;

import java.net.InetAddress;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.OperationType;
import com.unboundid.ldap.sdk.schema.Schema;

import no.welraria.tools.Props;

/**
 * Starts the directory on localhost:&lt;port&gt; (default 10389) with the base DNs
 * sara.resource.base.dn and sara.name.base.dn, and runs until the process is stopped. Anyone may
 * read; adding, changing and removing entries needs a bind as sara.resource.edit.auth with
 * sara.resource.edit.password. Nothing is written to disk.
 * <p>
 * Usage: java standin.LdapDirectory [port]
 */
public class LdapDirectory {

    public static final String SCHEMA_FILE = "stubs/ldap/sara-schema.ldif";
    public static final String SEED_FILE = "stubs/ldap/seed.ldif";

    /**
     * Starts a directory holding the seed entries; port 0 takes a free port (see getListenPort()).
     */
    public static InMemoryDirectoryServer start(int aPort) throws Exception {
        InMemoryDirectoryServerConfig lConfig = new InMemoryDirectoryServerConfig(
                Props.getProperty("sara.resource.base.dn"), Props.getProperty("sara.name.base.dn"));
        lConfig.setSchema(Schema.mergeSchemas(Schema.getDefaultStandardSchema(), Schema.getSchema(SCHEMA_FILE)));
        lConfig.addAdditionalBindCredentials(Props.getProperty("sara.resource.edit.auth"),
                Props.getProperty("sara.resource.edit.password"));
        lConfig.setAuthenticationRequiredOperationTypes(OperationType.ADD, OperationType.DELETE,
                OperationType.MODIFY, OperationType.MODIFY_DN);
        lConfig.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
                InetAddress.getLoopbackAddress(), aPort, null));
        InMemoryDirectoryServer lServer = new InMemoryDirectoryServer(lConfig);
        lServer.importFromLDIF(true, SEED_FILE);
        lServer.startListening();
        return lServer;
    }

    public static void main(String[] args) throws Exception {
        int lPort = args.length > 0 ? Integer.parseInt(args[0]) : 10389;
        final InMemoryDirectoryServer lServer = start(lPort);
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                lServer.shutDown(true);
            }
        });
        System.out.println("LDAP directory on ldap://localhost:" + lServer.getListenPort() + " ("
                + lServer.countEntries() + " entries)");
        Thread.currentThread().join();
    }
}

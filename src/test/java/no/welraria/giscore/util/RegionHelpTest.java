package no.welraria.giscore.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * RegionHelp answers police district, county and municipality from the shipped .area files in
 * server/www/grenser, fetched over HTTP as from sara.www.server.
 */
public class RegionHelpTest {

    @Test
    public void answersFromTheServedAreaFiles() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/www/", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                // A request for /www/grenser/x.area maps to server/www/grenser/x.area under the
                // working directory.
                File f = new File("server" + ex.getRequestURI().getPath());
                byte[] body = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
                // A length of -1 tells HttpServer there is no body, whereas 0 would mean a chunked
                // one.
                ex.sendResponseHeaders(f.isFile() ? 200 : 404, body.length > 0 ? body.length : -1);
                OutputStream os = ex.getResponseBody();
                os.write(body);
                os.close();
            }
        });
        server.start();
        // Kept so that the finally block can put the property back.
        String old = System.getProperty("sara.www.server");
        System.setProperty("sara.www.server", "localhost:" + server.getAddress().getPort());
        // RegionHelp reads its settings and files once, when its class is set up: a class loader of
        // its own gives this test its own RegionHelp and Props
        URL classes = RegionHelp.class.getProtectionDomain().getCodeSource().getLocation();
        // The platform loader, as parent, does not find application classes, so they are loaded
        // again from RegionHelp's own location.
        URLClassLoader loader = new URLClassLoader(new URL[] {classes}, ClassLoader.getPlatformClassLoader());
        try {
            Class<?> c = loader.loadClass(RegionHelp.class.getName());
            // Reflection is needed because this Class is not the RegionHelp imported above, so no
            // cast to it would work.
            Object rh = c.getMethod("getInstance").invoke(null);
            Method pol = c.getMethod("getPoliceDistrict", double.class, double.class);
            Method fy = c.getMethod("getCounty", double.class, double.class);
            Method ko = c.getMethod("getMunicipal", double.class, double.class);
            // Up to 100 tries 50 ms apart, about 5 s in all, until the area files have been
            // fetched.
            for (int i = 0; i < 100 && ko.invoke(rh, 5.63, 58.88) == null; i++)
                Thread.sleep(50);
            assertEquals("Sola", ko.invoke(rh, 5.63, 58.88));                 // Sola airport
            assertEquals("Rogaland", fy.invoke(rh, 5.63, 58.88));
            assertEquals("Sør-Vest politidistrikt", pol.invoke(rh, 5.63, 58.88));
            assertEquals("Bodø", ko.invoke(rh, 14.40, 67.28));
            assertEquals("Nordland politidistrikt", pol.invoke(rh, 14.40, 67.28));
            assertNull(ko.invoke(rh, 6.5, 59.0));                            // in Rogaland, in no sample municipality
            assertNull(fy.invoke(rh, 2.0, 57.0));                            // North Sea
        } finally {
            loader.close();
            if (old == null)
                System.clearProperty("sara.www.server");
            else
                System.setProperty("sara.www.server", old);
            server.stop(0);
        }
    }
}

package no.welraria.hrs.sar.resource;

import java.net.URLEncoder;

import javax.swing.JOptionPane;

import no.welraria.tools.BrowserControl;
import no.welraria.tools.Log;
import no.welraria.tools.Props;

/**
 * Utilities for working with resources in SAR.
 */
public class ResourceHelper {

    /**
     * The fallback base URL already ends in "&", so the built link carries "&&dn="; the server is
     * expected to ignore the empty parameter.
     */
    private static final String resourceEditBaseUrl = Props.getProperty( "resource.edit.url",
                        "http://resources.example:8080/webResources/resourceServlet?action=detail&" );

    /**
     * Edits the resource with the given DN in the resource edit web server.
     */
    public static void edit( final String aDN ) {
        try {
            // The DN is URL-encoded as UTF-8 because DNs contain commas, equals signs and spaces
            // that would otherwise break the query string.
            BrowserControl.displayURL( resourceEditBaseUrl + "&dn=" + URLEncoder.encode( aDN, "UTF-8" ) + "&" );

        } catch ( Exception e ) {
            // Any failure, including a browser that cannot be launched, is reported to the user
            // with the DN and logged rather than thrown.
            JOptionPane.showMessageDialog( null, "Greide ikke editere ressurs med dn: " + aDN );
            Log.printStackTrace( e );
        }
    }

}

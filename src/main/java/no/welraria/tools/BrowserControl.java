package no.welraria.tools;

import java.awt.Desktop;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

import com.hexidec.ekit.EkitCore;

/**
 * Shows and edits documents: in the desktop's browser or editor (xdg-open where the desktop
 * offers none), or in an HTML editor window of its own. Failures are passed to the caller.
 */
public class BrowserControl {

    private BrowserControl() {
    }

    public static void displayURL(URL aUrl) throws IOException {
        displayURL(aUrl.toExternalForm());
    }

    public static void displayURL(String aUrl) throws IOException {
        open(aUrl, Desktop.Action.BROWSE);
    }

    /**
     * Opens a file URL in the desktop's editor for its type; other URLs are displayed.
     */
    public static void editURL(URL aUrl) throws IOException {
        // Only file URLs are edited; for instance an http URL is browsed instead.
        open(aUrl.toExternalForm(), "file".equals(aUrl.getProtocol()) ? Desktop.Action.EDIT : Desktop.Action.BROWSE);
    }

    /**
     * Opens the HTML file in an editor window; the listener hears the window events (the edited
     * text is read from the returned editor when the window closes).
     */
    public static EkitCore editBuffer(File aFile, WindowListener aListener) throws IOException {
        // new String(bytes) decodes with the platform's default charset.
        EkitCore lEkit = new EkitCore(new String(Files.readAllBytes(aFile.toPath())));
        JFrame lFrame = new JFrame(aFile.getName());
        lFrame.getContentPane().add(lEkit);
        lFrame.addWindowListener(aListener);
        // DISPOSE_ON_CLOSE closes only this window, not the application.
        lFrame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        lFrame.setSize(800, 600);
        lFrame.setVisible(true);
        return lEkit;
    }

    private static void open(String aUrl, Desktop.Action anAction) throws IOException {
        try {
            // Desktop is used only when it supports this very action. Otherwise xdg-open opens the
            // URL with the default application, which for EDIT is not necessarily an editor.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(anAction)) {
                // The URL must be a valid URI, else IOException. For EDIT it must be a file URI,
                // as new File(URI) requires.
                URI lUri = new URI(aUrl);
                if (anAction == Desktop.Action.EDIT) {
                    Desktop.getDesktop().edit(new File(lUri));
                }
                else {
                    Desktop.getDesktop().browse(lUri);
                }
            }
            else {
                // exec returns once xdg-open is started, without waiting; IOException comes only
                // when it cannot be started.
                Runtime.getRuntime().exec(new String[] {"xdg-open", aUrl});
            }
        }
        catch (URISyntaxException e) {
            throw new IOException("BrowserControl: kunne ikke åpne " + aUrl, e);
        }
    }
}

/*
 * Sends a report's edited text back when its editor window is closing, and ignores every other
 * window event. The constructors record the report's relative file name, the operation and the
 * controller, and the editor either comes with them or is supplied later through setEkit. On a
 * close request, the editor's document text and the file name are wrapped in a ServerCommand and
 * passed to the controller, addressed to the operation's location.
 */
package no.welraria.hrs.sar.model;

import com.hexidec.ekit.EkitCore;

import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import no.welraria.hrs.sar.comm.ServerCommand;
import no.welraria.hrs.sar.tools.IDHelper;

public class ReportEditListener implements WindowListener {
    private String relRepFilename;
    private EkitCore ekit;
    private String operation;
    private ControllerInterface controller;

    /**
     * Being private, this constructor prevents a listener from being created without a file name,
     * operation and controller.
     */
    private ReportEditListener(){
    }

    /**
     * This constructor leaves ekit null, so setEkit must be called before the window closes or
     * windowClosing will throw a NullPointerException.
     */
    public ReportEditListener(String relRepFilename, String operation, ControllerInterface controller) {
        this.relRepFilename = relRepFilename;
        this.operation = operation;
        this.controller = controller;
    }

    public ReportEditListener(String relRepFilename, String operation, ControllerInterface controller, EkitCore ekit) {
        this.relRepFilename = relRepFilename;
        this.operation = operation;
        this.ekit = ekit;
        this.controller = controller;
    }

    public void setEkit(EkitCore aEkit){
        ekit = aEkit;
    }

    public void windowOpened(WindowEvent e) {
    }

    /**
     * The text is read each time a close is requested, so it reflects the editor's contents at
     * that moment.
     */
    public void windowClosing(WindowEvent e) {
        controller.send(65590, operation, "FACTORY", new ServerCommand(relRepFilename, ekit.getDocumentText()),
                IDHelper.getLocationOfOperation(operation));
    }

    public void windowClosed(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    public void windowActivated(WindowEvent e) {
    }

    public void windowDeactivated(WindowEvent e) {
    }
}

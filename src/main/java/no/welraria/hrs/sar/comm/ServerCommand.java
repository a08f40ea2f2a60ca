package no.welraria.hrs.sar.comm;

import java.io.Serializable;

/**
 * A command for the server together with its text, e.g. the relative file name of a report and
 * the report itself. The exchange sends the text with the command as a message property.
 */
public class ServerCommand implements Serializable {
    private String command;
    private String stringObject;

    /**
     * When sent by HRSMsgExchange, aCommand becomes the COMMAND property and aStringObject the
     * text body.
     */
    public ServerCommand(String aCommand, String aStringObject) {
        command = aCommand;
        stringObject = aStringObject;
    }

    public String getCommand() {
        return command;
    }

    public String getStringObject() {
        return stringObject;
    }
}

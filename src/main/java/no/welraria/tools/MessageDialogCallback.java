package no.welraria.tools;

/**
 * Told when a non-modal message dialog closes
 * (see no.welraria.view.JOptionPaneExt#showMessageCallbackDialog).
 */
public interface MessageDialogCallback {

    /**
     * @param aResult the button that closed the dialog (0 for OK or the window frame)
     */
    public void dialogClosed(int aResult);
}

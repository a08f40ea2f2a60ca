package no.welraria.view;

import java.awt.Window;

/**
 * Placing of windows.
 */
public class WindowTools {

    /**
     * Holds static helpers only, so it is never instantiated.
     */
    private WindowTools() {
    }

    /**
     * Centres the window over its owner when the owner is showing, otherwise on the screen.
     */
    public static void center(Window aWindow) {
        aWindow.setLocationRelativeTo(aWindow.getOwner());
    }
}

package no.welraria.view;

import java.awt.Color;
import java.awt.Font;

import javax.swing.UIManager;

import no.welraria.tools.Log;
import no.welraria.tools.Props;

/**
 * Look of the SARA windows: the look and feel, Norwegian dialog buttons, and the colours and font
 * of panel headings.
 */
public class UI {
    private static final Color FACT_HEAD_BG = new Color(0, 51, 102);
    private static final Color HEAD_FG = Color.white;
    /**
     * "Dialog" is a logical font that Java maps on every platform.
     */
    private static final Font HEAD_FONT = new Font("Dialog", Font.BOLD, 14);

    private UI() {
    }

    /**
     * Sets the look and feel named by the property sara.lookandfeel (a class name, see the list
     * printed by Props' main), if any, and Norwegian texts on the standard dialog buttons.
     */
    public static void initUIManager() {
        String lLookAndFeel = Props.getProperty("sara.lookandfeel");
        if (lLookAndFeel != null) {
            try {
                // Components that already exist keep the old look, so call this before any window
                // is built.
                UIManager.setLookAndFeel(lLookAndFeel);
            }
            catch (Exception e) {
                Log.warning("Kan ikke bruke look and feel " + lLookAndFeel + ": " + e);
            }
        }
        // These texts apply to JOptionPane dialogs that are created afterwards.
        UIManager.put("OptionPane.yesButtonText", "Ja");
        UIManager.put("OptionPane.noButtonText", "Nei");
        UIManager.put("OptionPane.cancelButtonText", "Avbryt");
        UIManager.put("OptionPane.okButtonText", "OK");
    }

    public static Color getFactHeadBgColor() {
        return FACT_HEAD_BG;
    }

    public static Color getHeadFgColor() {
        return HEAD_FG;
    }

    public static Font getHeadFont() {
        return HEAD_FONT;
    }
}

/*
 * Drives PresSetEditPanel without showing it: setPresentationState loads a rule into the fields,
 * updateSetter writes the fields back into the loaded rule, and the tests reach the fields
 * directly.
 */
package no.welraria.giscore.util;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.HeadlessException;

import no.welraria.giscore.PresentationSetter;

import org.junit.Test;

/** After an edit, loading another rule first asks whether to save (the dialog fails headless). */
public class PresSetEditPanelTest {

    /**
     * The test passes only if the second load tries to open its save question, which throws in a
     * headless run.
     */
    @Test(expected = HeadlessException.class)
    public void loadingAnotherRuleAfterAnEditAsks() {
        PresSetEditPanel lPanel = new PresSetEditPanel();
        lPanel.setPresentationState(new PresentationSetter("vann"));
        // Ticking the dash box counts as an edit.
        lPanel.dashCheck.setSelected(true);
        lPanel.setPresentationState(new PresentationSetter("vei"));
    }

    @Test
    public void aDefaultRuleIsSavedAsDefault() {
        PresSetEditPanel lPanel = new PresSetEditPanel();
        PresentationSetter lRule = new PresentationSetter("vann");
        lPanel.setPresentationState(lRule);
        // Saving an untouched new rule keeps DEFAULT as its method.
        lPanel.updateSetter();
        assertEquals("DEFAULT", lRule.getPresentationMethod());
    }

    @Test
    public void aChosenFillIsOpaque() {
        PresSetEditPanel lPanel = new PresSetEditPanel();
        PresentationSetter lRule = new PresentationSetter("vann");
        lRule.setPresentationMethod("DRAWFILLEDSHAPE");
        lPanel.setPresentationState(lRule);
        // The colour is taken from the field's background and is given here without alpha.
        lPanel.fillField.setBackground(new Color(0, 0, 255));
        lPanel.updateSetter();
        assertEquals(255, lRule.getFillColor().getAlpha());
    }
}

package no.welraria.hrs.sar.model;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** The selected choice of a combo fact when a choice is deleted. */
public class FactComboTest {

    @Test
    public void deletingAChoiceKeepsTheSelection() {
        // Choices a, b, c with index 2 ("c") selected; deleting an earlier choice must shift the
        // index, and deleting the selected one clears it.
        FactCombo lCombo = new FactCombo("b", "i", 9, 0, "Valg", false, "", true, "i", 0, Arrays.asList("a", "b", "c"), 2);
        lCombo.deleteEl(0);
        assertEquals("c", lCombo.getSelectedValue());
        lCombo.deleteEl(1);
        assertEquals("", lCombo.getSelectedValue());
    }
}

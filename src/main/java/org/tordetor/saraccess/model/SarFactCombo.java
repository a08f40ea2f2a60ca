package org.tordetor.saraccess.model;

/**
 * A fact holding one choice from a list; setSelectedValue sends the change.
 */
public interface SarFactCombo extends SarFact
{
    public String[] getItems();

    public int getSelectedIndex();

    public String getSelectedValue();

    /**
     * Takes an index into getItems, not the value itself.
     */
    public void setSelectedValue(int aSelection);
}

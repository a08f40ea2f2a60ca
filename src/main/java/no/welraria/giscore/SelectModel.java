package no.welraria.giscore;

/**
 * Decides what happens when a leaf is selected or deselected; given by the map client.
 */
public interface SelectModel
{
  /**
   * select is true when the leaf becomes selected and false when it is deselected.
   */
  public void setSelected(GisLeaf aLeaf, boolean select);
}

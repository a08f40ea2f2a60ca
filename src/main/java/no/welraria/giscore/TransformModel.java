package no.welraria.giscore;

/**
 * Carries out changes to a leaf asked for by the display; given by the map client.
 */
public interface TransformModel
{
  /**
   * The display asks for the deletion; what deleting means is up to the map client.
   */
  public void delete(GisLeaf aLeaf);
}

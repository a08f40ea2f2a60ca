package no.welraria.giscore;

/**
 * Applies new coordinates to an editable line.
 */
public interface LineEditModel extends TransformModel, SelectModel
{
  /**
   * aGenLine holds the new points and segment codes for aLine.
   */
  public void setCoordinates(GisLineEdit aLine, GeneralLine aGenLine);
}

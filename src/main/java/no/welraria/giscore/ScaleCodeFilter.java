package no.welraria.giscore;

/**
 * A code filter for objects that are shown only at inverse scales from aMinInvScale up to
 * aMaxInvScale: at any other scale it hands out its code filter, so those objects are left out.
 */
public class ScaleCodeFilter
{
  private CodeFilter codeFilter;
  private double minInvScale;
  private double maxInvScale;

  public ScaleCodeFilter(CodeFilter aCodeFilter, double aMinInvScale, double aMaxInvScale)
  {
    codeFilter = aCodeFilter;
    minInvScale = aMinInvScale;
    maxInvScale = aMaxInvScale;
  }

  /**
   * The code filter of the objects to leave out at anInvScale, or null when they are shown.
   */
  public CodeFilter getCodeFilter(double anInvScale)
  {
    // Both ends are inclusive. With a range of 1000 to 50000, the values 1000 and 50000 return
    // null, while 999 returns the filter.
    if (anInvScale >= minInvScale && anInvScale <= maxInvScale)
      return null;
    return codeFilter;
  }
}

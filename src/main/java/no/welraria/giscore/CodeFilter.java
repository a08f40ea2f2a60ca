package no.welraria.giscore;

/**
 * Matches object attributes against a dotted pattern where "*" stands for any name on that
 * level, e.g. "vei.*.tunnel". AttributeCodeMapping turns the pattern into a mask and value; an
 * attribute matches when its code masked equals the value.
 */
public class CodeFilter
{
  private static final String WILDCARD = "*";

  private String filterString;
  private String[] filterArray;
  private int mask;
  private int value;

  public CodeFilter(String aFilter)
  {
    filterString = aFilter;
    // split takes a regular expression, so the dot is escaped; a bare "." would match every
    // character.
    filterArray = aFilter.split("\\.");
    for (int i = 0; i < filterArray.length; i++)
    {
      // A wildcard level is kept as null, so getFilterArray shows it as null.
      if (filterArray[i].equals(WILDCARD))
        filterArray[i] = null;
    }
  }

  public String getFilterString()
  {
    return filterString;
  }

  /**
   * The parts of the pattern, with null for each "*".
   */
  public String[] getFilterArray()
  {
    return filterArray;
  }

  public int getMask()
  {
    return mask;
  }

  public void setMask(int aMask)
  {
    mask = aMask;
  }

  public int getValue()
  {
    return value;
  }

  public void setValue(int aValue)
  {
    value = aValue;
  }

  public boolean accept(ObjectAttribute anAttr)
  {
    // Bits outside the mask are ignored. Mask and value start at 0, so until they are set every
    // non-null attribute matches.
    return anAttr != null && (anAttr.getAttributeCode() & mask) == value;
  }
}

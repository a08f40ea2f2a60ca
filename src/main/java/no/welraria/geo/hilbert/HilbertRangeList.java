package no.welraria.geo.hilbert;

import java.util.ArrayList;
import java.util.List;

/**
 * Sorted ranges of Hilbert indexes at one level of the curve; a range added right after the
 * last one joins it.
 */
public class HilbertRangeList
{
  private int level;
  private List<long[]> ranges = new ArrayList<long[]>();

  public HilbertRangeList(int aLevel)
  {
    level = aLevel;
  }

  public int getLevel()
  {
    return level;
  }

  public int size()
  {
    return ranges.size();
  }

  /**
   * Ranges must be added in rising order.
   */
  public void add(long aFrom, long aTo)
  {
    if (!ranges.isEmpty())
    {
      long[] last = ranges.get(ranges.size() - 1);
      // Only a range starting at the very next index joins the last one; an overlapping or later
      // range becomes a new entry. For example, [0,15] followed by add(16,31) gives [0,31].
      if (last[1] + 1 == aFrom)
      {
        last[1] = aTo;
        return;
      }
    }
    ranges.add(new long[] {aFrom, aTo});
  }

  /**
   * An LDAP filter matching entries whose index at the curve's deepest level lies in one of the
   * ranges, for example "(|(&(hilbertindex>=0)(hilbertindex<=15)))".
   */
  public String getLDAPranges(Hilbert aHilbert)
  {
    // Each level deeper splits a cell into four, so one index here spans 4^(maxDepth - level)
    // deepest indexes. Two levels up, [1,1] becomes 16..31.
    long shift = 2L * (aHilbert.getMaxDepth() - level);
    StringBuffer sb = new StringBuffer("(|");
    for (long[] r : ranges)
    {
      sb.append("(&(").append(Hilbert.ATTRIBUTE).append(">=").append(r[0] << shift).append(")");
      sb.append("(").append(Hilbert.ATTRIBUTE).append("<=").append(((r[1] + 1) << shift) - 1).append("))");
    }
    sb.append(")");
    return sb.toString();
  }
}

package no.welraria.geo.hilbert;

import no.welraria.geo.projection.MapBox;

/**
 * A Hilbert curve over a rectangle, split into 2^maxDepth by 2^maxDepth cells. Each cell has an
 * index along the curve, so an area can be searched as a few index ranges.
 */
public class Hilbert
{
  /** The directory attribute that holds an entry's index at the deepest level */
  static final String ATTRIBUTE = "hilbertindex";

  private int maxDepth;
  private MapBox rect;

  public Hilbert(int aMaxDepth, MapBox aRect)
  {
    maxDepth = aMaxDepth;
    rect = aRect;
  }

  public int getMaxDepth()
  {
    return maxDepth;
  }

  /**
   * The index ranges covering aRegion at the finest level that needs no more than maxRanges
   * ranges.
   */
  public HilbertRangeList computeRanges(MapBox aRegion, int maxRanges)
  {
    // Level 0 is the whole rectangle as the single range 0..0, returned if even level 1 needs too
    // many ranges.
    HilbertRangeList best = new HilbertRangeList(0);
    best.add(0, 0);
    for (int level = 1; level <= maxDepth; level++)
    {
      HilbertRangeList list = new HilbertRangeList(level);
      addCells(list, aRegion, 0, 0, 0);
      // Stops at the first level whose list is too long; finer levels are not tried.
      if (list.size() > maxRanges)
        break;
      best = list;
    }
    return best;
  }

  /**
   * Adds the cells of the list's level below cell (cx, cy) at depth that meet aRegion, in curve
   * order; a cell wholly inside the region is added at once.
   */
  private void addCells(HilbertRangeList list, MapBox aRegion, int depth, int cx, int cy)
  {
    // Cell size at a depth is the rectangle over 2^depth; int shifts keep the depth, and so
    // maxDepth, at 30 or less.
    double w = rect.getWidth() / (1 << depth);
    double h = rect.getHeight() / (1 << depth);
    MapBox cell = new MapBox(rect.getX() + cx * w, rect.getY() + cy * h, w, h);
    if (!cell.intersects(aRegion))
      return;
    int level = list.getLevel();
    if (depth == level || aRegion.contains(cell))
    {
      // A cell at this depth spans 4^(level - depth) cells of the level: depth 1, level 3 and
      // index 2 give shift 4 and the range 32..47.
      long shift = 2L * (level - depth);
      long index = xy2d(1 << depth, cx, cy);
      list.add(index << shift, ((index + 1) << shift) - 1);
      return;
    }
    // The four children follow one another on the curve; visit them in that order.
    int[][] child = new int[4][];
    for (int i = 0; i < 4; i++)
    {
      int x = 2 * cx + (i & 1);
      int y = 2 * cy + (i >> 1);
      // The low two bits of a child's index give its place among the four siblings.
      child[(int) (xy2d(2 << depth, x, y) & 3)] = new int[] {x, y};
    }
    for (int i = 0; i < 4; i++)
      addCells(list, aRegion, depth + 1, child[i][0], child[i][1]);
  }

  /**
   * Index along the curve of cell (x, y) in an n by n grid, n a power of two.
   */
  static long xy2d(int n, int x, int y)
  {
    long d = 0;
    for (int s = n / 2; s > 0; s /= 2)
    {
      int rx = (x & s) > 0 ? 1 : 0;
      int ry = (y & s) > 0 ? 1 : 0;
      // Adds s² times the quadrant's place (0 to 3) on the curve at this scale.
      d += (long) s * s * ((3 * rx) ^ ry);
      if (ry == 0)
      {
        if (rx == 1)
        {
          // Reflects and swaps the coordinates so the next, smaller scale is read in the
          // sub-square's own orientation.
          x = n - 1 - x;
          y = n - 1 - y;
        }
        int t = x;
        x = y;
        y = t;
      }
    }
    return d;
  }
}

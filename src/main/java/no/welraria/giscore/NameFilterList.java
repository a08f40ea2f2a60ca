package no.welraria.giscore;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A set of name filters. A list is never changed: adding gives a new list, so a list shared by
 * layers and settings stays as it was.
 */
public class NameFilterList
{
  /** Holds every name; stands for a "*" on the last level of a filter */
  private static final Set ALL_NAMES = new AbstractSet()
  {
    public boolean contains(Object o)
    {
      return true;
    }

    // Iterating yields nothing and size is 0, so isEmpty() is true; only contains() shows that
    // every name is hidden.
    public Iterator iterator()
    {
      return Collections.emptyIterator();
    }

    public int size()
    {
      return 0;
    }
  };

  private NameFilter[] filters;

  public NameFilterList()
  {
    this(new NameFilter[0]);
  }

  private NameFilterList(NameFilter[] someFilters)
  {
    // The array is kept as given; every caller passes a fresh array, so no other list shares it.
    filters = someFilters;
  }

  public NameFilterList addNameFilter(NameFilter aFilter)
  {
    return join(new NameFilter[] {aFilter});
  }

  public NameFilterList addFilter(NameFilterList aList)
  {
    return join(aList.filters);
  }

  private NameFilterList join(NameFilter[] more)
  {
    // The existing filters come first, then the new ones; duplicates are kept.
    NameFilter[] all = new NameFilter[filters.length + more.length];
    System.arraycopy(filters, 0, all, 0, filters.length);
    System.arraycopy(more, 0, all, filters.length, more.length);
    return new NameFilterList(all);
  }

  /**
   * The filters, or null when there are none.
   */
  public NameFilter[] getFilters()
  {
    // This is the internal array, not a copy, so changing it would change every holder of this
    // list.
    return filters.length == 0 ? null : filters;
  }

  /**
   * True when a filter hides the object with the dotted name aHierName, whose first part is on
   * aLevel, or one of its ancestors named there.
   */
  public static boolean doNotDraw(String aHierName, int aLevel, NameFilter[] someFilters)
  {
    String[] names = aHierName.split("\\.");
    for (int i = 0; i < someFilters.length; i++)
    {
      NameFilter nf = someFilters[i];
      int last = nf.getLastLevel();
      // Only a filter whose last level falls on a part of the name can hide it. For example, with
      // aLevel 1 and "a.b.c", levels 1 to 3 are covered.
      if (last < aLevel || last >= aLevel + names.length)
        continue;
      boolean hide = true;
      // Levels before the filter's start match any name; the loop stops at the first part that
      // does not fit.
      for (int level = aLevel; level <= last && hide; level++)
        hide = nf.matches(level, names[level - aLevel]);
      if (hide)
        return true;
    }
    return false;
  }

  /**
   * The filters that can still hide something below the node aName on aLevel, or null if none.
   */
  public static NameFilter[] keep(String aName, int aLevel, NameFilter[] someFilters)
  {
    int no = 0;
    // Sized for the case where every filter is kept, then trimmed below.
    NameFilter[] kept = new NameFilter[someFilters.length];
    for (int i = 0; i < someFilters.length; i++)
    {
      // A filter ending at aLevel hides this node itself and has nothing to hide below it, so it
      // is not passed down.
      if (someFilters[i].getLastLevel() > aLevel && someFilters[i].matches(aLevel, aName))
        kept[no++] = someFilters[i];
    }
    if (no == 0)
      return null;
    NameFilter[] out = new NameFilter[no];
    System.arraycopy(kept, 0, out, 0, no);
    return out;
  }

  /**
   * The names hidden on aLevel by filters whose earlier parts matched on the way down (see keep),
   * or null if none.
   */
  public static Set makeSetforLevel(NameFilter[] someFilters, int aLevel)
  {
    // Null is what keep and getFilters give when there are no filters, and it hides nothing.
    if (someFilters == null)
      return null;
    Set names = new HashSet();
    for (int i = 0; i < someFilters.length; i++)
    {
      NameFilter nf = someFilters[i];
      if (nf.getLastLevel() != aLevel)
        continue;
      // One "*" on this level hides every name, so the remaining filters need not be read.
      if (nf.isWildcard(aLevel))
        return ALL_NAMES;
      names.add(nf.getName(aLevel));
    }
    // Null rather than an empty set, so callers only need to test for null.
    return names.isEmpty() ? null : names;
  }
}

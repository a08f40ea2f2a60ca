package no.welraria.giscore;

/**
 * Hides objects by name: a dotted pattern with one name per tree level, "*" for any name, e.g.
 * "ressurser.helikopter.Saver1". The first part applies at startLevel (0 is the root), so
 * "*.helikopter" with start level 1 hides every "helikopter" two levels below the root.
 */
public class NameFilter
{
  private static final String WILDCARD = "*";

  private String[] parts;
  private int startLevel;

  public NameFilter(String aPattern)
  {
    this(aPattern, 0);
  }

  public NameFilter(String aPattern, int aStartLevel)
  {
    // split takes a regular expression, so the dot must be escaped; an unescaped "." would match
    // every character.
    parts = aPattern.split("\\.");
    startLevel = aStartLevel;
  }

  /**
   * The level of the objects the filter hides.
   */
  int getLastLevel()
  {
    // Example: a three-part pattern with start level 1 has last level 3.
    return startLevel + parts.length - 1;
  }

  /**
   * True when aName fits the pattern at aLevel; levels before the pattern starts fit any name.
   */
  boolean matches(int aLevel, String aName)
  {
    if (aLevel < startLevel)
      return true;
    if (aLevel > getLastLevel())
      return false;
    String part = parts[aLevel - startLevel];
    return part.equals(WILDCARD) || part.equals(aName);
  }

  /**
   * The pattern part for aLevel, which must lie within the pattern.
   */
  String getName(int aLevel)
  {
    // A level outside the pattern throws ArrayIndexOutOfBoundsException.
    return parts[aLevel - startLevel];
  }

  boolean isWildcard(int aLevel)
  {
    return aLevel >= startLevel && aLevel <= getLastLevel()
        && parts[aLevel - startLevel].equals(WILDCARD);
  }
}

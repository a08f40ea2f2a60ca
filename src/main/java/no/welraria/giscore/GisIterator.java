package no.welraria.giscore;

import java.util.Iterator;

/**
 * Iterator over the objects a tree walk or filter lets through.
 */
public interface GisIterator extends Iterator
{
}

package org.tordetor.tools;

/**
 * An object that can be kept in a list sorted by its id and found there by
 * {@link BinSearch}.
 */
public interface BinSearchInterface
{
    /**
     * The sort key; it must not change while the object is in a sorted list.
     */
    public String getID();
}

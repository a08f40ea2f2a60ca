/*
 * Filters a source iterator down to the GisLeafModel elements a CommonFilter accepts, either
 * lazily as a GisIterator or eagerly into a list through makeList. The lazy form keeps one
 * look-ahead element: hasNext pulls and caches the next accepted leaf, and next hands it out and
 * clears the cache, so repeated hasNext calls skip nothing.
 */
package no.welraria.giscore;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * This class offer a common process to get a list of GisLeafModels
 * that match a certain filter from an ordinary iterator. The list
 * can then be offered to non-concurrent processes.
 */
public class LeafListProcess implements GisIterator {

    private Iterator iter;
    /**
     * Look-ahead buffer; null means nothing is fetched yet or the source is exhausted.
     */
    private GisLeafModel leaf = null;
    private CommonFilter leafFilter;

    public LeafListProcess(Iterator anIter, CommonFilter aLeafFilt) {
        leafFilter = aLeafFilt;
        iter = anIter;
    }

    private final GisLeafModel getNextValid() {
        // With no source or no filter the iterator yields nothing, unlike makeList, where a null
        // filter keeps every element.
        if (iter == null || leafFilter == null) {
            return null;
        }
        while (iter.hasNext()) {
            GisLeafModel lLeaf = (GisLeafModel) iter.next();
            if (leafFilter.accept(lLeaf)) {
                return lLeaf;
            }
        }
        return null;
    }

    public boolean hasNext() {
        if (leaf == null) {
            leaf = getNextValid();
        }
        if (leaf == null) {
            return false;
        }
        return true;
    }

    public Object next() {
        if (leaf == null) {
            leaf = getNextValid();
        }
        if (leaf != null) {
            GisLeafModel lLeaf = leaf;
            // Clearing the buffer makes the following call fetch a fresh element.
            leaf = null;
            return lLeaf;
        }
        throw new NoSuchElementException();
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }

    public static List makeList(Iterator iter, CommonFilter aLeafFilt) {
        List newList = new LinkedList();
        while (iter.hasNext()) {
            GisLeafModel lLeaf = (GisLeafModel) iter.next();
            if (aLeafFilt == null) {
                newList.add(lLeaf);
            } else {
                if (aLeafFilt.accept(lLeaf)) {
                    newList.add(lLeaf);
                }
            }
        }
        return newList;
    }
}

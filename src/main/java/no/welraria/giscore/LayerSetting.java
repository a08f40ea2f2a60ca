package no.welraria.giscore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * Encapsulates settings and display properties of all
 * a given set of layers.
 */
public class LayerSetting {
    /**
     * Holders are kept in draw order; addLayer places higher priorities towards the front.
     * Mutators build a new list and swap it in, so iterators handed out earlier keep walking the
     * old list.
     */
    private List layerHoldList;

    public LayerSetting() {
        layerHoldList = new LinkedList();
    }

    public LayerSetting(GisLayer [] aLayArray) {
        this();
        for (int i = 0; i < aLayArray.length; i++) {
            addLayer(aLayArray[i]);
        }
    }

    public LayerSetting(LayerSetting aLayerSet) {
        // Copies the list but shares the LayerHolder objects, so on/active changes made through
        // one setting show in the other.
        layerHoldList = new LinkedList(aLayerSet.layerHoldList);
    }

    /**
     * Matches by identity, not equals(); returns null when the layer is not held.
     */
    private LayerHolder findLayerHolder(GisLayer aGisLay) {
        ListIterator lAllLayHoldIter = layerHoldList.listIterator();
        while (lAllLayHoldIter.hasNext()) {
            LayerHolder lLayHold = (LayerHolder) lAllLayHoldIter.next();
            GisLayer lGisLay = lLayHold.getGisLayer();
            if (lGisLay == aGisLay) {
                return lLayHold;
            }
        }
        return null;
    }

    /**
     * Returns the iterator already advanced past the match, so previous() gives the matched holder
     * back.
     */
    private ListIterator findLayerIterator(GisLayer aGisLay) {
        ListIterator lAllLayHoldIter = layerHoldList.listIterator();
        while (lAllLayHoldIter.hasNext()) {
            LayerHolder lLayHold = (LayerHolder) lAllLayHoldIter.next();
            GisLayer lGisLay = lLayHold.getGisLayer();
            if (lGisLay == aGisLay) {
                return lAllLayHoldIter;
            }
        }
        return null;
    }

    /**
     * Moves 1 and 2 are one step towards the end or the front, 3 and 4 jump to the last or first
     * slot. Unknown codes, unheld layers and moves past either end are ignored.
     */
    void moveLayer(GisLayer aLayer, int aLayerMove) {
        LayerHolder layHold = findLayerHolder(aLayer);
        if (layHold == null) return;
        int oldPos = layerHoldList.indexOf(layHold);
        // The iterator starts before the holder, so hasPrevious() is true only if something lies
        // in front of it.
        ListIterator lLayerPos = layerHoldList.listIterator(oldPos);
        int newPos = calcNewPos(aLayerMove, lLayerPos);

        if (newPos >= 0) {
            moveLayer(oldPos, newPos, layHold);
        }
    }

    /**
     * Returns -1 when the move is impossible. Example with 3 holders and the layer at 1: move 1
     * gives 2, move 2 gives 0, move 3 gives 2, move 4 gives 0.
     */
    private int calcNewPos(int aLayerMove, ListIterator aLayIter) {
        int newPos = -1;
        switch (aLayerMove) {
            case 1:
                // step past the layer itself to find the position after it
                aLayIter.next();
                if (aLayIter.hasNext()) {
                    newPos = aLayIter.nextIndex();
                }
                break;
            case 2:
                if (aLayIter.hasPrevious()) {
                    newPos = aLayIter.previousIndex();
                }
                break;
            case 3:
                if (aLayIter.hasNext()) {
                    newPos = layerHoldList.size()-1;
                }
                break;
            case 4:
                if (aLayIter.hasPrevious()) {
                    newPos = 0;
                }
                break;
            default:
                break;
        }
        return newPos;
    }

    /**
     * Swaps the two entries rather than shifting the ones in between, so a jump to an end
     * exchanges the layer with the end holder.
     */
    private void moveLayer(int oldPos, int newPos, LayerHolder aLayHold) {
        if (checkPriority(oldPos, newPos, aLayHold)) {
            List layers = new LinkedList(layerHoldList);
            LayerHolder oldLayHold = (LayerHolder)layers.get(newPos);
            layers.set(newPos, aLayHold);
            layers.set(oldPos, oldLayHold);
            layerHoldList = layers;
        }
    }

    /**
     * Reads the holder at newPos, which the layer swaps with, and its neighbour on the far side
     * from oldPos: the layer must lie between them, higher priorities in front. A missing
     * neighbour counts as equal priority, so an end never blocks the move.
     */
    boolean checkPriority(int oldPos, int newPos, LayerHolder aLayHold) {
        int priority = aLayHold.getGisLayer().getPriority();
        int abovePriority = priority;
        int belowPriority = priority;
        int front = (newPos < oldPos) ? newPos-1 : newPos;
        if (front >= 0) {
            LayerHolder aboveHolder = (LayerHolder)layerHoldList.get(front);
            abovePriority = aboveHolder.getGisLayer().getPriority();
        }
        if (front+1 < layerHoldList.size()) {
            LayerHolder belowHolder = (LayerHolder)layerHoldList.get(front+1);
            belowPriority = belowHolder.getGisLayer().getPriority();
        }

        //return true if the priorities are not breached
        return priority <= abovePriority && priority >= belowPriority;
    }

    /**
     * Unheld layers are ignored here and reported as off by isLayerOn.
     */
    void setLayerOn(GisLayer aLayer, boolean onOff) {
        LayerHolder lLayHold = findLayerHolder(aLayer);
        if (lLayHold != null) {
            lLayHold.setOn(onOff);
        }
    }

    boolean isLayerOn(GisLayer aLayer) {
        boolean returnVal = false;
        LayerHolder lLayHold = findLayerHolder(aLayer);
        if (lLayHold != null) {
            returnVal = lLayHold.isOn();
        }
        return returnVal;
    }

    /**
     * Set this layer as the selected.
     * If another layer is selected now, de specified layer will be
     * selected instead of that.
     */
    void setLayerActive(GisLayer aLayer, boolean active) {
        LayerHolder activeHolder = getActiveLayerHolder();
        if (activeHolder != null) {
            activeHolder.setActive(false);
        }
        LayerHolder lLayHold = findLayerHolder(aLayer);
        lLayHold.setActive(active);
    }

    private LayerHolder getActiveLayerHolder() {
        Iterator lhi = layerHoldList.iterator();
        while (lhi.hasNext()) {
            LayerHolder layHold = (LayerHolder)lhi.next();
            if (layHold.isActive()) {
                return layHold;
            }
        }
        return null;
    }

    /**
     * Determines which layer is in state 'selected'.
     * Only one layer can have this state at a given time. If
     * no layer is selected then null will be returned.
     * @return the GisLayer that is selected OR null
     */
    GisLayer getActiveLayer() {
        LayerHolder activeHolder = getActiveLayerHolder();
        if (activeHolder != null) {
            return activeHolder.getGisLayer();
        }
        return null;
    }

    /**
     * The layer must be held, or this throws a NullPointerException.
     */
    boolean isLayerActive(GisLayer aLayer) {
        LayerHolder lLayHold = findLayerHolder(aLayer);
        return lLayHold.isActive();
    }

    /**
     * Collects into a separate list, so changing on/off states during iteration does not affect
     * it.
     */
    Iterator<GisLayer> getLayersOnIterator() {
        List<GisLayer> onList = new LinkedList<GisLayer>();
        ListIterator lAllLayHoldIter = layerHoldList.listIterator();
        while (lAllLayHoldIter.hasNext()) {
            LayerHolder lLayHold = (LayerHolder) lAllLayHoldIter.next();
            if (lLayHold.isOn()) {
                GisLayer lGisLay = lLayHold.getGisLayer();
                onList.add(lGisLay);
            }
        }
        return onList.iterator();
    }

    /**
     * Iterates the current list. Because add, move and remove swap in a new list, this iterator
     * does not see later changes.
     */
    Iterator getLayerHolderIterator() {
        return layerHoldList.iterator();
    }

    LayerHolder addLayer(GisLayer aLayer) {
        List layers = new LinkedList(layerHoldList);
        // The initial active and on state come from the layer's own defaults. Adding a layer that
        // is default active does not clear another active holder.
        LayerHolder lLayHold = new LayerHolder(aLayer, aLayer.isDefaultActive(), aLayer.isDefaultOn());
        int lPos;

        lPos = calcLayPos(aLayer.getPriority(), layerHoldList.size());

        layers.add(lPos, lLayHold);
        layerHoldList = layers;
        return lLayHold;
    }

    /**
     * Priority 1 always goes last and 5 always first. Other priorities go after every holder of
     * equal or higher priority. Example: priorities [5,3,3,1] and a new 3 give position 3.
     */
    private int calcLayPos(int aPriority, int noLay) {

        int lPos=0;

        switch (aPriority) {
            case 1:
                lPos = noLay;
                break;
            case 5:
                lPos = 0;
                break;
            default:
                boolean found = false;
                while (!found) {
                    if (lPos >= layerHoldList.size()) {
                        found = true;
                    } else {
                        if (aPriority <= ((LayerHolder) layerHoldList.get(lPos)).getGisLayer().getPriority()) {
                            lPos++;
                        } else {
                            found = true;
                        }
                    }
                }
        }
        return lPos;
    }

    void removeLayer(GisLayer aLayer) {
        LayerHolder lLayHold = findLayerHolder(aLayer);
        List layers = new LinkedList(layerHoldList);
        // An unheld layer makes lLayHold null; nothing is removed, but the list is still replaced.
        layers.remove(lLayHold);
        layerHoldList = layers;
    }

    /**
     * Returns a copy of part of the state of this LayerSetting object.
     * This method can be used if one needs to know
     * the state of all the LayerHolder in one chunk.
     * Side-effect: ConcurrentModificationExceptions will not be a problem for
     * the copy
     * during iteration.
     * @return a copy of the current list of LayerHolders
     * @see LayerHolder
     */
    public List getLayerHolderListCopy() {
        return new ArrayList(layerHoldList);
    }

}

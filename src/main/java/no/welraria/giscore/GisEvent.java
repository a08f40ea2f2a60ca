/*
 * Carries a change notice from the GIS model. An int id names the kind of change, and depending on
 * it the old and new objects or the selected object are filled in. The static factories build
 * events for selection and for adding, deleting and replacing objects, setting only the fields
 * that kind uses and leaving the others null. The layer is added afterwards through setGisLayer.
 */
package no.welraria.giscore;

import java.util.EventObject;

public class GisEvent extends EventObject {

    protected GisLayer gisLayer;

    // Used for add, delete and replace
    public static final int OBJECT_ADDED = 6;
    public static final int OBJECT_DELETED = 7;
    public static final int OBJECT_REPLACED = 8;
    protected CommonModel oldGisObject;
    protected CommonModel newGisObject;

    // Used for select
    public static final int SELECTION_UPDATED = 10;
    public static final int SELECTED = 11;
    public static final int DESELECTED = 12;
    protected CommonModel selectLeaf;

    public static final int COORDINATE_UPDATED = 20;
    public static final int COORDINATE_ADDED = 21;
    public static final int COORDINATE_DELETED = 22;
    public static final int COORDINATE_MOVED = 23;

    public static final int PRESENTATION_UPDATED = 41;

    public static final int FILTER_UPDATED = 51;

    public static final int SERVER_UNAVAILABLE = 61;

    /**
     * Holds one of the constants above; each group uses its own range of values, so a listener can
     * branch on the id alone.
     */
    protected int id;

    public GisEvent(Object aSource, int anId) {
        super(aSource);
        this.id = anId;
    }

    public static GisEvent makeSelctionEvent(CommonModel glf) {
        // The selected object is both the event source and the selectLeaf.
        GisEvent ge = new GisEvent(glf, SELECTION_UPDATED);
        ge.selectLeaf = glf;
        return ge;
    }

    public static GisEvent makeAddObjectEvent(Object aSource, CommonModel newObject) {
        GisEvent ge = new GisEvent(aSource, OBJECT_ADDED);
        ge.newGisObject = newObject;
        return ge;
    }

    public static GisEvent makeRemoveObjectEvent(Object aSource, CommonModel oldObject) {
        GisEvent ge = new GisEvent(aSource, OBJECT_DELETED);
        ge.oldGisObject = oldObject;
        return ge;
    }

    public static GisEvent makeReplaceObjectEvent(Object aSource, CommonModel oldObject, CommonModel newObject) {
        GisEvent ge = new GisEvent(aSource, OBJECT_REPLACED);
        ge.oldGisObject = oldObject;
        ge.newGisObject = newObject;
        return ge;
    }

    public CommonModel getOldGisObject() {
        return oldGisObject;
    }

    public CommonModel getNewGisObject() {
        return newGisObject;
    }

    public CommonModel getSelctedObject() {
        return selectLeaf;
    }

    public void setGisLayer(GisLayer aLayer) {
        gisLayer = aLayer;
    }

    public GisLayer getGisLayer() {
        // Null until setGisLayer is called.
        return gisLayer;
    }

    public int getID() {
        return id;
    }
}

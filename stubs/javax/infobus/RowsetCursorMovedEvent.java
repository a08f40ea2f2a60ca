// Stand-in for javax.infobus.RowsetCursorMovedEvent (the InfoBus library is not served); written from its callers in
// no.welraria.hrs.sar.tools and no.welraria.hrs.sar.model.
package javax.infobus;

/**
 * The cursor of a row set item has moved. The model has no row sets; the consumers reject it.
 */
public class RowsetCursorMovedEvent extends DataItemChangeEvent {

    public RowsetCursorMovedEvent(Object aSource, Object aChangedItem, java.util.Map aProperties) {
        super(aSource, aChangedItem, aProperties);
    }
}

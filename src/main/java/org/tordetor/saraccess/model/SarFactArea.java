package org.tordetor.saraccess.model;

import java.util.Calendar;
import java.util.List;

/**
 * A fact holding an area, a closed list of positions, with a name, a style and a search state.
 */
public interface SarFactArea extends SarFact
{
    public List<TimePos> getArea();

    public String getName();

    public String getStyle();

    public int getState();

    /**
     * The short form sets only the area; the long one also sets name, style, state, time and
     * comment.
     */
    public void setArea(List<TimePos> aArea, boolean aBroadCast);

    public void setArea(List<TimePos> aArea, String aName, String aStyle, int aState, Calendar aTime, String aComment, boolean aBroadCast);
}

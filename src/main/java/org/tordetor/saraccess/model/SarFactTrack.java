package org.tordetor.saraccess.model;

import java.util.Calendar;
import java.util.List;

/**
 * A fact holding a track, a list of timed positions, with a name and a style.
 */
public interface SarFactTrack extends SarFact
{
    public List<TimePos> getTrack();

    public String getName();

    public String getStyle();

    public int getTrackType();

    public void setTrack(List<TimePos> aTrack, boolean aBroadCast);

    /**
     * Sets track, name, style, time and comment; the track type is not set here.
     */
    public void setTrack(List<TimePos> aTrack, String aName, String aStyle, Calendar aTime, String aComment, boolean aBroadCast);
}

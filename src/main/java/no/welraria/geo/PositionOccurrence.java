package no.welraria.geo;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import no.welraria.tools.XmlTool;

import org.tordetor.saraccess.model.TimePos;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A position, optionally with the time it was reached and a comment; a point of a track or an
 * area. Written as the element
 * <code>&lt;position_occurrence lat=".." long=".." [time=".."] [comment=".."]/&gt;</code>,
 * time in milliseconds.
 */
public class PositionOccurrence implements TimePos, Serializable {

    private double latitude;
    private double longitude;
    /** Time at the position in milliseconds, null if not known. */
    private Long time;
    private String comment;

    /**
     * @param aTime time at the position in milliseconds, or null
     * @param aComment comment, or null
     */
    public PositionOccurrence(double aLatitude, double aLongitude, Long aTime, String aComment) {
        latitude = aLatitude;
        longitude = aLongitude;
        time = aTime;
        comment = aComment;
    }

    /**
     * A position without time and comment.
     */
    public PositionOccurrence(Position aPos) {
        this(aPos.getLatitude(), aPos.getLongitude(), null, null);
    }

    /**
     * Reads the element written by getAsXmlElement; also the older elements that have only the
     * lat and long attributes.
     * @throws NumberFormatException if lat, long or time is not a number
     */
    public PositionOccurrence(Element aElem) {
        // DOM getAttribute returns "" for a missing attribute, so a missing lat or long throws
        // NumberFormatException.
        this(Double.parseDouble(aElem.getAttribute("lat")), Double.parseDouble(aElem.getAttribute("long")),
                aElem.hasAttribute("time") ? Long.valueOf(aElem.getAttribute("time")) : null,
                aElem.hasAttribute("comment") ? aElem.getAttribute("comment") : null);
    }

    public Element getAsXmlElement(Document aDoc) {
        Element lElem = aDoc.createElement("position_occurrence");
        // Written with Java's double text form, which parseDouble reads back to the same value.
        lElem.setAttribute("lat", "" + latitude);
        lElem.setAttribute("long", "" + longitude);
        // Time and comment attributes are left out when null, so reading back gives null again; an
        // empty comment comes back as "".
        if (time != null) {
            lElem.setAttribute("time", "" + time);
        }
        if (comment != null) {
            lElem.setAttribute("comment", comment);
        }
        return lElem;
    }

    public Double getLatitude() {
        return Double.valueOf(latitude);
    }

    public void setLatitude(double aLatitude) {
        latitude = aLatitude;
    }

    public Double getLongitude() {
        return Double.valueOf(longitude);
    }

    public void setLongitude(double aLongitude) {
        longitude = aLongitude;
    }

    /**
     * @return the time at the position, or null if not known
     */
    public Calendar getTimeInPos() {
        if (time == null) return null;
        // A new Calendar in the default time zone on each call; changing it does not change this
        // object.
        Calendar lCal = Calendar.getInstance();
        lCal.setTimeInMillis(time.longValue());
        return lCal;
    }

    /**
     * @param aTimeInPos the time at the position; null if not known
     */
    public void setTimeInPos(Calendar aTimeInPos) {
        time = (aTimeInPos == null) ? null : Long.valueOf(aTimeInPos.getTimeInMillis());
    }

    public boolean hasTime() {
        return time != null;
    }

    /**
     * @return the time in milliseconds, or null if not known
     */
    public Long getTime() {
        return time;
    }

    /**
     * @return the time as "dd.MM.yyyy HH:mm", or "" if not known
     */
    public String getFormattedTime() {
        if (time == null) return "";
        // A new formatter on each call, since SimpleDateFormat is not safe to share between
        // threads; it uses the default time zone.
        return new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date(time.longValue()));
    }

    public boolean hasComment() {
        // An empty comment counts as none when shown, but equals still tells "" from null.
        return comment != null && comment.length() > 0;
    }

    public String getComment() {
        return comment;
    }

    /**
     * @param aHtml true: three table cells (position, time, comment); false: the same on one line
     */
    public String toString(boolean aHtml) {
        // The position is always written with 3 decimals of the minutes.
        String lPos = Location.latLongToString(latitude, longitude);
        String lComment = hasComment() ? comment : "";
        if (aHtml) {
            // Position and comment go through XmlTool.filter; the formatted time does not.
            return "<TD>" + XmlTool.filter(lPos) + "</TD><TD>" + getFormattedTime() + "</TD><TD>"
                    + XmlTool.filter(lComment) + "</TD>";
        }
        StringBuffer lSb = new StringBuffer(lPos);
        // With no time and no comment, no trailing spaces are added.
        if (time != null) lSb.append(' ').append(getFormattedTime());
        if (lComment.length() > 0) lSb.append(' ').append(lComment);
        return lSb.toString();
    }

    public String toString() {
        return toString(false);
    }

    /**
     * Equal when position, time and comment are equal.
     */
    public boolean equals(Object o) {
        if (!(o instanceof PositionOccurrence)) return false;
        PositionOccurrence p = (PositionOccurrence) o;
        // Double.compare makes NaN equal to NaN and 0.0 unequal to -0.0, which matches hashCode.
        return Double.compare(latitude, p.latitude) == 0 && Double.compare(longitude, p.longitude) == 0
                && java.util.Objects.equals(time, p.time) && java.util.Objects.equals(comment, p.comment);
    }

    public int hashCode() {
        return java.util.Objects.hash(Double.valueOf(latitude), Double.valueOf(longitude), time, comment);
    }
}

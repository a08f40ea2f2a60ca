package no.welraria.tools;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A Pair with a third value. As XML it is the element
 * <code>&lt;tripple first="" second="" third=""/&gt;</code>.
 */
public class Tripple extends Pair implements GetAsXmlElementInterface
{
    public static final long serialVersionUID = 3281334048698968098L;

    public static final String THIRD_STR = "third";
    public static final String TRIPPLE_STR = "tripple";

    private Object third;

    public Tripple(Object aFirst, Object aSecond, Object aThird) {
        super(aFirst, aSecond);
        third = aThird;
    }

    /**
     * An element not named "tripple" gives three nulls. Attributes that are
     * missing come back as empty strings.
     */
    public Tripple(Element aElem) {
        // The members stay null unless the element is named "tripple".
        super(null, null);
        if (TRIPPLE_STR.equals(aElem.getNodeName())) {
            setFirst(aElem.getAttribute(FIRST_STR));
            setSecond(aElem.getAttribute(SECOND_STR));
            // DOM getAttribute gives "" for a missing attribute. All three members come back as
            // Strings whatever types were written, and equals then compares those strings.
            third = aElem.getAttribute(THIRD_STR);
        }
    }

    public Object getThird() {
        return third;
    }

    public void setThird(Object aObject) {
        third = aObject;
    }

    public boolean equals(Object o) {
        return o instanceof Tripple && super.equals(o)
            && (third == null ? ((Tripple) o).third == null : third.equals(((Tripple) o).third));
    }

    public int hashCode() {
        return super.hashCode() + (third == null ? 0 : third.hashCode());
    }

    /**
     * The members are written with toString, an absent one as "".
     */
    public Element getAsXmlElement(Document aDoc) {
        Element lTripple = aDoc.createElement(TRIPPLE_STR);
        // null is written as "" and read back as "", so null and an empty string do not survive a
        // round trip apart.
        lTripple.setAttribute(FIRST_STR, getFirst() == null ? "" : getFirst().toString());
        lTripple.setAttribute(SECOND_STR, getSecond() == null ? "" : getSecond().toString());
        lTripple.setAttribute(THIRD_STR, third == null ? "" : third.toString());
        return lTripple;
    }
}

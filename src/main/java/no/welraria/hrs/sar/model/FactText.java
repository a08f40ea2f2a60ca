package no.welraria.hrs.sar.model;

import java.util.Calendar;

import no.welraria.hrs.sar.tools.ChangeObject;
import no.welraria.hrs.sar.tools.IDHelper;
import no.welraria.tools.Log;
import no.welraria.tools.Props;
import no.welraria.tools.Tripple;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class reflects a fact containing a normal String Object.
 */
public final class FactText extends Fact {

    /**
     * Starts as an empty string, but a constructor argument or a later change may set it to null.
     */
    private String value = "";
    private String oldValue = null;

    /**
     * Creates a FactText with the following data fields.
     *
     * @param aBusName BusinessName.
     * @param aItemName ItemName.
     * @param aPos1 First position.
     * @param aPos2 Second position.
     * @param aLabel Label.
     * @param aValue containing the string value
     */
    public FactText(String aBusName,
            String aItemName,
            int aPos1,
            int aPos2,
            String aLabel,
            boolean aCompulsory,
            String aRelation,
            boolean aEdit,
            String aObjId,
            int aVersion,
            String aValue) {

        super(aBusName,
                aItemName,
                aPos1,
                aPos2,
                aLabel,
                aCompulsory,
                aRelation,
                aEdit,
                aObjId,
                aVersion);

        value = aValue;

    }

    public FactText(String aBusName,
            String aItemName,
            int aPos1,
            int aPos2,
            String aLabel,
            boolean aCompulsory,
            String aRelation,
            boolean aEdit,
            String aObjId,
            int aVersion) {

        super(aBusName,
                aItemName,
                aPos1,
                aPos2,
                aLabel,
                aCompulsory,
                aRelation,
                aEdit,
                aObjId,
                aVersion);

    }

    /*====================================================================*/

    /*
     * Method to test that String values are identical.
     *
     * @param o The object to compare with.
     * @return true if object values are identical, otherwise false.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }

        FactText that = (FactText) o;

        // Equality uses ID, original ID, label and value only; other fields from the parent class
        // such as positions and version are ignored. hashCode is not overridden here, so equal
        // objects may hash differently unless the parent class handles it.
        if (!getID().equals(that.getID())) {
            return false;
        }

        if (!getOrigId().equals(that.getOrigId())) {
            return false;
        }

        if (!getLabel().equals(that.getLabel())) {
            return false;
        }

        // The value may be null, because the second constructor and the setters allow null.
        if (value == null ? that.getValueAsString() != null : !value.equals(that.getValueAsString())) {
            return false;
        }

        return true;
    }

    /*====================================================================*/

    /**
     * Sets a new String value.
     *
     * @param aValue The new String value.
     */
    public void setStringValue(String aValue) {
        // This does not assign the field; the value changes only when a change comes back through
        // newChange.
        changeOut(aValue, LAST_CHANGE);
    }

    public void setStringValue(String aValue,
            long aTime,
            String aComment) {
        // The time is wrapped so it can travel inside the Tripple and be read back as a Long in
        // changeOut.
        changeOut(new Tripple(aValue,
                new Long(aTime),
                aComment),
                LAST_CHANGE);
    }

    /*====================================================================*/

    @Override
    public void setValueEqual(Fact aFact) {
        try {
            // A fact of another type fails the cast and is only logged, so no update is sent.
            FactText lFactText = (FactText) aFact;
            changeOut(lFactText.getValue(), LAST_CHANGE);
        } catch (Exception e) {
            Log.printStackTrace(e);
        }
    }

    /**
     * Returns a string representation of the Fact object.
     *
     * @return String
     */
    @Override
    public String getValueAsString() {
        return toString();
    }

    /*===========================================================*/

    /**
     * Returns String value.
     *
     * @return String
     */
    @Override
    public Object getValue() {
        return toString();
    }

    /*===========================================================*/
    /**
     * Returns Fact value as an XML element according to DistributedModelofTerms.dtd
     *
     * @return element
     */
    @Override
    public Element getFactAsXmlElement(Document aDoc) {
        // The text_fact child goes inside the basis element built by the parent class, and the
        // value is written as an attribute.
        Element factEl = super.getBasisAsXmlElement(aDoc);
        Element lNode = factEl.getOwnerDocument().createElement(
                "text_fact");
        lNode.setAttribute("value", value);

        factEl.appendChild(lNode);

        return factEl;
    }

    /**
     * Returns String value as an XML element according to DistributedModelofTerms.dtd
     *
     * @param aElem element where the value is grabbed from.
     * @param owner document for identification
     * @return Element
     */
    @Override
    public Element getFactAsXmlElement(Element aElem, Document owner) {
        Element factEl = getFactAsXmlElement(owner);

        // The value is taken from the first text_fact child of the given element; if there is
        // none, item(0) returns null and the getAttribute call throws NullPointerException.
        Element lNf = (Element) aElem.getElementsByTagName("text_fact").item(0);
        String val = lNf.getAttribute("value");
        Element lNode = (Element) factEl.getElementsByTagName("text_fact").item(0);
        lNode.setAttribute("value", val);
        return factEl;
    }

    /*===========================================================*/

    /**
     * Returns the type of DataFab, Fact is a reflection of.
     *
     * @return The type of DataFab.
     */
    @Override
    public String getType() {
        return "Tekst";
    }

    /**
     * Returns the type of DataFab, Fact is a reflection of.
     *
     * @return The type of DataFab.
     */
    @Override
    public int getIntType() {
        return 7;
    }

    /**
     * Returns the value as an HTML representation.
     *
     * @return value as an HTML representation.
     */
    @Override
    public String toHTML() {
        return toString();
    }

    /**
     * Returns the value as a String.
     *
     * @return value as a String.
     */
    @Override
    public String toString() {
        return value;
    }

    /*
     * Applies a change to the local model: stores the previous value, takes the new string from
     * the change object and notifies listeners.
     */
    @Override
    public void newChange(ChangeObject changeObj) {
        // The previous value is kept before overwriting so one step of history is available after
        // each applied change.
        oldValue = value;
        value = changeObj.getNewString();

        // Send the change.
        notifyListeners();
    }

    /**
     * Creates a string describing the change.
     *
     * @param changeObj the change to describe
     * @return String value string that symbolizes the change on this object
     */
    @Override
    String createChangeString(ChangeObject changeObj) {
        return getLabel() + ":" + changeObj.getNewString();
    }

    /*
     * Creates outbounds on the model.
     */
    @Override
    public void createOut() {
        changeOut(null, LAST_CREATE);
    }

    /*===========================================================*/
    /**
     * Sets fact, with same label and value, to this object contents.
     *
     * @param aFact Fact to set from.
     */
    @Override
    public void copyValue(Fact aFact) {
        try {
            FactText lFactString = (FactText) aFact;
            // Copies the other fact's value directly without sending a change or notifying
            // listeners; a different fact type is caught and logged, leaving this value unchanged.
            value = (String) lFactString.getValue();
        } catch (Exception e) {
            Log.printStackTrace(e);
        }
    }

    /**
     * Builds the change document and sends it through the owner.
     * Action 0 creates a new object, action 1 sends an update of the value.
     */
    @Override
    void changeOut(Object aObject,
            int last_action) {
        // Action 0 builds a creation document through createNewOut; action 1 builds an "update"
        // carrying the current value as "from" and the requested value as "to"; any other action
        // builds nothing and sends nothing.
        Document doc = getOwner().getDocumentBuilder().newDocument();
        String strVal;
        switch (last_action) { // 0 used for new
            case LAST_CREATE:
                createNewOut(doc);
                break;
            case LAST_CHANGE: {
                Element rt = doc.createElement("update");
                // The timestamp is the current time in milliseconds since the epoch, written as a
                // decimal string.
                rt.setAttribute("datetime_data",
                                "" + Calendar.getInstance().getTime().getTime());
                Element updObj = doc.createElement("update_object");
                updObj.setAttribute("id", getItemName());
                updObj.setAttribute("origId", getOrigId());
                // "7" matches getIntType, so receivers can read the fact type from the update
                // document.
                updObj.setAttribute("fact_type", "7");
                updObj.setAttribute("fieldType", "5"); // value
                updObj.setAttribute("field", "");
                updObj.setAttribute("changed_by", System.getProperty("user.name"));
                updObj.setAttribute("changed_on_location",
                                 Props.getProperty("sara.local.location"));

                // A Tripple carries value, given time and comment.
                if (aObject instanceof Tripple) {
                    // The first element is the new value, the second the given time in
                    // milliseconds, and the third the comment; a null time throws
                    // NullPointerException when converted to a string.
                    strVal = (String) ((Tripple) aObject).getFirst();
                    Long lTime = (Long) ((Tripple) aObject).getSecond();
                    String comment = (String) ((Tripple) aObject).getThird();
                    updObj.setAttribute("given_time", lTime.toString());
                    updObj.setAttribute("comment", comment);
                } else {
                    strVal = (String) aObject;
                }

                // The first string_data holds the value before the change and the second the
                // requested value, so this method must run before the field is overwritten;
                // calling it after assignment would send identical from and to values.
                Element eFrom = doc.createElement("string_data");
                eFrom.setAttribute("string_val", value);

                Element eTo = doc.createElement("string_data");
                eTo.setAttribute("string_val", strVal);

                updObj.appendChild(eFrom);
                updObj.appendChild(eTo);
                rt.appendChild(updObj);
                doc.appendChild(rt);
                // Without an owner the update document is built but never sent, so the change is
                // silently dropped.
                if (hasOwner()) {
                    getOwner().send(65547,
                                    getIdOfRelatedOperation(),
                                    "ALL",
                                    doc,
                                    IDHelper.getLocationOfOperation(getIdOfRelatedOperation()));
                }
                break;
            }
            default:
        }
    }

    /*===========================================================*/
    /**
     * Sets new randomized value. Used for testing purposes.
     */
    @Override
    public void createRandomChange() {
        // The current time makes each generated value differ from the previous one.
        setStringValue("Changed " + System.currentTimeMillis());
    }

    /*===========================================================*/
    /**
     * Returns <code>true</code> if the passed in value is valid.
     *
     * @return TRUE if the passed in value is valid
     *
     */
    @Override
    public boolean isValid(Object aValue) {
        // Every value is accepted, including null.
        return true;
    }

    /*===========================================================*/
    /**
     * Sets the passed in value as this Facts value.
     *
     * @param aValue The value to set.
     */
    @Override
    public void setFactValue(Object aValue) {

        // The update is sent while the field still holds the old value, then the field is set
        // locally, so the sent from value is the previous one. A non-String argument throws
        // ClassCastException here, before anything is sent.
        String val = (String) aValue;
        setStringValue(val);
        value = val;

    }

    /* ====================================================================== */

    /**
     * Sets value and notifies listeners without sending a change.
     *
     * @param aValue Value to set.
     */
    public void setValueAndNotify(String aValue) {
        // Unlike setStringValue, this changes only the local value and builds no update document.
        value = aValue;
        notifyListeners();
    }

}

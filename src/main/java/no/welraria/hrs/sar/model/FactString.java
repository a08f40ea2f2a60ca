package no.welraria.hrs.sar.model;

import java.util.Calendar;
import java.util.Date;

import no.welraria.hrs.sar.tools.ChangeObject;
import no.welraria.hrs.sar.tools.IDHelper;
import no.welraria.tools.Log;
import no.welraria.tools.Props;
import no.welraria.tools.Tripple;

import org.tordetor.saraccess.model.SarFactString;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * <p>
 * Description: The class <b>FactString</b> is an implementation of the class fact with string as value.
 * </p>
 */
public final class FactString extends Fact implements SarFactString {
  /**
   * Public constant; not read anywhere in this class.
   */
  public final static String ACTIVATEID = "0000001044";
  private String value = "";
  private String oldValue = "";
  
  /** Creates a new string fact.
   * @param aBusName The business object ID.
   * @param aItemName The item ID.
   * @param aPos1 The row in the information box.
   * @param aPos2 The column in the information box.
   * @param aLabel The label of the fact.
   * @param aCompulsory Tells if the fact is compulsory.
   * @param aRelation How the field is related to the information box.
   * @param aEdit Tells if the fact is editable.
   * @param aOrigId The fact original ID.
   * @param aVersion The version number of the fact.
   * @param aValue The value of the fact.
   */
  public FactString(String aBusName, String aItemName, int aPos1, int aPos2, String aLabel, boolean aCompulsory, String aRelation, boolean aEdit, String aOrigId, int aVersion, String aValue) {
    super(aBusName, aItemName, aPos1, aPos2, aLabel, aCompulsory, aRelation, aEdit, aOrigId, aVersion);
    value = aValue;
    // Any value that is not blank marks the fact as changed; a null aValue throws
    // NullPointerException here.
    if (!value.trim().equals(""))
      factChanged = true;
  }
  
  /** Creates a new empty string fact.
   * @param aBusName The business object ID.
   * @param aItemName The item ID.
   * @param aPos1 The row in the information box.
   * @param aPos2 The column in the information box.
   * @param aLabel The label of the fact.
   * @param aCompulsory Tells if the fact is compulsory.
   * @param aRelation How the field is related to the information box.
   * @param aEdit Tells if the fact is editable.
   * @param aOrigId The fact original ID.
   * @param aVersion The version number of the fact.
   */
  public FactString(String aBusName, String aItemName, int aPos1, int aPos2, String aLabel, boolean aCompulsory, String aRelation, boolean aEdit, String aOrigId, int aVersion) {
    super(aBusName, aItemName, aPos1, aPos2, aLabel, aCompulsory, aRelation, aEdit, aOrigId, aVersion);
  }
  
  public boolean copyAdm(Element aElem) {
    super.copyAdm(aElem);
    Element strEl = (Element) aElem.getElementsByTagName("str_fact").item(0);
    // Returns false with no str_fact child, but the base administrative data has already been
    // copied by then.
    if (strEl == null)
      return false;
    else {
      value = strEl.getAttribute("value");
      return true;
    }
  }
  
  public void setStringValue(String aValue, long aTime, String aComment) {
    // Compares against the new value, so a null aValue throws NullPointerException, unlike the
    // setter that uses isValueDifferent.
    if (!aValue.equals(value)) {
      changeOut(new Tripple(aValue, new Long(aTime), aComment), LAST_CHANGE);
    }
  }
  
  public void setStringValue(String aValue, boolean distributeChange) {
    if (isValueDifferent(aValue)) {
      if (distributeChange) {
        changeOut(aValue, LAST_CHANGE);
      } else {
        value = aValue;
        notifyListeners();
      }
    }
  }
  
  /**
   * Treats null and "" as the same value, so changing between them is not a change. Otherwise it
   * is plain equals, for example "a" against "a " counts as different.
   */
  protected boolean isValueDifferent(String aValue) {
    // look out for null and "" equality
    boolean isNewEmptyOrNull = (aValue == null || aValue.length() == 0);
    boolean isValueEmptyOrNull = (value == null || value.length() == 0);

    if (isValueEmptyOrNull != isNewEmptyOrNull) {
      return true;
    } else if (isNewEmptyOrNull && isValueEmptyOrNull)
      return false;

    if (aValue != null && !aValue.equals(value)) {
      return true;
    }
    if (value != null && !value.equals(aValue)) {
      return true;
    }
    return false;
  }
  
  public void setStringValue(String aValue, Calendar aDate, String aComment, boolean distributeChanges) {
    if (!aValue.equals(value)) {
      if (distributeChanges) {
        changeOut(new Tripple(aValue, Long.valueOf(aDate.getTimeInMillis()), aComment), LAST_CHANGE);
      } else {
        value = aValue;
        notifyListeners();
      }
    }
  }
  
  public String getStringValue() {
    return value;
  }

  public void setValueAndNotify(final String aValue) {
    value = aValue;
    notifyListeners();
  }

  public void setDefaultValue(final String aValue) {
    value = aValue;
  }
  
  public String getValueAsString() {
    return toString();
  }
  
  public void setValue(String aValue) {
    setStringValue(aValue, true);
  }
  
  public void setValue(String aValue, Date aDate, String aComment) {
    setStringValue(aValue, aDate.getTime(), aComment);
  }
  
  public Object getValue() {
    return toString();
  }
  
  public String toHTML() {
    return toString();
  }
  
  public String toString() {
    return value;
  }
  
  public void newChange(ChangeObject changeObj) {
    oldValue = value;
    value = changeObj.getNewString();
    notifyListeners();
  }
  
  String createChangeString(ChangeObject changeObj) {
    return getLabel() + ":" + changeObj.getNewString();
  }

  public void createOut() {
    changeOut(null, LAST_CREATE);
  }
  
  void changeOut(Object aObject, int last_action) {
    Document doc = getOwner().getDocumentBuilder().newDocument();
    switch (last_action) {
      case LAST_CREATE:
        createNewOut(doc);
        break;
      case LAST_CHANGE:
        Element rt = doc.createElement("update");
        rt.setAttribute("datetime_data", "" + Calendar.getInstance().getTime().getTime());
        Element updObj = doc.createElement("update_object");
        updObj.setAttribute("id", getItemName());
        updObj.setAttribute("origId", getOrigId());
        updObj.setAttribute("fact_type", "2");
        updObj.setAttribute("fieldType", "5");
        updObj.setAttribute("field", "");
        updObj.setAttribute("changed_by", System.getProperty("user.name"));
        updObj.setAttribute("changed_on_location", Props.getProperty("sara.local.location"));
        
        String strVal;
        // As in the numerical fact, aObject is either a Tripple (String, Long time in ms, String
        // comment) or a bare String.
        if (aObject instanceof Tripple) {
          strVal = (String) ((Tripple) aObject).getFirst();
          Long lTime = (Long) ((Tripple) aObject).getSecond();
          String comment = (String) ((Tripple) aObject).getThird();
          updObj.setAttribute("given_time", lTime.toString());
          updObj.setAttribute("comment", comment);
        } else {
          strVal = (String) aObject;
        }
        Element eFrom = doc.createElement("string_data");
        eFrom.setAttribute("string_val", value);
        Element eTo = doc.createElement("string_data");
        eTo.setAttribute("string_val", strVal);
        updObj.appendChild(eFrom);
        updObj.appendChild(eTo);
        rt.appendChild(updObj);
        doc.appendChild(rt);
        // Only facts attached to an owner send the update
        if (hasOwner()) {
          getOwner().send(65547, getIdOfRelatedOperation(), "ALL", doc, IDHelper.getLocationOfOperation(getIdOfRelatedOperation()));
        }
        break;
    }
  }
  
  public Element getFactAsXmlElement(Document aDoc) {
    Element factEl = super.getBasisAsXmlElement(aDoc);
    Element lNode = factEl.getOwnerDocument().createElement("str_fact");
    // An empty value is left out of the element; a null value throws NullPointerException here.
    if (!value.equals(""))
      lNode.setAttribute("value", value);
    factEl.appendChild(lNode);
    return factEl;
  }
  
  public Element getFactAsXmlElement(Element aElem, Document owner) {
    Element factEl = getFactAsXmlElement(owner);
    Element lNf = (Element) aElem.getElementsByTagName("str_fact").item(0);
    String val = lNf.getAttribute("value");
    Element lNode = (Element) factEl.getElementsByTagName("str_fact").item(0);
    lNode.setAttribute("value", val);
    return factEl;
  }
  
  public void copyValue(Fact aFact) {
    try {
      FactString lFactString = (FactString) aFact;
      value = (String) lFactString.getValue();
    } catch (Exception e) {
      Log.printStackTrace(e);
    }
  }
  
  public void setValueEqual(Fact aFact) {
    try {
      FactString lFactString = (FactString) aFact;
      changeOut(lFactString.getValue(), LAST_CHANGE);
    } catch (Exception e) {
      Log.printStackTrace(e);
    }
  }

  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    FactString that = (FactString) o;

    if (!getID().equals(that.getID())) return false;
    if (!getOrigId().equals(that.getOrigId())) return false;

    // Uses the same null and "" rule as the setters, so a fact holding null equals one holding "".
    return !isValueDifferent(that.getStringValue());
  }

  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + (value != null ? value.hashCode() : 0);
    // hashCode also uses oldValue and separates null from "", which equals does not, so equal
    // facts can give different hash codes.
    result = 31 * result + (oldValue != null ? oldValue.hashCode() : 0);
    return result;
  }


  public String getType() {
    return "Streng";
  }
  
  public int getIntType() {
    return 2;
  }
  
  public void createRandomChange() {
    setStringValue("Changed " + System.currentTimeMillis(), true);
  }
  
  public boolean isValid(final Object aValue) {
    // Every value is accepted here; setFactValue casts it to String without any checks.
    return true;
  }
  
  public void setFactValue(Object aValue) {
    String val = (String) aValue;
    setStringValue(val, true);
    // Sets the value right after distributing, as the numerical fact does.
    value = val;
  }
}

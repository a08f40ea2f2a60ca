package no.welraria.hrs.sar.model;

import java.math.BigDecimal;
import java.util.Calendar;

import no.welraria.hrs.sar.tools.ChangeObject;
import no.welraria.hrs.sar.tools.IDHelper;
import no.welraria.tools.Log;
import no.welraria.tools.Props;
import no.welraria.tools.Tripple;

import org.tordetor.saraccess.model.SarFactNumerical;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * <p>
 * Description: The class <strong>FactNumerical</strong> is an implementation of the class fact with numeral value.
 * </p>
 */
public final class FactNumerical extends Fact implements SarFactNumerical {
  private double minValue;
  private double maxValue;
  private int numDec;
  /**
   * NaN marks "no value yet"; toString shows it as an empty string and getFactAsXmlElement leaves
   * out the value attribute while it holds.
   */
  private double value = Double.NaN;
  private double oldValue = Double.NaN;

  /** Creates a new numerical fact.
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
   * @param aMinValue The minimum value of the fact.
   * @param aMaxValue The maximum value of the fact.
   * @param aDecimal How many decimals the fact must have.
   * @param aValue The value of the fact.
   */
  public FactNumerical(String aBusName, String aItemName, int aPos1, int aPos2, String aLabel, boolean aCompulsory, String aRelation, boolean aEdit, String aOrigId, int aVersion, double aMinValue, double aMaxValue, int aDecimal, double aValue) {
    // Takes the stored value as given, with no check against minValue, maxValue or numDec.
    super(aBusName, aItemName, aPos1, aPos2, aLabel, aCompulsory, aRelation, aEdit, aOrigId, aVersion);
    minValue = aMinValue;
    maxValue = aMaxValue;
    numDec = aDecimal;
    value = aValue;
  }
  
  /** Creates a new numerical fact.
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
   * @param aMinValue The minimum value of the fact.
   * @param aMaxValue The maximum value of the fact.
   * @param aDecimal How many decimals the fact must have.
   */
  public FactNumerical(String aBusName, String aItemName, int aPos1, int aPos2, String aLabel, boolean aCompulsory, String aRelation, boolean aEdit, String aOrigId, int aVersion, double aMinValue, double aMaxValue, int aDecimal) {
    super(aBusName, aItemName, aPos1, aPos2, aLabel, aCompulsory, aRelation, aEdit, aOrigId, aVersion);
    minValue = aMinValue;
    maxValue = aMaxValue;
    numDec = aDecimal;
  }
  
  public void setNumValue(double aValue, boolean distributeChange) {
    // Plain != on doubles: a NaN current value never equals anything, so setting NaN over NaN
    // still goes on to the next overload.
    if (value != aValue)
      setNumValue(aValue, Calendar.getInstance(), "", distributeChange);
  }
  
  public void setNumValue(double aValue, Long aTime, String aComment) {
    // With distribution, value is not touched here; it changes only when the change comes back
    // through newChange.
    if (value != aValue) {
      // The update will be done when the sara system responds with the
      // update command for value.
      changeOut(new Tripple(Double.valueOf(aValue), aTime, aComment), LAST_CHANGE);
    }
  }
  
  public void setNumValue(double aValue, Calendar aTime, String aComment, boolean distributeChange) {
    // Passing false sets the value locally and notifies at once without sending anything; passing
    // true only sends an update and leaves value as it is.
    if (value != aValue) {
      if (distributeChange) {
        changeOut(new Tripple(Double.valueOf(aValue), Long.valueOf(aTime.getTimeInMillis()), aComment), LAST_CHANGE);
      } else {
        value = aValue;
        notifyListeners();
      }
    }
  }
  
  public String getValueAsString() {
    return toString();
  }
  
  public double getDoubleValue() {
    return value;
  }
  
  public Object getValue() {
    // Returns a two-element array, the value and then the number of decimals as a double, for
    // example {12.5, 1.0}.
    double[] data = new double[] { value, numDec };
    return data;
  }
  
  public String toHTML() {
    return toString();
  }
  
  public String toString() {
    // Java's double text form, so 5.0 becomes "5.0"; an exponent form such as "1.0E7" is written out.
    String lString = "" + value;
    if (lString.indexOf('E') != -1)
      lString = new BigDecimal(lString).toPlainString();
    
    // Only a zero decimal count changes the text; for other counts the value is not rounded or
    // padded, so 2.5 with two decimals stays "2.5".
    if (numDec == 0) {
      // Need to change unneeded ending. 5.0 -> 5
      int commaPos = lString.indexOf(".");
      if (commaPos != -1) {
        lString = lString.substring(0, commaPos);
      }
    }

    // just remove NaN
    if (lString.equals("NaN"))
      return "";
    else
      return lString;
  }
  
  /** @return The number of decimals needed.
   */
  public int getNumberOfDecimals() {
    return numDec;
  }
  
  /** @return The maximum value.
   */
  public double getMax() {
    return maxValue;
  }
  
  /** @return The minimum value.
   */
  public double getMin() {
    return minValue;
  }
  
  public void newChange(ChangeObject changeObj) {
    // Keeps the previous value before taking the incoming one.
    oldValue = value;
    value = changeObj.getNewDouble();
    // Falls back to the float field when the double field holds NaN, so a change may carry its
    // number in either form.
    if (Double.isNaN(value)) {
      value = changeObj.getNewFloat();
    }
    notifyListeners();
  }
  
  String createChangeString(ChangeObject changeObj) {
    double newV = changeObj.getNewDouble();
    if (Double.isNaN(newV)) {
      newV = changeObj.getNewFloat();
    }
    return getLabel() + ":" + newV;
  }
  
  public void createOut() {
    changeOut(null, LAST_CREATE);
  }
  
  /**
   * last_action 0 builds a creation message; 1 builds an update carrying the current value as
   * "from" and aObject as "to". Any other code builds a document but sends nothing.
   */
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
        updObj.setAttribute("fact_type", "0");
        updObj.setAttribute("fieldType", "6");
        updObj.setAttribute("field", "");
        updObj.setAttribute("changed_by", System.getProperty("user.name"));
        updObj.setAttribute("changed_on_location", Props.getProperty("sara.local.location"));
        
        Element eFrom = doc.createElement("num_data");
        eFrom.setAttribute("format", "double");
        // The "from" side is the current local value, which is still the old value because the
        // setters do not change it before sending.
        eFrom.setAttribute("num_val", "" + value);
        
        Double aVal;
        // aObject is either a Tripple of (Double value, Long time in ms, String comment) or a bare
        // Double; any other type fails the cast here.
        if (aObject instanceof Tripple) {
          
          aVal = (Double) ((Tripple) aObject).getFirst();
          Long lTime = (Long) ((Tripple) aObject).getSecond();
          String comment = (String) ((Tripple) aObject).getThird();
          updObj.setAttribute("given_time", lTime.toString());
          updObj.setAttribute("comment", comment);
        } else {
          // A null aObject gives "null" as the to-value text.
          aVal = (Double) aObject;
        }
        Element eTo = doc.createElement("num_data");
        eTo.setAttribute("format", "double");
        eTo.setAttribute("num_val", "" + aVal);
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
    Element lNode = factEl.getOwnerDocument().createElement("num_fact");
    lNode.setAttribute("min", "" + getMin());
    lNode.setAttribute("max", "" + getMax());
    lNode.setAttribute("antdec", "" + getNumberOfDecimals());
    if (!Double.isNaN(value))
      lNode.setAttribute("value", "" + value);
    
    factEl.appendChild(lNode);
    return factEl;
  }
  
  public Element getFactAsXmlElement(Element aElem, Document owner) {
    Element factEl = getFactAsXmlElement(owner);
    Element lNf = (Element) aElem.getElementsByTagName("num_fact").item(0);
    // Copies the value from the given element as text, even when it is empty, and then writes min,
    // max and decimals from this fact again.
    String inval = lNf.getAttribute("value");
    Element lNode = (Element) factEl.getElementsByTagName("num_fact").item(0);
    lNode.setAttribute("value", inval);
    lNode.setAttribute("min", "" + getMin());
    lNode.setAttribute("max", "" + getMax());
    lNode.setAttribute("antdec", "" + getNumberOfDecimals());
    return factEl;
  }
  
  public boolean copyAdm(Fact aFact) {
    if (aFact instanceof FactNumerical) {
      super.copyAdm(aFact);
      // Copies only the limits and decimal count, not the value; copyValue does that part.
      minValue = ((FactNumerical) aFact).getMin();
      maxValue = ((FactNumerical) aFact).getMax();
      numDec = ((FactNumerical) aFact).getNumberOfDecimals();
      return true;
    } else {
      return false;
    }
  }
  
  public void copyValue(Fact aFact) {
    try {
      // A fact of another type throws ClassCastException, which is logged and leaves value
      // unchanged.
      FactNumerical lFactNum = (FactNumerical) aFact;
      value = lFactNum.getDoubleValue();
    } catch (Exception e) {
      Log.printStackTrace(e);
    }
  }
  
  public void setValueEqual(Fact aFact) {
    try {
      FactNumerical lFactNum = (FactNumerical) aFact;
      changeOut(Double.valueOf(lFactNum.getDoubleValue()), LAST_CHANGE);
    } catch (Exception e) {
      Log.printStackTrace(e);
    }
  }

  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    FactNumerical that = (FactNumerical) o;

    if (!getID().equals(that.getID())) return false;
    if (!getOrigId().equals(that.getOrigId())) return false;
    
    // Double.compare treats NaN as equal to NaN, so two facts with no value still compare equal.
    if (Double.compare(that.maxValue, maxValue) != 0) return false;
    if (Double.compare(that.minValue, minValue) != 0) return false;
    if (numDec != that.numDec) return false;
    if (Double.compare(that.value, value) != 0) return false;

    return true;
  }

  public int hashCode() {
    int result;
    long temp;
    result = super.hashCode();
    // Maps 0.0 to the bits of +0.0 so that -0.0 and +0.0 hash the same, as the != test is true for
    // neither of them.
    temp = minValue != +0.0d ? Double.doubleToLongBits(minValue) : 0L;
    result = 31 * result + (int) (temp ^ (temp >>> 32));
    temp = maxValue != +0.0d ? Double.doubleToLongBits(maxValue) : 0L;
    result = 31 * result + (int) (temp ^ (temp >>> 32));
    result = 31 * result + numDec;
    temp = value != +0.0d ? Double.doubleToLongBits(value) : 0L;
    result = 31 * result + (int) (temp ^ (temp >>> 32));
    return result;
  }

  public String getType() {
    return "Numerisk";
  }
  
  public int getIntType() {
    return 0;
  }
  
  public void createRandomChange() {
    // Picks a value in [minValue, maxValue) and sends it as an update.
    double val = (Math.random() * (maxValue - minValue)) + minValue;
    setNumValue(val, true);
  }
  
  public java.lang.Integer getIntegerValue() {
    // Rounds half up, so 2.5 gives 3 and -2.5 gives -2; values outside the int range clamp to
    // Integer.MIN_VALUE or MAX_VALUE.
    return Double.isNaN(value) ? null : new Integer((int) Math.round(value));
  }
  
  /**
   * Never returns false: a bad value throws IllegalArgumentException. A null or non-String
   * argument fails the String cast rather than the number parse.
   */
  public boolean isValid(final Object aValue) {
    try {
      double lVal;
      // With zero decimals only whole numbers pass, so "5.0" is rejected while "5" is accepted.
      if (getNumberOfDecimals() == 0)
        lVal = Integer.parseInt((String) aValue);
      else
        lVal = Double.parseDouble((String) aValue);
      
      if (lVal < minValue) {
        throw new IllegalArgumentException("Angitt verdi" + aValue + " er for liten, minste gyldige verdi er" + minValue);
      } else if (lVal > maxValue) {
        throw new IllegalArgumentException("Angitt verdi" + aValue + " er for stor, største gyldige verdi er" + maxValue);
      } else
        return true;
      
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException("Ikke mottatt numerisk verdi");
    }
  }
    
  public void setFactValue(Object aValue) {
    if (isValid(aValue)) {
      // Parsed again as double for the stored value, whichever way the check above parsed it.
      double val = Double.parseDouble((String) aValue);
      setNumValue(val, true);
      // Sets the value locally right after sending, so the fact shows the new value before the
      // update comes back.
      value = val;
    }
  }

  public void setValueAndNotify(float aValue) {
    value = aValue;
    notifyListeners();
  }
}

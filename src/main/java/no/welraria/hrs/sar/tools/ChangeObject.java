/*
 * Holds one recorded change to a field of an object: an old value, a new value, who made it, from
 * which location and when. The XML constructor reads a node whose first two child elements are the
 * old and new values, and fills one or more typed pairs of fields according to the first child's
 * element name. getAsXmlElement writes the pairs back as an update_object element that the
 * constructor can read again. Every pair starts at a sentinel (MIN_VALUE, NaN or null) meaning
 * unset, and the writers skip sentinel values. Float, double and longitude values all share
 * oldDouble and newDouble, so whichever setter runs last decides them.
 */
package no.welraria.hrs.sar.tools;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import no.welraria.hrs.sar.model.FactArea;
import no.welraria.hrs.sar.model.FactDistBearing;
import no.welraria.hrs.sar.model.FactDistMultiRing;
import no.welraria.hrs.sar.model.FactDistRing;
import no.welraria.hrs.sar.model.FactMarineCall;
import no.welraria.hrs.sar.model.FactTrack;
import no.welraria.tools.GetAsXmlElementInterface;
import no.welraria.tools.Log;
import no.welraria.tools.Pair;
import no.welraria.tools.Props;
import no.welraria.tools.Tripple;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ChangeObject
{
    /**
     * Read and parsed once, when the class is loaded; a property value that is not an integer
     * makes class initialisation fail before any instance exists.
     */
    private static final int localLocation = Integer.parseInt(Props.getProperty("sara.local.location"));

    /**
     * Held per instance, like changedBy below. getChangeLocation falls back to the local location
     * when it is null.
     */
    private Integer changedByLocation = null;
    private String changedBy;
    /**
     * Attribute names: the first two are set on the change node, while STRING, DATE and INT are
     * set on the FROM and TO value elements.
     */
    public static final String CHANGELOCATION = "changed_on_location";
    public static final String CHANGEUSER = "changed_by";
    public static final String STRING = "string_val";
    public static final String DATE = "date_val";
    public static final String INT = "int_val";    
    public static final String DEFAULT_FIELD = "default";
    /**
     * Codes for fieldType. In this class they are used only by the switch in toString, and
     * LONG_FIELD has no case there.
     */
    public static final int INTEGER_FIELD = 0;
    public static final int FLOAT_FIELD = 1;
    public static final int LONG_FIELD = 2;
    public static final int LOCATION_FIELD = 3;
    public static final int LIST_FIELD = 4;
    public static final int STRING_FIELD = 5;
    public static final int DOUBLE_FIELD = 6;

    /**
     * Both stay at Long.MIN_VALUE until set; getAsXmlElement writes given_time only when givenTime
     * differs from it.
     */
    private long time = Long.MIN_VALUE;
    private long givenTime = Long.MIN_VALUE;

    private String fieldName = null;
    private int fieldType = -1;  /** fieldType definerer hvilket datasett den er laget fra*/
    /**
     * 99 means no fact type, and getAsXmlElement then omits fact_type. An instance from the
     * default constructor starts at 0, not 99, so it writes fact_type="0" unless setFactType is
     * called; when read back, 0 reaches setFactChange and builds nothing.
     */
    private int factType;

    private String objID = null;
    private String origId = null;

    /**
     * Integer.MIN_VALUE marks an unset int and updateElementIntData skips it, so that exact value
     * can never be written out.
     */
    private int oldInt = Integer.MIN_VALUE;
    private int newInt = Integer.MIN_VALUE;
    /**
     * Shared by float values, double values and longitudes, since setFloatData, setDoubleData,
     * setLocData, setOldLoc and setNewLoc all write here; NaN means unset and is skipped on write.
     */
    private double newDouble = Double.NaN;
    private double oldDouble = Double.NaN;
    private String oldString = null;
    private String newString = null;
    /**
     * Raw lists holding whatever items SARparse.getListData produces; null means no list, and then
     * no list children are written.
     */
    private List oldList = null;
    private List newList = null;
    private long newLong = Long.MIN_VALUE;
    private long oldLong = Long.MIN_VALUE;
    /**
     * setDateData stores -1, not Long.MIN_VALUE, for a missing date_val, so such a side is written
     * back as "-1".
     */
    private long newDateLong = Long.MIN_VALUE;
    private long oldDateLong = Long.MIN_VALUE;
    /**
     * Latitude; whether it is NaN decides whether updateElementLocData writes lat_val and long_val
     * at all.
     */
    private double newLat = Double.NaN;
    private double oldLat = Double.NaN;
    private String comment = null;
    /**
     * Either String arrays read from string_array children or fact objects built by setFactChange;
     * getAsXmlElement picks its output form from their runtime types.
     */
    private Object fromObj = null;
    private Object toObj = null;
    private static final String STRING_ARRAY_NODE = "string_array";
    
    /**
     * Records the current OS user and the local location for this change. It leaves every value
     * field at its "unset" sentinel.
     */
    public ChangeObject()
    {
        changedBy = System.getProperty("user.name");
        // Set explicitly rather than left null, so getAsXmlElement writes changed_on_location for
        // changes created here.
        changedByLocation = Integer.parseInt(Props.getProperty("sara.local.location"));
    }
    
    /**
     * aTime is when the change was received, and it also becomes givenTime when given_time is
     * missing. The list from SARparse.getChildElements must hold at least two elements, the old
     * value first. A numeric attribute that does not parse throws NumberFormatException.
     */
    public ChangeObject(Element aNode, long aTime)
    {
        // DOM getAttribute returns an empty string for a missing attribute, so this check means
        // absent, and changedByLocation then stays null.
        if(!aNode.getAttribute(CHANGELOCATION).equals(""))
        {
            changedByLocation = Integer.parseInt(aNode.getAttribute(CHANGELOCATION));
        }
        changedBy = aNode.getAttribute(CHANGEUSER);
        objID = aNode.getAttribute("id");
        fieldName = aNode.getAttribute("field");
        time = aTime;
        List lChildren = SARparse.getChildElements(aNode);
        String lTimeStr = aNode.getAttribute("given_time");
        comment = aNode.getAttribute("comment");
        origId = aNode.getAttribute("origId");
        if( lTimeStr != null && !lTimeStr.equals("") )
        {
            givenTime = Long.parseLong( lTimeStr );
        }
        else // default ekvivalens
        {
            givenTime = aTime;
        }
        
        // With a string_array pair, both sides become String arrays. No branch below matches that
        // element name, so unless the field is newListAndName, no other value pair is filled.
        Element fromValue = (Element) lChildren.get(0);
        Element toValue = (Element) lChildren.get(1);
        if( fromValue.getNodeName().equals(STRING_ARRAY_NODE) )
        {
        	fromObj = getString(fromValue);
        	toObj = getString(toValue);
        }
        if(!aNode.getAttribute("fieldType").equals(""))
        {
            fieldType = Integer.parseInt(aNode.getAttribute("fieldType"));
        }
        // Default when fact_type is absent.
        factType = 99;
        if(!aNode.getAttribute("fact_type").equals(""))
        {
            factType = Integer.parseInt(aNode.getAttribute("fact_type"));
        }
        // factType = 99 og -1 blir begge ignorert 
        if( factType != 99 && factType >= 0 )
        {
            // Only fact types 8 to 12, and 6 for a whole area (no field), build objects. Any other
            // non-negative value leaves fromObj and toObj untouched.
            setFactChange(aNode, fromValue, toValue, aTime);
        }
        // The field name newListAndName overrides the element-name dispatch: both the list and the
        // string_val attribute are read from the same pair.
        if(fieldName.equals("newListAndName"))
        {
            setListData(fromValue, toValue);
            setStringData(fromValue, toValue);
        }
        else
        {
            // The first child's element name chooses the parser; an unknown name leaves every
            // value pair at its sentinel.
            String objectType = fromValue.getNodeName();
            if(objectType.equals("datetime_data"))
            {
                setDateData(fromValue, toValue);
            }
            else if(objectType.equals("string_data"))
            {
                setStringData(fromValue, toValue);
            }
            else if(objectType.equals("loc_data"))
            {
                setLocData(fromValue, toValue);
            }
            else if(objectType.equals("num_data"))
            {
                setNumData(fromValue, lChildren, aNode, toValue, "num_val");
            }
            else if(objectType.equals("list_data"))
            {
                setListData(fromValue, toValue);
            }
            else if(objectType.equals("FROM"))
            {
                // FROM is what getAsXmlElement writes in its general case, so every kind is read
                // from the same pair. Order matters because setFloatData, setDoubleData and
                // setLocData each overwrite oldDouble and newDouble: for FROM with
                // float_val="2.5", lat_val="60" and long_val="10", oldDouble ends as 10.
                setStringData(fromValue, toValue);
                setIntData(lChildren, aNode, fromValue, toValue, "int_val");
                setFloatData(fromValue, toValue, "float_val");
                // Guarded so that a pair without double_val keeps its float value; setDoubleData
                // would otherwise reset both sides to NaN.
                if(hasAttribute(fromValue, toValue, "double_val"))
                {
                    setDoubleData(fromValue, toValue, "double_val");
                }
                setListData(fromValue, toValue);
                // Guarded for the same reason: setLocData would set oldDouble and newDouble to NaN
                // when no longitude is given.
                if(hasAttribute(fromValue, toValue, "lat_val") || hasAttribute(fromValue, toValue, "long_val"))
                {
                    setLocData(fromValue, toValue);
                }
                setDateData(fromValue, toValue);
            }
        }
    }
    
    /**
     * A missing or empty date_val becomes -1 on that side; a non-numeric value throws
     * NumberFormatException.
     */
    private void setDateData(Element fromValue, Element toValue)
    {
        String lFrom = fromValue.getAttribute(DATE);
        long lFromLong = (!lFrom.equals("") ? Long.parseLong(lFrom) : -1);
        String lTo = toValue.getAttribute(DATE);
        long lToLong = (!lTo.equals("") ? Long.parseLong(lTo) : -1);
        oldDateLong = lFromLong;
        newDateLong = lToLong;
    }
    
    public long getNewDateLong() {
		return newDateLong;
	}
    public long getOldDateLong() {
		return oldDateLong;
	}
    public String getOrigId() {
        return origId;
    }
    public Object getFromObj() {
        return fromObj;
    }
    public Object getToObj() {
        return toObj;
    }
    public void setNewDateLong(long newDateLong) {
		this.newDateLong = newDateLong;
	}
    public void setOldDateLong(long oldDateLong) {
		this.oldDateLong = oldDateLong;
	}
    /**
     * The longitude goes into oldDouble, which the float and double getters also read, so setting
     * a location replaces any float or double value held.
     */
    public void setOldLoc(double latVal, double longVal)
    {
    	this.oldLat = latVal;
    	this.oldDouble = longVal;
    }
    public void setNewLoc(double latVal, double longVal)
    {
    	this.newLat = latVal;
    	this.newDouble = longVal;
    }
    

    /**
     * Each of the four attributes is parsed independently, and a missing one leaves NaN on that
     * side. On write only the latitude is checked, so a latitude without a longitude writes
     * long_val="NaN".
     */
    private void setLocData(Element fromValue, Element toValue)
    {
        double fromLat = Double.NaN, fromLong = Double.NaN, toLat = Double.NaN, toLong =Double.NaN;
        
        if(!fromValue.getAttribute("lat_val").equals(""))
        {
            fromLat = Double.valueOf(fromValue.getAttribute("lat_val"));
        }
        if(!fromValue.getAttribute("long_val").equals(""))
        {
            fromLong = Double.valueOf(fromValue.getAttribute("long_val"));
        }
        if(!toValue.getAttribute("lat_val").equals(""))
        {
            toLat = Double.valueOf(toValue.getAttribute("lat_val"));
        }
        if(!toValue.getAttribute("long_val").equals(""))
        {
            toLong = Double.valueOf(toValue.getAttribute("long_val"));
        }
        oldLat=fromLat;
        oldDouble = fromLong;
        oldDouble = fromLong;
        newLat = toLat;
        newDouble = toLong;
    }
    
    /**
     * The format attribute on the old side alone picks the parser for both sides. Anything other
     * than integer, float or double, including a missing format, reads the values as longs. For
     * format="float" and num_val="1.5", oldDouble becomes 1.5.
     */
    private void setNumData(Element fromValue, List lChildren, Element aNode, Element toValue, String attName)
    {
        if(fromValue.getAttribute("format").equals("integer"))
        {
            setIntData(lChildren, aNode, fromValue, toValue, attName);
        }
        else if(fromValue.getAttribute("format").equals("float"))
        {
            setFloatData(fromValue, toValue, attName);
        }
        else if(fromValue.getAttribute("format").equals("double"))
        {
            setDoubleData(fromValue, toValue, attName);
        }
        else
        {
            setLongData(fromValue, toValue, attName);
        }
    }
    
    /**
     * An empty side keeps Long.MIN_VALUE; a decimal such as "1.5" throws NumberFormatException.
     */
    private void setLongData(Element fromValue, Element toValue, String attName)
    {
        String oldVal = fromValue.getAttribute(attName);
        String newVal = toValue.getAttribute(attName);
        if(oldVal.length() > 0)
        {
            oldLong = Long.parseLong(oldVal);
        }
        if(newVal.length() > 0)
        {
            newLong = Long.parseLong(newVal);
        }
    }
        
    /**
     * True when either side has a non-empty value, so a change from nothing to a value still
     * counts.
     */
    private static boolean hasAttribute(Element fromValue, Element toValue, String attName)
    {
        return !fromValue.getAttribute(attName).equals("") || !toValue.getAttribute(attName).equals("");
    }

    /**
     * A missing string_val gives an empty string rather than null.
     */
    private void setStringData(Element fromValue, Element toValue)
    {
        oldString = fromValue.getAttribute(STRING);
        newString = toValue.getAttribute(STRING);
    }

    /**
     * Fresh lists are passed in for SARparse.getListData to fill, so any lists held before are
     * replaced, not extended.
     */
    private void setListData(Element fromValue, Element toValue)
    {
        ArrayList fromList = new ArrayList();
        ArrayList toList = new ArrayList();
        SARparse.getListData(fromValue, toValue, fromList, toList);
        this.oldList = fromList;
        this.newList = toList;
    }
    /**
     * Each side is written independently, so a change can carry only an old or only a new date.
     */
    private void updateElementDateData(Element fromValue, Element toValue)
    {
        if(oldDateLong != Long.MIN_VALUE)
        {
            fromValue.setAttribute(DATE, "" + oldDateLong);
        }
        if(newDateLong != Long.MIN_VALUE)
        {
            toValue.setAttribute(DATE, "" + newDateLong);
        }
    }
    /**
     * Writes lat_val and long_val as a pair, keyed on latitude alone. In getAsXmlElement it runs
     * after updateElementLongData, so when a latitude is set, its long_val replaces the one
     * written from newLong.
     */
    private void updateElementLocData(Element fromValue, Element toValue)
    {
        if(!Double.isNaN(newLat))
        {
            toValue.setAttribute("lat_val", "" + newLat);
            toValue.setAttribute("long_val", "" + newDouble);
        }
        if(!Double.isNaN(oldLat))
        {
            fromValue.setAttribute("lat_val", "" + oldLat);
            fromValue.setAttribute("long_val", "" + oldDouble);
        }
    }
    /**
     * Parsed as a double into the shared oldDouble and newDouble. An empty or NaN attribute leaves
     * that side NaN, and both fields are overwritten even when both attributes are missing.
     */
    private void setFloatData(Element fromValue, Element toValue, String attName)
    {
        double fromVal = Double.NaN;
        if( !fromValue.getAttribute(attName).equals("") && !fromValue.getAttribute(attName).equals("NaN"))
        {
            fromVal = Double.valueOf(fromValue.getAttribute(attName));
        }
        double toVal = Double.NaN;
        if( !toValue.getAttribute(attName).equals("") && !toValue.getAttribute(attName).equals("NaN"))
        {
            toVal = Double.valueOf(toValue.getAttribute(attName));
        }
        this.oldDouble = fromVal;
        this.newDouble = toVal;
    }
    /**
     * Same parsing as setFloatData, into the same fields; callers differ only in the attribute
     * name they pass.
     */
    private void setDoubleData(Element fromValue, Element toValue, String attName)
    {
        double fromVal = Double.NaN;
        if( !fromValue.getAttribute(attName).equals("") && !fromValue.getAttribute(attName).equals("NaN"))
        {
            fromVal = Double.valueOf(fromValue.getAttribute(attName));
        }
        double toVal = Double.NaN;
        if( !toValue.getAttribute(attName).equals("") && !toValue.getAttribute(attName).equals("NaN"))
        {
            toVal = Double.valueOf(toValue.getAttribute(attName));
        }
        this.oldDouble = fromVal;
        this.newDouble = toVal;
    }
    
    /**
     * When the node has three or more children and no comment attribute, the comment is taken from
     * the string_val of the first string_data element anywhere below the node, in document order.
     * An empty side keeps Integer.MIN_VALUE.
     */
    private void setIntData(List lChildren, Element aNode, Element fromValue, Element toValue, String attName)
    {
        String lComm = null;
        if( lChildren.size() >= 3 )
        {
            if( (comment == null || comment.equals("")) )
            {
                Element lCommentElement = (Element) aNode.getElementsByTagName("string_data").item(0);
                comment = lCommentElement.getAttribute(STRING);
            }
        }
        String oldVal = fromValue.getAttribute(attName);
        String newVal = toValue.getAttribute(attName);
        if(oldVal.length() > 0)
        {
            oldInt = Integer.parseInt(fromValue.getAttribute(attName));
        }
        if(newVal.length() > 0)
        {
            newInt = Integer.parseInt(toValue.getAttribute(attName));
        }
    }

    /**
     * Unlike the other writers, this sets both attributes without any sentinel check.
     */
    private void updateElementStringData(Element fromValue, Element toValue)
    {
        fromValue.setAttribute(STRING, oldString);
        toValue.setAttribute(STRING, newString);
    }
    /**
     * Writes the stored lists as SARparse.getListData reads them: a Tripple as its own element, a
     * point (Pair) as loc_el and any other item as the text of a list_el.
     */
    private void updateElementListData(Element fromValue, Element toValue)
    {
        addListElements(fromValue, oldList);
        addListElements(toValue, newList);
    }
    /**
     * A null list adds nothing. Items are appended in list order, and an item that is neither a
     * Tripple nor a Pair is written through its toString.
     */
    private void addListElements(Element aNode, List aList)
    {
        if(aList == null)
        {
            return;
        }
        Document doc = aNode.getOwnerDocument();
        for(Object lItem : aList)
        {
            Element lElem;
            if(lItem instanceof Tripple)
            {
                lElem = ((Tripple)lItem).getAsXmlElement(doc);
            }
            else if(lItem instanceof Pair)
            {
                lElem = doc.createElement("loc_el");
                lElem.setAttribute("lat", "" + ((Pair)lItem).getFirst());
                lElem.setAttribute("long", "" + ((Pair)lItem).getSecond());
            }
            else
            {
                lElem = doc.createElement("list_el");
                lElem.appendChild(doc.createTextNode("" + lItem));
            }
            aNode.appendChild(lElem);
        }
    }
    /**
     * ownerId comes from the change node, not from the value elements. Type 8 sets only toObj, so
     * fromObj keeps whatever the string_array step left, or null otherwise.
     */
    private void setFactChange(Element parent, Element fromValue, Element toValue, long aTime)
    {
        String ownerId = parent.getAttribute("ownerId");
        if(factType == 8) 
        {
            toObj = new FactTrack(Const.busName,ownerId,toValue );
        }
        else if(factType == 9)
        {
            fromObj = new FactMarineCall(Const.busName,ownerId,fromValue );
            toObj = new FactMarineCall(Const.busName,ownerId,toValue );
        }
        else if(factType == 10)
        {
            fromObj = new FactDistRing(Const.busName,ownerId,fromValue );
            toObj = new FactDistRing(Const.busName,ownerId,toValue );
        }
        else if(factType == 12)
        {
            fromObj = new FactDistMultiRing(Const.busName,ownerId,fromValue );
            toObj = new FactDistMultiRing(Const.busName,ownerId,toValue );
        }
        else if(factType == 11)
        {
            fromObj = new FactDistBearing(Const.busName,ownerId,fromValue );
            toObj = new FactDistBearing(Const.busName,ownerId,toValue );
        }
        else if(factType == 6 && fieldName.equals(""))
        {
            fromObj = new FactArea(Const.busName,ownerId,fromValue );
            toObj = new FactArea(Const.busName,ownerId,toValue );
        }
    }
//****************************** the GETMETHODS...     *****************************************
    public String getNewString()
    {
        return newString;
    }
    public String getComment()
    {
        return comment;
    }
    public String getOldString()
    {
        return oldString;
    }
    public int getNewInt()
    {
        return newInt;    
    }
    public int getOldInt()
    {
        return oldInt;
    }
    /**
     * Narrows the shared double to float, so precision beyond float is lost.
     */
    public float getNewFloat()
    {
        return (float)newDouble;
    }
    public float getOldFloat()
    {
        return (float)oldDouble;
    }
    public double getNewDouble()
    {
        return newDouble;
    }
    public double getOldDouble()
    {
        return oldDouble;
    }
    public double getNewLat()
    {
        return newLat;
    }
    public double getOldLat()
    {
        return oldLat;
    }
    public long getOldLong()
    {
        return oldLong;
    }
    public long getNewLong()
    {
        return newLong;
    }
    public List getNewList()
    {
        return newList;
    }
    public List getOldList()
    {
        return oldList;
    }
    public String getObjID()
    {
        return objID;
    }
    public String getOrigID()
    {
        return origId;
    }
    public String getFieldName()
    {
        return fieldName;
    }
    public int getFieldType()
    {
        return fieldType;
    }
    public String getChangedBy()
    {
        return changedBy;
    }
    /**
     * getAsXmlElement still omits the attribute when none was recorded, so a change that is
     * written and read again keeps falling back to the local location.
     */
    public Integer getChangeLocation()
    {
        if(changedByLocation != null)
        {
            return changedByLocation;
        }
        else
        {
            return localLocation;
        }
    }
    /**
     * Logs the stored location, which may be null, rather than the fallback from
     * getChangeLocation.
     */
    public void printAll() 
    {
        Log.debug("Endringsobjekt for objekt: " + objID);
        if(changedBy.length() > 0)    Log.debug("Endret av" + changedBy +" ved lokasjon" + changedByLocation);
        Log.debug("Feltnavn: " + fieldName);
        Log.debug("Fra int: " + oldInt);
        Log.debug("Til int: " + newInt);
        Log.debug("Fra double: " + oldDouble);
        Log.debug("Til double: " + newDouble);
        Log.debug("Fra floatLat: " + oldLat);
        Log.debug("Til floatLat: " + newLat);
        Log.debug("Fra string: " + oldString);
        Log.debug("Til string: " + newString);

    }
    public void printChange() 
    {
        Log.debug(toString());    
    }
    /**
     * The label comes from fieldType, not from which values are set: the default -1 and LONG_FIELD
     * both print as unsupported, and a location shows only latitudes.
     */
    public String toString()
    {
        String lStr = "\tChangeObject for " + objID + " (field " + fieldName+") ";
        switch(fieldType)
        {  
            case INTEGER_FIELD:
                lStr += "int from " + oldInt + " to " + newInt;
                break;
            case FLOAT_FIELD:
                lStr += "float from " + oldDouble + " to " + newDouble;
                break;
            case DOUBLE_FIELD:
                lStr += "double from " + oldDouble + " to " + newDouble;
                break;
            case LOCATION_FIELD:
                lStr += "pos from " + oldLat + " to " + newLat;
                break;
            case LIST_FIELD:
                lStr += "list from " + oldList + " to " + newList;
                break;
            case STRING_FIELD:
                lStr += "string from " + oldString + " to " + newString;
                break;
            default:
                lStr += " UNSUPPORTED CHANGE FIELD TYPE";
        }
            return lStr;
    }
    public int getFactType()
    {
        return factType;
    }
    public long getTime()
    {
        return time;
    }
    public long getGivenTime()
    {
        return givenTime;
    }
    /**
     * Returns the same field as getFromObj; getToObject likewise mirrors getToObj.
     */
    public Object getFromObject()
    {
        return fromObj;
    }
    public Object getToObject()
    {
        return toObj;
    }
//************************ set-methods **************************
    public void setComment(String comment)
    {
        this.comment = comment;
    }
    public  void setFactType(int factType)
    {
        this.factType = factType;
    }
    public void setFieldName(String fieldName)
    {
        this.fieldName = fieldName;
    }
    public void setFieldType(int fieldType)
    {
        this.fieldType = fieldType;
    }
    public void setFromObj(Object fromObj)
    {
        this.fromObj = fromObj;
    }
    public void setGivenTime(long givenTime)
    {
        this.givenTime = givenTime;
    }
    /**
     * Widens the float into the shared newDouble, replacing any double or longitude held there.
     */
    public void setNewFloat(float newFloat)
    {
        newDouble = newFloat;
    }
    public void setNewFloatLat(double newFloatLat)
    {
        this.newLat = newFloatLat;
    }
    public void setNewInt(int newInt)
    {
        this.newInt = newInt;
    }
    public void setNewList(List newList)
    {
        this.newList = newList;
    }
    public void setNewLong(long newLong)
    {
        this.newLong = newLong;
    }    
    public void setNewString(String newString)
    {
        this.newString = newString;
    }
    public void setObjID(String objID)
    {
        this.objID = objID;
    }
    public void setOldFloat(float oldFloat)
    {
        oldDouble = oldFloat;
    }
    public void setNewDouble(double aNewDouble)
    {
        newDouble = aNewDouble;
    }
    public void setOldDouble(double aOldDouble)
    {
        oldDouble = aOldDouble;
    }
    public void setOldLat(double oldFloatLat)
    {
        this.oldLat = oldFloatLat;
    }
    public void setOldInt(int oldInt)
    {
        this.oldInt = oldInt;
    }
    public void setOldList(List oldList)
    {
        this.oldList = oldList;
    }
    public void setOldLong(long oldLong)
    {
        this.oldLong = oldLong;
    }       
    public void setOldString(String oldString)
    {
        this.oldString = oldString;
    }
    public void setOrigId(String origId)
    {
        this.origId = origId;
    }
    public void setTime(long time)
    {
        this.time = time;
    }    
    public void setToObj(Object toObj)
    {
        this.toObj = toObj;
    }
    /**
     * The attributes mirror those the XML constructor reads. comment and origId are set as held,
     * while the location, given_time and fact_type are each written only when set.
     */
    public Element getAsXmlElement(Document doc) 
    {
        Element aNode = doc.createElement("update_object");
        // The current wall-clock time at the moment of writing, not the time field.
        aNode.setAttribute("datetime_data",""+Calendar.getInstance().getTime().getTime());
        aNode.setAttribute("id",objID);
        if( changedByLocation != null ) aNode.setAttribute(CHANGELOCATION, ""+changedByLocation);
        aNode.setAttribute(CHANGEUSER, changedBy);
        aNode.setAttribute("field", fieldName);
        if( givenTime != Long.MIN_VALUE ) aNode.setAttribute("given_time", ""+givenTime);
        aNode.setAttribute("comment", comment);
        aNode.setAttribute("origId", origId);
        if( factType != 99 ) aNode.setAttribute("fact_type", ""+factType);
        Element fromNode = null;
        Element toNode = null;
        // The form is chosen by fromObj for fact objects and by toObj for strings; when fromObj
        // implements GetAsXmlElementInterface, toObj is cast to it as well.
        if( fromObj instanceof GetAsXmlElementInterface)
        {
            fromNode = ((GetAsXmlElementInterface)fromObj).getAsXmlElement(doc);
            toNode = ((GetAsXmlElementInterface)toObj).getAsXmlElement(doc);
        }
        else if( toObj instanceof String || toObj instanceof String[])
        {
        	fromNode = createStringNode(fromObj, doc);
        	toNode = createStringNode(toObj, doc);
        }
        else
        {
            // Writes every pair into one FROM and one TO element, matching the FROM branch of the
            // constructor. float_val and double_val both come from oldDouble and newDouble, and
            // updateElementLocData runs after updateElementLongData.
            fromNode = doc.createElement("FROM");
            toNode = doc.createElement("TO");
            updateElementStringData(fromNode, toNode);
            updateElementIntData(fromNode, toNode, INT);
            updateElementLongData(fromNode, toNode, "long_val");
            updateElementFloatData(fromNode, toNode, "float_val");
            updateElementDoubleData(fromNode, toNode, "double_val");
            updateElementListData(fromNode, toNode);
            updateElementLocData(fromNode, toNode);
            updateElementDateData(fromNode, toNode);
        }
        aNode.appendChild(fromNode);
        aNode.appendChild(toNode);
        return(aNode);
    }

	/**
	 * Writes each string as the text of an element child, in array order, which getString reads
	 * back; the object is cast to String[].
	 */
	private Element createStringNode(Object toObj, Document doc) {
		Element strEl = doc.createElement(STRING_ARRAY_NODE);
		String[] strs = (String[]) toObj;
		for (String str : strs) {
			Element el = doc.createElement("element");
			el.appendChild(doc.createTextNode(str));
			strEl.appendChild(el);
		}
		return strEl;
	}

	/**
	 * Reads the text of each element. An empty element gives an empty string.
	 */
	private String[] getString(Element aNode) {
		// getElementsByTagName matches at any depth and in document order, so the array keeps the
		// order in which it was written.
		NodeList nl = aNode.getElementsByTagName("element");
		String[] arr = new String[nl.getLength()];
		for (int i = 0; i < nl.getLength(); i++) {
			String nodeVal = nl.item(i).getTextContent();
			arr[i] = nodeVal;
		}
		return arr;
	}
    /**
     * Writes the shared double under the given name; a NaN side is skipped, so it reads back as
     * NaN.
     */
    private void updateElementFloatData(Element fromNode, Element toNode, String attName)
    {
        if(!Double.isNaN(oldDouble))
        {
            fromNode.setAttribute(attName, ""+oldDouble);
        }
        if(!Double.isNaN(newDouble))
        {
            toNode.setAttribute(attName, ""+newDouble);
        }
    }
    private void updateElementDoubleData(Element fromNode, Element toNode, String attName)
    {
        if(!Double.isNaN(oldDouble))
        {
            fromNode.setAttribute(attName, ""+oldDouble);
        }
        if(!Double.isNaN(newDouble))
        {
            toNode.setAttribute(attName, ""+newDouble);
        }
    }
    /**
     * Each side is written only when it differs from Integer.MIN_VALUE.
     */
    private void updateElementIntData(Element fromNode, Element toNode, String attName)
    {
        if(oldInt != Integer.MIN_VALUE)
        {
            fromNode.setAttribute(attName, ""+oldInt);
        }
        if(newInt != Integer.MIN_VALUE)
        {
            toNode.setAttribute(attName, ""+newInt);
        }
    }

    /**
     * Each side is written only when it differs from Long.MIN_VALUE.
     */
    private void updateElementLongData(Element fromNode, Element toNode, String attName)
    {
        if(oldLong != Long.MIN_VALUE)
        {
            fromNode.setAttribute(attName, ""+oldLong);
        }
        if(newLong != Long.MIN_VALUE)
        {
            toNode.setAttribute(attName, ""+newLong);
        }
    }

}

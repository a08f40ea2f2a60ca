/*
 * Holds an ordered list of track positions together with a speed, a name, a style string, a
 * numeric type and the id of an attached resource. It builds itself from, and writes itself to, a
 * "track_fact" XML element. Most edits (addPos, removePos, changeTrack, setValueEqual,
 * attachToResource and setTrack with distribution) leave local state alone. Instead they build an
 * "update" document that holds the current state and the proposed state, and send it through the
 * owner. Local state is replaced when newChange later receives the change object. Non-distributed
 * setTrack calls, deleteEl and removeString change the list directly and notify listeners.
 */
package no.welraria.hrs.sar.model;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import no.welraria.geo.PositionOccurrence;
import no.welraria.hrs.sar.tools.ChangeObject;
import no.welraria.hrs.sar.tools.Const;
import no.welraria.hrs.sar.tools.IDHelper;
import no.welraria.tools.Base64;
import no.welraria.tools.Log;
import no.welraria.tools.Pair;
import no.welraria.tools.Props;
import no.welraria.tools.Tripple;
import no.welraria.tools.XmlTool;

import org.tordetor.saraccess.model.SarFactTrack;
import org.tordetor.saraccess.model.TimePos;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;


/**
 * The Track consists of an arbitrary number of PositionOccurrence objects for presentation
 * on a map.
 */
public final class FactTrack extends Fact implements SarFactTrack {

    /**
     * Type value that getFactAsXmlElement leaves out of the XML, and the value the type field
     * keeps when the XML has no type attribute, so a default track round-trips without the
     * attribute.
     */
    public static final int TYPE_DEFAULT = 0;

    /**
     * Stores the given list reference as is. Style, type and name keep their field defaults of "",
     * 0 and "".
     */
    public FactTrack( String aBusName
			, String aItemName
			, int aPos1
			, int aPos2
			, String aLabel
			, boolean aCompulsory
			, String aRelation
			, boolean aEdit
			, String aOrigId
			, int aVersion
			, List aList 
			, Integer aSpeed
			, String aAttachedTo
			) {
	super( aBusName
		, aItemName
		, aPos1
		, aPos2
		, aLabel
		, aCompulsory
		, aRelation
		, aEdit
		, aOrigId
		, aVersion
		);
	locationList = aList;
	speed = aSpeed;
	attachedTo = aAttachedTo;
    }

  /**
   * Short form: uses Const.busName, positions 999/999, not compulsory, empty relation, editable,
   * version 1. Speed and attachedTo stay null.
   */
  public FactTrack(String id, String aLabel,  List aList, String origId) {
    super(Const.busName,
          id,
          999, 999,
          aLabel,
          false, "", true, origId, 1);
    locationList = aList;
  }

  /**
   * Delegates to the base constructor, then sets style and type, which that constructor leaves at
   * their defaults.
   */
  public FactTrack( String aBusName
			, String aItemName
			, int aPos1
			, int aPos2
			, String aLabel
			, boolean aCompulsory
			, String aRelation
			, boolean aEdit
			, String aOrigId
			, int aVersion
			, List aList 
			, int aType
			, String aStyle
			, Integer aSpeed
			, String aAttachedTo
			) {
	this( aBusName
		, aItemName
		, aPos1
		, aPos2
		, aLabel
		, aCompulsory
		, aRelation
		, aEdit
		, aOrigId
		, aVersion
		, aList 
		, aSpeed
		, aAttachedTo
		);
	style = aStyle;
	type = aType;
    }

  /**
   * Adds the display name. changeOut and setTrack use this form to build the proposed "to" state
   * of an update.
   */
  public FactTrack( String aBusName
			, String aItemName
			, int aPos1
			, int aPos2
			, String aLabel
			, boolean aCompulsory
			, String aRelation
			, boolean aEdit
			, String aOrigId
			, int aVersion
			, List aList 
			, int aType
			, String aStyle
			, Integer aSpeed
			, String aAttachedTo
			, String aName
			) {
	this( aBusName
		, aItemName
		, aPos1
		, aPos2
		, aLabel
		, aCompulsory
		, aRelation
		, aEdit
		, aOrigId
		, aVersion
		, aList 
		, aType
		, aStyle
		, aSpeed
		, aAttachedTo
		);
	name = aName;
    }

  /**
   * Requires aElem to contain a track_fact element; item(0) is otherwise null and the first
   * getAttribute call fails.
   */
  public FactTrack( String aBusName
			, String aOwnerId
			, Element aElem
			) {
    super( aBusName
		, aOwnerId
		, aElem
		);
    Element typeNode =  (Element) aElem.getElementsByTagName("track_fact").item(0);
    // DOM getAttribute returns "" for a missing attribute, so an absent speed leaves the field
    // null. A non-numeric value throws NumberFormatException.
    if( !typeNode.getAttribute( "speed").equals("")) {
	speed = new Integer( typeNode.getAttribute( "speed"));
    }
    if( !typeNode.getAttribute( "attached_to").equals("")) {
	attachedTo = typeNode.getAttribute( "attached_to");
    }
    if( !typeNode.getAttribute( "name").equals("")) {
	name = typeNode.getAttribute( "name");
    }
    if( !typeNode.getAttribute( "style").equals("")) {
	style = typeNode.getAttribute( "style");
			// The style is written Base64-encoded by getFactAsXmlElement. If decoding throws
			// IOException, style keeps the raw attribute text.
			try {
				style = new String(Base64.decode(style));
			} catch (IOException e) {
			}
    }
    if( !typeNode.getAttribute( "type").equals("")) {
	type = Integer.parseInt( typeNode.getAttribute( "type"));
    }

    // position_occurrence elements are preferred, and pos_occ is read only when none exist.
    // getElementsByTagName matches descendants at any depth.
    locationList = new ArrayList();
    NodeList choiceItems = typeNode.getElementsByTagName("position_occurrence");
    if((choiceItems == null) || (choiceItems.getLength() == 0)) {
	choiceItems = typeNode.getElementsByTagName("pos_occ");
    }
    for (int i = 0; i < choiceItems.getLength(); i++) {
      Element lElem = (Element)choiceItems.item(i);
      locationList.add(new PositionOccurrence(lElem));
    }
  }

  /** Takes the value of another FactTrack and sends it out as a change of this object.
   *  @param aFact The FactTrack that should be the template for this.
   */
  public void setValueEqual(Fact aFact)  {
    // Nothing is copied locally. An update is sent whose new state is the other track's list and
    // speed, stamped with the current time and an empty comment. A non-FactTrack argument causes a
    // ClassCastException, which is logged, so nothing is sent.
    try {
      FactTrack lFactTrack = (FactTrack) aFact;
      changeOut(new Tripple(new Pair(lFactTrack.getValue(), lFactTrack.getSpeed()), Long.valueOf(Calendar.getInstance().getTimeInMillis()), ""), LAST_ADDLIST);
    }
    catch (Exception e) {
      Log.printStackTrace(e);
    }
  }

	public void setFactValue(Object value) {
	}
  
    /**                
     * Return the list of PositionOccurrences
     */
  public Object getValue() {
    // Returns the live list, not a copy, so callers that keep it share it with this object.
    return locationList;
  }

    /**                
     * Return the list of PositionOccurrences
     */
  public List getPositionOccurrenceList() {
    return locationList;
  }

  public String getValueAsString() {
    return toString();
  }

    public Integer getSpeed() {
	return speed;
    }

    /**
     * Starts from the base element and adds a track_fact child. Style is encoded with getBytes()
     * in the platform charset, matching the plain String decoding in the XML constructor.
     * attachedTo is written even when it is "", so only null is left out.
     */
    public Element getFactAsXmlElement(Document aDoc) {
	Element factEl = super.getBasisAsXmlElement( aDoc);
	Element lNode = factEl.getOwnerDocument().createElement("track_fact");
	if(speed != null) {
	    lNode.setAttribute( "speed", ""+speed);
	}
	if(style != null && style.length() > 0) {
		String encoded = new String(Base64.encode(style.getBytes()));
	    lNode.setAttribute( "style", ""+encoded);
	}
	if(name != null && name.length() > 0) {
	    lNode.setAttribute( "name", name);
	}
	if(type != TYPE_DEFAULT) {
	    lNode.setAttribute( "type", ""+type);
	}
	if(attachedTo != null) {
	    lNode.setAttribute( "attached_to", attachedTo);
	}
	if (locationList != null) {
	    for (int i=0;i<locationList.size();i++) {
		PositionOccurrence lPos = (PositionOccurrence)locationList.get(i);
		// Each position appends its own element in list order, which the XML constructor reads
		// back in the same order.
		lNode.appendChild(lPos.getAsXmlElement(aDoc));
	    }
	}
	factEl.appendChild(lNode);
	return factEl;
    }

    public String getType() {
	return "Omr\u00e5de";
    }

    public int getIntType() {
	// 8 matches the fact_type attribute written into every update this class sends.
	return 8;
    }

    /**
     * Builds a standalone page with a heading, the name from getPresName (escaped through
     * XmlTool.filter), the speed in km/h when set, and one table row per position from
     * toString(true).
     */
    public String getAsHtmlDoc() {
	StringBuffer stb = new StringBuffer("<HTML>\n<HEAD>\n");
	stb.append("<style type=\"text/css\">\n");
	stb.append("body {\n margin-left: 10%;\n margin-right: 10%;\n font-family: sans-serif\n }");
	stb.append("table {\n margin-left: -4%\n font-family: sans-serif;\n background: black;\n border-width: 2;\n    border-color: black;\n }\n");
	stb.append("th { font-family: sans-serif; background: rgb(204, 204, 153) }\n");
	stb.append("td { font-family: sans-serif; background: rgb(255, 255, 153) }\n");
	stb.append("</style>\n\n</HEAD>\n<BODY>\n");
	stb.append("<h1>Track/Waypoint/Rute</h1>\n");
	String lName = getPresName();
	stb.append("<h3>Navn : " + XmlTool.filter(lName) + "</h3>\n");
	if(speed != null) {
	    stb.append("<h4>Fart: " + speed + "km/h</h4>\n");
	}
	stb.append("<TABLE>\n");
	stb.append("</TD>");
	stb.append("<TH>");
	stb.append("Posisjon");
	stb.append("</TH>");
	stb.append("<TH>");
	stb.append("Tid");
	stb.append("</TH>");
	stb.append("<TH>");
	stb.append("kommentar");
	stb.append("</TH>");
	for(int i=0;i<locationList.size();i++) {
	    PositionOccurrence lPair = (PositionOccurrence)locationList.get(i);
	    String lLoc = lPair.toString(true);
	    stb.append("<TR>" + lLoc + "</TR>\n");
	}
	stb.append("</TD>");
	stb.append("</TR>\n\n");
	stb.append("</TABLE>\n");
	stb.append("</BODY>\n</HTML>");
	return stb.toString();
    }

    /**
     * Label alone when name is null or empty; otherwise label ":" name, e.g. label "L" and name
     * "N" give "L:N".
     */
    private String getPresName() {
	StringBuffer sb = new StringBuffer();
	sb.append( getLabel());
	if( name != null && name.length() > 0) {
	    sb.append( ":");
	    sb.append( name);
	}
	return sb.toString();
    }

    /** 
     * Returns true if we have a time corresponding to the first position
     * and a time corresponding to the last position of the list.
     */
    public boolean hasTimes() {
      // An empty list gives false. Only the first and last positions are checked, so middle
      // positions may lack times.
      return ((locationList.size() > 0)
            && ((PositionOccurrence) locationList.get(0)).hasTime()
            && ((PositionOccurrence) locationList.get(locationList.size() - 1)).hasTime());
    }

    /**
     * Returns true if current time is within the scope of the first and last
     * time of the position occurrence list.
     */
    public boolean isActive() {
        // Both bounds are exclusive. With start 1000 and stop 2000 ms, a current time of exactly
        // 1000 or 2000 returns false.
        if (hasTimes()) {
            long startTime = ((PositionOccurrence) locationList.get(0)).getTime();
            long stopTime = ((PositionOccurrence) locationList.get(locationList.size() - 1)).getTime();
            long currTime = Calendar.getInstance().getTime().getTime();
            if (currTime > startTime && currTime < stopTime) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the time of the first position occurrence.
     *
     * @return  the time of the first position occurrence.
     */
    public Calendar getStartTime() {
        // The list must be non-empty, or get(0) throws IndexOutOfBoundsException. Returns null
        // when the first position has no time.
        if (((PositionOccurrence) locationList.get(0)).hasTime()) {
            Calendar lCal = Calendar.getInstance();
            lCal.setTime(new Date(((PositionOccurrence) locationList.get(0)).getTime()));
            return lCal;
        }
        return null;
    }

    public void changeTrack(List aList, Integer aSpeed, long aTime, String aComment) {
	// Sends an update only if the list or the speed differs. Objects.equals treats two null speeds
	// as equal. Local state is not changed here.
	if (hasTrackChanged(aList)
                        || !Objects.equals(speed, aSpeed)
                        ) {
	    changeOut(new Tripple(new Pair(aList,aSpeed), new Long(aTime), aComment), LAST_ADDLIST);
	}
    }

    public void deleteEl(int aPos) {
	// Removes by index because aPos is an int, and throws if it is out of range. The boxed index
	// and the remaining list go to dataItemDeleted.
	locationList.remove(aPos);
	dataItemDeleted(new Integer(aPos), locationList);
    }

  /**
   * Positions in short form separated by ", "; an empty list gives "".
   */
  public String toString() {
    StringBuffer lStr = new StringBuffer();
    Iterator lIt = locationList.iterator();
    while(lIt.hasNext()) {
      lStr.append(((PositionOccurrence)lIt.next()).toString(false));
      if(lIt.hasNext())
        lStr.append(", ");
    }
    return lStr.toString();
  }

  public String toHTML() {
    // Returns null, not an empty table, when there are no positions. Otherwise the first row is a
    // blank header spanning two columns.
    Iterator lIt = locationList.iterator();
    if(lIt.hasNext()) {
      StringBuffer lStr = new StringBuffer( "<table>");
      lStr.append("<tr><th colspan=2>");
      lStr.append(" ");
      lStr.append("</th></tr>");
      while(lIt.hasNext()) {
	lStr.append("<TR>");
	lStr.append(((PositionOccurrence)lIt.next()).toString(true));
	lStr.append("</TR>\n");
      }
      lStr.append("</table>");
      return lStr.toString();
    } else
      return null;
  }

  /** When a new change is received it is set in here.
   *  Only the "to" object of the change is used.
   * @param changeObj The change object to set.
   */
  public void newChange(ChangeObject changeObj) {
    // Takes the list reference of the "to" object, so both objects then share one list. Type is
    // not copied. Listeners get the new speed and list through notifyAdd.
    FactTrack lTrack = (FactTrack) changeObj.getToObject();
    locationList = (List)lTrack.getValue();
    speed = lTrack.getSpeed();
    name = lTrack.getName();
    style = lTrack.getStyle();
    attachedTo = lTrack.getAttachedTo();
    notifyAdd( speed, locationList);
  }

  String createChangeString(ChangeObject changeObj) {
    // With an empty name this yields e.g. "L: endret".
    return getLabel() + ":" + name + " endret";
  }

  public void removeString( int aPos) {
    // Unlike deleteEl, this notifies through notifyListeners and does not call dataItemDeleted.
    locationList.remove( aPos);
    notifyListeners();
  }

   public void createOut()
   {
      // The create path ignores the payload and delegates to createNewOut.
      changeOut(null,LAST_CREATE);
   }

  /**
   * Make the contents equal the contents of aFact.
   * @param aFact Fact to copy from.
   */
  public void copyValue(Fact aFact) {
    // Copies the list reference, type, style and name. Speed and attachedTo stay unchanged, and no
    // listener is notified.
    try {
      FactTrack lFactTrack = (FactTrack) aFact;
      locationList = (List)lFactTrack.getValue();
      type = lFactTrack.getTrackType();
      style = lFactTrack.getStyle();
      name = lFactTrack.getName();
    }
    catch(Exception e) {
      Log.printStackTrace(e);
    }
  }

    /**
     * @param o Fact to compare to.
     * @return true if this Fact has copied from o (includes having same origId)
     */
    public boolean equals(Object o) {
        // Positions are compared by count only, and speed and attachedTo are ignored. Two tracks
        // with the same ids, label, type, style, name and three positions each are equal even if
        // every position differs.
        boolean equal = false;
        if (o instanceof FactTrack) {
            FactTrack lFact = (FactTrack) o;
            if (getOrigId().equals(lFact.getOrigId()) &&
                getLabel().equals(lFact.getLabel()) &&
                getTrackType() == lFact.getTrackType() &&
                getStyle().equals(lFact.getStyle()) &&
                name.equals(lFact.getName()) &&
                locationList.size() == ((List) lFact.getValue()).size()) {
                equal = true;
            }
        }
        return equal;
    }

    public void createRandomChange(){
	List lList = new ArrayList();
	lList.addAll( locationList);
	// Latitude falls in [50, 60) and longitude in [5, 12).
	float lLat = (float) ( Math.random() * 10) + 50;
	float lLong = (float) ( Math.random() * 7) + 5;
	// A track with fewer than four positions always grows by one.
	if(locationList.size() < 4) {
	    lList.add( new PositionOccurrence( lLat, lLong, null, null));
	} else {
	    int type = (int) Math.random();
	    if(type == 0) {
		lList.add( new PositionOccurrence( lLat, lLong, null, null));
	    } else {
		lList.remove( 1);
	    }
	}
	// The new speed is null, so the change is also sent when the list is unchanged but the current
	// speed is set.
	changeTrack( lList, null, System.currentTimeMillis(), "");
    }

    /**
     * A FactTrack is always valid.
     */ 
  public boolean isValid(Object aValue) {
    return true;
  }

    /**
     * Payload shapes depend on last_action. For LAST_ADDLIST: Tripple(Pair(list, speed), Long
     * time, String comment). For LAST_DELETE: an Integer. For LAST_ATTACH: Tripple(String resource
     * id, Long time, String comment). getOwner() is called before any check, so an owner is
     * required even though sending is guarded by hasOwner().
     */
    void changeOut(Object aObject, int last_action) {
	Document doc = getOwner().getDocumentBuilder().newDocument();
	Element rt;
	Element changeEl;
	switch (last_action) {
        case LAST_CREATE:
    		createNewOut(doc);
    		break;
    	case LAST_ADDLIST:
		rt = doc.createElement("update");
		// datetime_data records when the message is built, while given_time carries the caller's
		// time.
		rt.setAttribute("datetime_data", ""+Calendar.getInstance().getTime().getTime());
		changeEl = doc.createElement( "update_object");
		changeEl.setAttribute( "id", getItemName());
		changeEl.setAttribute( "origId", getOrigId());
		changeEl.setAttribute( "ownerId", getIdOfOwner());
		
		changeEl.setAttribute( "fact_type", "8");
		changeEl.setAttribute( "fieldType", "-1");
		changeEl.setAttribute( "changed_by", System.getProperty( "user.name"));
	        changeEl.setAttribute( "changed_on_location", Props.getProperty( "sara.local.location"));
		Long lTime = (Long)((Tripple)aObject).getSecond();
		String comment = (String)((Tripple)aObject).getThird();
		changeEl.setAttribute( "given_time", lTime.toString());
		changeEl.setAttribute( "comment", comment);
		// The current state is appended before the proposed state. Only the proposed one is
		// applied locally by newChange once the change comes back.
		Element eFrom = getFactAsXmlElement(doc);
		List lList = (List)((Pair)((Tripple)aObject).getFirst()).getFirst();
		Integer lSpeed = (Integer)((Pair)((Tripple)aObject).getFirst()).getSecond();
		// The "to" state is a temporary FactTrack that carries the new list and speed with this
		// track's type, style and name.
		FactTrack lNew = new FactTrack( getBusName(),
						getItemName(),
						getPos1(),
						getPos2(),
						getLabel(),
						isCompulsory(),
						getRelation(),
						isEditable(),
						getOrigId(),
						getVersion(),
						lList,
						type,
						style,
						lSpeed,
						attachedTo,
						name);
		Element eTo = lNew.getFactAsXmlElement(doc);
		changeEl.appendChild(eFrom);
		changeEl.appendChild(eTo);
		rt.appendChild(changeEl);
		doc.appendChild(rt);
		// Without an owner the document is built and dropped. Otherwise it goes to "ALL" under
		// message code 65547, addressed to the related operation's location.
		if(hasOwner()) {
		    getOwner().send( 65547,
						    getIdOfRelatedOperation(),
						    "ALL",
						    doc,
						    IDHelper.getLocationOfOperation( getIdOfRelatedOperation()));
		}
	    break;
    	case LAST_DELETE:
		rt = doc.createElement("delete");
		rt.setAttribute("datetime_data", ""+Calendar.getInstance().getTime().getTime());
		changeEl = doc.createElement( "delete_object");
		changeEl.setAttribute( "id", getItemName());
		// The payload must be an Integer here, or the cast throws ClassCastException.
		changeEl.setAttribute( "field", ""+((Integer)aObject).intValue());
		rt.appendChild(changeEl);
		doc.appendChild(rt);
		if(hasOwner()) {
		    getOwner().send( 65547,
		    			    getIdOfRelatedOperation(),
						    "ALL",
						    doc,
						    IDHelper.getLocationOfOperation( getIdOfRelatedOperation()));
		}
		break;
	    case LAST_ATTACH:
		rt = doc.createElement("update");
		rt.setAttribute("datetime_data", ""+Calendar.getInstance().getTime().getTime());
		changeEl = doc.createElement( "update_object");
		changeEl.setAttribute( "id", getItemName());
		changeEl.setAttribute( "origId", getOrigId());
		changeEl.setAttribute( "ownerId", getIdOfOwner());
		
		changeEl.setAttribute( "fact_type", "8");
		changeEl.setAttribute( "fieldType", "-1");
		changeEl.setAttribute( "changed_by", System.getProperty( "user.name"));
	        changeEl.setAttribute( "changed_on_location", Props.getProperty( "sara.local.location"));
		lTime = (Long)((Tripple)aObject).getSecond();
		// The proposed state differs from the current one only in attachedTo. List and speed are
		// carried over unchanged.
		String attTo = (String)((Tripple)aObject).getFirst();
		comment = (String)((Tripple)aObject).getThird();
		changeEl.setAttribute( "given_time", lTime.toString());
		changeEl.setAttribute( "comment", comment);
		eFrom = getFactAsXmlElement(doc);
		lNew = new FactTrack( getBusName(),
						getItemName(),
						getPos1(),
						getPos2(),
						getLabel(),
						isCompulsory(),
						getRelation(),
						isEditable(),
						getOrigId(),
						getVersion(),
						(List)getValue(),
						type,
						style,
						getSpeed(),
						attTo,
						name);
		eTo = lNew.getFactAsXmlElement(doc);
		changeEl.appendChild(eFrom);
		changeEl.appendChild(eTo);
		rt.appendChild(changeEl);
		doc.appendChild(rt);
		if(hasOwner()) {
		    getOwner().send( 65547,
						    getIdOfRelatedOperation(),
						    "ALL",
						    doc,
						    IDHelper.getLocationOfOperation( getIdOfRelatedOperation()));
		}
	}
    }

    public boolean isAttached() {
	// Both null and "" count as not attached.
	return attachedTo != null && !attachedTo.equals("");
    }

    public String getAttachedTo() {
	return attachedTo;
    }

    /**
     * attachedTo is not set locally; it changes only when the sent update comes back through
     * newChange.
     */
    public void attachToResource(String aResourceId,long aTime, String aComment) {
	changeOut(new Tripple(aResourceId, new Long(aTime), aComment), LAST_ATTACH);
    }

	/**
	 * Typed as TimePos, but several methods cast elements to PositionOccurrence, so they require
	 * elements of that class. The constructors assign raw lists over this initial value.
	 */
	private List<TimePos> locationList = new ArrayList<TimePos>();

	/**
	 * Defaults to "" rather than null, so equals and getPresName can use it when no name was
	 * given.
	 */
	private String name = "";
    	/**
    	 * Null means no speed is known; XML and HTML output then leave the speed out.
    	 */
    	private Integer speed = null;

	private String attachedTo = null;

	private int type = 0;
	private String style = "";

	public List<TimePos> getTrack() {
		return locationList;
	}


	public String getStyle() {
		return style;
	}


	public int getTrackType() {
		return type;
	}
	
	/**
	 * The setTrack overloads fill omitted arguments with the current name and style, the current
	 * time and an empty comment, then call the six-argument form.
	 */
	public void setTrack(List<TimePos> aTrack, Calendar aTime, String aComment, boolean distributeChanges) {
		setTrack(aTrack,name,style,aTime,aComment,distributeChanges);
	}

	public void setTrack(List<TimePos> aTrack, String aName, boolean distributeChanges) {
		setTrack(aTrack,aName,style,Calendar.getInstance(),"",distributeChanges);
	}
	
	public void setTrack(List<TimePos> aTrack, String aName, String aStyle, boolean distributeChanges) {
		setTrack(aTrack,aName,aStyle,Calendar.getInstance(),"",distributeChanges);
	}
	
	public void setTrack(List<TimePos> aTrack, String aName, Calendar aTime, String aComment, boolean distributeChanges) {
		setTrack(aTrack,aName,style,aTime,aComment,distributeChanges);
	}

	/**
	 * Only the list is compared, so name and style are never changed here. If aTrack is
	 * locationList itself, hasTrackChanged returns false, so the clear-then-addAll step never
	 * empties its own source.
	 */
	public void setTrack(List<TimePos> aTrack, boolean distributeChanges) {
		if (hasTrackChanged(aTrack)) {
			if (distributeChanges) { // Distribute to other computers
				// The distributed path sends the current speed and leaves the local list
				// untouched.
				changeOut(new Tripple(new Pair(aTrack,speed),Long.valueOf(Calendar.getInstance().getTimeInMillis()),""), LAST_ADDLIST);				
			} else { // Notify listeners
				if (locationList == null) { locationList = new ArrayList<TimePos>(); }
				locationList.clear();
				if (aTrack != null) { locationList.addAll(aTrack); }
				notifyListeners();
			}
		}
	}
	
	/**
	 * aName must be non-null, since it is compared with aName.equals. A change in the list, the
	 * name or the style triggers an update. The proposed state keeps the current type, speed and
	 * attachedTo.
	 */
	public void setTrack(List<TimePos> aTrack, String aName, String aStyle, Calendar aTime, String aComment, boolean distributeChanges) {
		if (hasTrackChanged(aTrack) || !aName.equals(name) || !Objects.equals(aStyle, style)) {
			if (distributeChanges) { // Distribute to other computers
				// As in changeOut, getOwner() must be non-null here even though sending is later
				// guarded by hasOwner().
				Document doc = getOwner().getDocumentBuilder().newDocument();
				Element rt;
				Element updObj;
				rt = doc.createElement("update");
				rt.setAttribute("datetime_data", ""+Calendar.getInstance().getTime().getTime());
				updObj = doc.createElement( "update_object");
				updObj.setAttribute( "id", getItemName());
				updObj.setAttribute( "origId", getOrigId());
				updObj.setAttribute( "ownerId", getIdOfOwner());
				updObj.setAttribute( "fact_type", "8");
				updObj.setAttribute( "fieldType", "-1");
				updObj.setAttribute( "changed_by", System.getProperty( "user.name"));
			    updObj.setAttribute( "changed_on_location", Props.getProperty( "sara.local.location"));
				Long lTime = aTime.getTimeInMillis();
				String comment = aComment;
				updObj.setAttribute( "given_time", lTime.toString());
				updObj.setAttribute( "comment", comment);
				Element eFrom = getFactAsXmlElement(doc);
				
				FactTrack lNew = new FactTrack( getBusName(),
						getItemName(),
						getPos1(),
						getPos2(),
						getLabel(),
						isCompulsory(),
						getRelation(),
						isEditable(),
						getOrigId(),
						getVersion(),
						aTrack,
						type,
						aStyle,
						getSpeed(),
						attachedTo,
						aName
						);
				Element eTo = lNew.getFactAsXmlElement(doc);
				updObj.appendChild(eFrom);
				updObj.appendChild(eTo);
				rt.appendChild(updObj);
				doc.appendChild(rt);
				if(hasOwner()) {
				    getOwner().send( 65547,
								    getIdOfRelatedOperation(),
								    "ALL",
								    doc,
								    IDHelper.getLocationOfOperation( getIdOfRelatedOperation()));
				}
			} else { // Notify listeners
				// copy first, aTrack may be locationList itself
				List<TimePos> lTrack = aTrack == null ? new ArrayList<TimePos>() : new ArrayList<TimePos>(aTrack);
				// setName and setStyle pass locationList itself, so without the earlier copy this
				// clear() would also empty aTrack and the track would lose every position.
				locationList.clear();
				locationList.addAll(lTrack);
				style = aStyle;
				name = aName;
				notifyListeners();
			}
		}
	}

	protected boolean hasTrackChanged(List<TimePos> aTrack) {
		// Lists are compared element by element in order, so [A, B] against [B, A] counts as
		// changed. A null aTrack counts as changed only when the current list is non-empty, and a
		// non-null aTrack against a null current list counts as changed.
		if ( (aTrack == null && locationList != null && locationList.size() > 0) || (aTrack != null && !aTrack.equals(locationList)) || (aTrack != null && aTrack.size() != locationList.size()) ) {
			return true;
		}
		return false;
	}

	public void setName(String aName, boolean distributeChanges) {
		// Passes the current list so that only the name can trigger a change.
		setTrack(locationList,aName,style,distributeChanges);
	}

	public void setStyle(String aStyle,boolean distributeChanges) {
		setTrack(locationList,name,aStyle,distributeChanges);
	}
	
	public void addPos(TimePos aPos) {
		// Works on a copy so the current list stays intact as the "from" state. The new position
		// shows up locally only after the update returns through newChange.
		List<TimePos> newList = new ArrayList<TimePos>();
		newList.addAll(locationList);
		newList.add(aPos);
		changeOut(new Tripple(new Pair(newList,speed),Long.valueOf(Calendar.getInstance().getTimeInMillis()),""), LAST_ADDLIST);
	}
	
	public void removePos(TimePos aPos) {
		List<TimePos> newList = new ArrayList<TimePos>();
		newList.addAll(locationList);
		// Removes the first equal element. The update is sent even when aPos is absent and the
		// list is unchanged.
		newList.remove(aPos);
		changeOut(new Tripple(new Pair(newList,speed),Long.valueOf(Calendar.getInstance().getTimeInMillis()),""), LAST_ADDLIST);
	}
	
	public String getName() {
		return name;
	}
	
}

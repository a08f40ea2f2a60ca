/*
 * Holds one marine distress call as a fact: position, MMSI, call sign, ship name, handling state,
 * call time, distress type, a responsible number, a string map and the original DSC call kept as
 * an XML string. Instances come from three places: the full constructor, a fact element read back
 * from XML, or newFromDSC, which converts a received DSCCall. getFactAsXmlElement writes the same
 * fact_marine_call attributes and pair elements that the XML constructor reads. setValues takes
 * one of two paths: it applies new values directly, or, when the owner reports a related operation
 * id, it wraps the old and new XML in an update document and sends it. newChange and copyValue
 * take values over from another instance.
 */
package no.welraria.hrs.sar.model;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import no.welraria.geo.Location;
import no.welraria.hrs.sar.dsc.DSCCall;
import no.welraria.hrs.sar.dsc.DSCPosInfo;
import no.welraria.hrs.sar.dsc.Ship;
import no.welraria.hrs.sar.tools.IDHelper;
import no.welraria.hrs.sar.tools.SaraDateFormatter;
import no.welraria.tools.XmlTool;

import org.tordetor.saraccess.model.SarBaseOwner;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class FactMarineCall extends Fact {

	/**
	 * Latitude and longitude are assigned together throughout this class; a null pair means no
	 * known position and is written to XML as empty attributes.
	 */
	private Double latValue;
	private Double longValue;
	private String MMSI;
	private String callSign;
	private String name;
	private String state;
	/**
	 * Call time in epoch milliseconds; it stays null when the XML has no callTime attribute.
	 */
	private Long callTime;
	private String distressType;
	/**
	 * Stays null unless a number is given; it is then written to XML as the text null, which the
	 * XML constructor skips.
	 */
	private Integer responsible;
	/**
	 * Parsed from initialCallString by getInitialCall and cached; copyValue replaces only the
	 * string, not this cached object.
	 */
	private DSCCall initialCall = null;
	/**
	 * Original DSC call as serialized XML; this string, not the parsed object, is what goes into
	 * XML output and into the copy built in setValues.
	 */
	private String initialCallString = null;

	public String getState() {
		return state;
	}

	/**
	 * String keys and values, written as pair elements with first and second attributes; the full
	 * constructor and setValues may leave it null.
	 */
	private java.util.Map attributes = new java.util.HashMap();

	/**
	 * Parses the call time text of a DSC call in newFromDSC; the pattern is day.month.year
	 * followed by a 24-hour time.
	 */
	private static final SimpleDateFormat DOCDateFormat = new SimpleDateFormat(
						"dd.MM.yyyy HH:mm:ss");

	/**
	 * Part names accepted by toHTML(String), compared ignoring case; several also serve directly
	 * as XML attribute names.
	 */
	public final static String MMSI_STR = "MMSI";

	public final static String CALL_STR = "callSign";

	public final static String NAME_STR = "name";

	public final static String STATE_STR = "state";

	public final static String TIME_STR = "callTime";

	public final static String LAT_STR = "callLat";

	public final static String LONG_STR = "callLong";

	public final static String POS_STR = "position";

	public final static String TYPE_STR = "distressType";

	public final static String RESP_STR = "responsible";


	/**
	 * Values for state; newFromDSC starts every call as STATE_UHANDLED.
	 */
	public final static String STATE_HANDLED = "Acknowledged";

	public final static String STATE_UHANDLED = "Unhandled";

	public final static String STATE_DELETED = "Deleted";


	public String getMMSI() {
		return MMSI;
	}

	public String getCallSign() {
		return callSign;
	}

	public String getName() {
		return name;
	}

	public java.util.Map getAttributes() {
		return attributes;
	}


	/**
	 * Assigns every value as given, including a null map, without notifying listeners or sending
	 * anything; initialCall stays null until getInitialCall parses the string.
	 */
	public FactMarineCall(String aBusName, String aItemName, int aPos1,
						int aPos2, String aLabel, boolean aCompulsory,
						String aRelation, boolean aEdit, String aOrigId,
						int aVersion, Double aLatValue, Double aLongValue,
						String aMMSI, String aCallSign, String aName,
						java.util.Map aMap, String aState,
						Long aCallTime, String aType, Integer aRespons, String aInitialCall) {

		super(aBusName, aItemName, aPos1, aPos2, aLabel, aCompulsory,
							aRelation, aEdit, aOrigId, aVersion);
		latValue = aLatValue;
		longValue = aLongValue;
		MMSI = aMMSI;
		callSign = aCallSign;
		name = aName;
		attributes = aMap;
		state = aState;
		callTime = aCallTime;
		responsible = aRespons;
		distressType = aType;
		initialCallString = aInitialCall;
	}

	/**
	 * The base class reads the common fact part, then the first fact_marine_call element anywhere
	 * under aElem supplies the call values.
	 */
	public FactMarineCall(String aBusName, String aOwnerId, Element aElem) {
		super(aBusName, aOwnerId, aElem);
		Element lNode = (Element)aElem.getElementsByTagName("fact_marine_call").item(0);
		// Only lat_value is tested; when it is present, long_value must also hold a number, or
		// Double.valueOf throws NumberFormatException.
		if (!lNode.getAttribute("lat_value").equals("")) {
			latValue = Double.valueOf(lNode.getAttribute("lat_value"));
			longValue = Double.valueOf(lNode.getAttribute("long_value"));
		}
		MMSI = lNode.getAttribute("MMSI");
		callSign = lNode.getAttribute("callSign");
		name = lNode.getAttribute("name");
		state = lNode.getAttribute("state");
		distressType = lNode.getAttribute("distressType");
		// Output writes "" + responsible, so an unset value arrives as the text null and must be
		// skipped here rather than parsed.
		if ((lNode.getAttribute(RESP_STR) != null) && (!lNode.getAttribute(RESP_STR).equals("")) && (!lNode.getAttribute(RESP_STR).equalsIgnoreCase("null"))) {
			responsible = Integer.valueOf(lNode.getAttribute("responsible"));
		}
		// Every pair element below aElem is collected, at any depth; when a first key repeats, the
		// last second value wins.
		NodeList nl = aElem.getElementsByTagName("pair");
		attributes = new java.util.HashMap();
		for(int i = 0; i < nl.getLength(); i++) {
			Element lElem = (Element)nl.item(i);
			attributes.put(lElem.getAttribute("first"), lElem.getAttribute("second"));
		}
		// A missing callTime attribute leaves callTime null; otherwise the text must be a whole
		// number of milliseconds.
		if (!lNode.getAttribute(TIME_STR).equals("")) {
			callTime = new Long(lNode.getAttribute(TIME_STR));
		}

		// The embedded DSCCall element is kept as serialized text, not parsed; getInitialCall
		// parses it on demand.
		Element callEl = (Element)aElem.getElementsByTagName("DSCCall").item(0);
		if (callEl != null) {
			initialCallString = XmlTool.xmlElementToString(callEl);
		}
	}


	public Long getCallTime() {
		return callTime;
	}

	/**
	 * Returns an empty string instead of null when no call time is known, so the result can go
	 * straight into HTML.
	 */
	public String getCallTimeString() {
		return (callTime != null ? SaraDateFormatter.format(callTime.longValue()) : "");
	}


	public Double getLatValue() {
		return latValue;
	}

	public Integer getResponsible() {
		return responsible;
	}

	public String getDistressType() {
		return distressType;
	}

	public Double getLongValue() {
		return longValue;
	}

	/**
	 * Returns the multi-line toString text, the same text getValue returns.
	 */
	public String getValueAsString() {
		return toString();
	}

	/**
	 * Accepts any value.
	 */
	public boolean isValid(Object aValue) {
		return true;
	}

	public Object getValue() {
		return toString();
	}

	/**
	 * Wraps the multi-line toString text in pre tags so its line breaks survive in HTML.
	 */
	public String toHTML() {
		return "<pre>" + toString() + "</pre>";
	}

	/**
	 * Picks one field by a case-insensitive match, so toHTML("mmsi") returns the MMSI. An
	 * unmatched name yields the string Unknown, and the position part with no coordinates yields
	 * the string Ukjent.
	 */
	public String toHTML(String part) {
		if (MMSI_STR.equalsIgnoreCase(part)) {
			return getMMSI();
		} else if (CALL_STR.equalsIgnoreCase(part)) {
			return getCallSign();
		} else if (TIME_STR.equalsIgnoreCase(part)) {
			return getCallTimeString();
		} else if (NAME_STR.equalsIgnoreCase(part)) {
			return getName();
		} else if (STATE_STR.equalsIgnoreCase(part)) {
			return getState();
		} else if (TYPE_STR.equalsIgnoreCase(part)) {
			return getDistressType();
		} else if (POS_STR.equalsIgnoreCase(part)) {
			return latValue != null && longValue != null ? Location.latLongToString(latValue.floatValue(), longValue.floatValue()) :  "Ukjent";
		}
		return "Unknown";
	}

	/**
	 * Lines come in a fixed order: name/callSign/MMSI, state, position, time, distress type,
	 * responsible, then one line per attribute. Absent optional values leave their line empty,
	 * while a null name, call sign, MMSI or state prints as null.
	 */
	public String toString() {

		StringBuffer sb = new StringBuffer();
		sb.append(name);
		sb.append("/");
		sb.append(callSign);
		sb.append("/");
		sb.append(MMSI);
		sb.append("\n");
		sb.append(state);
		sb.append("\n");
		if (latValue != null && longValue != null) {
			sb.append(Location.latLongToString(latValue.floatValue(), longValue.floatValue()));
		}
		sb.append("\n");
		if (callTime != null) {
			sb.append(SaraDateFormatter.format(callTime.longValue()));
		}
		sb.append("\n");
		if (distressType != null) {
			sb.append(distressType);
		}
		sb.append("\n");
		if (responsible != null) {
			sb.append(responsible);
		}
		sb.append("\n");

		// Throws NullPointerException when attributes is null.
		for(java.util.Iterator iter = attributes.entrySet().iterator(); iter.hasNext();) {
			Map.Entry ent = (Map.Entry)iter.next();
			sb.append(ent.getKey());
			sb.append(" : ");
			sb.append(ent.getValue());
			sb.append("\n");
		}

		return sb.toString();
	}

	/**
	 * Takes over all values of the change's target fact, then tells listeners; a target that is
	 * not a FactMarineCall is only logged by copyValue, but listeners are still notified.
	 */
	public void newChange(no.welraria.hrs.sar.tools.ChangeObject changeObj) {
		copyValue((Fact)changeObj.getToObject());
		notifyListeners();
	}

	String createChangeString(no.welraria.hrs.sar.tools.ChangeObject changeObj) {
		return getLabel() + "changed";
	}

	/**
	 * Sets only the coordinates, locally, and notifies listeners without sending any update.
	 */
	protected void change(Double aLatValue, Double aLongValue) {
		latValue = aLatValue;
		longValue = aLongValue;
		notifyListeners();
	}

	/**
	 * Builds the creation output through changeOut with LAST_CREATE.
	 */
	public void createOut() {
		changeOut(null, LAST_CREATE);
	}

	/**
	 * Keeps every other value and stamps the current time. Passing true lets the initial marine
	 * call also move the operation location.
	 */
	public void setLoc(Double latV, Double longV) {
		setValues(latV, longV, getMMSI(), getName(), getCallSign(), getAttributes(), getState(), "", new Long(System.currentTimeMillis()), getDistressType(), getResponsible(), true);
	}

	/**
	 * In the sending case the fields here stay unchanged, and both the current state and a copy
	 * built from the arguments are serialized into one update element. aComment and aTime appear
	 * only in that message. In the local case aTime becomes callTime, and listeners are not
	 * notified.
	 */
	public void setValues(Double lLatVal, Double lLongVal, String lMmsi, String lName, String lCall, java.util.Map lMap, String aState, String aComment, Long aTime, String type, Integer resp, boolean propagateChange) {
		if (hasOwner() && getOwner().getIdOfRelatedOperation() != null) {
			org.w3c.dom.Document doc = getOwner().getDocumentBuilder().newDocument();
			if (doc != null) {
				org.w3c.dom.Element eFrom = null;
				org.w3c.dom.Element eTo = null;
				// The copy keeps this fact's identity fields, its current call time and its
				// initial call, so only the argument values differ between the from and to
				// elements.
				FactMarineCall lFact = new FactMarineCall(getBusName(), getItemName(), getPos1(), getPos2(), getLabel(), isCompulsory(), getRelation(), isEditable(), getOrigId(), getVersion(), lLatVal, lLongVal, lMmsi, lCall, lName, lMap, aState, getCallTime(), type, resp, initialCallString);
				eFrom = getFactAsXmlElement(doc);
				eTo = lFact.getFactAsXmlElement(doc);

				org.w3c.dom.Element rt = doc.createElement("update");
				// datetime_data is the send moment in epoch milliseconds, while given_time below
				// carries aTime.
				rt.setAttribute("datetime_data", "" + Calendar.getInstance()
												.getTime().getTime());
				org.w3c.dom.Element updObj = doc.createElement("update_object");
				updObj.setAttribute("id", getItemName());
				updObj.setAttribute("origId", getOrigId());
				// Matches getIntType.
				updObj.setAttribute("fact_type", "9");
				// ownerId is added only when the item name differs from the orig id; the same test
				// sets logMsg below.
				if (!getItemName().equals(getOrigId())) {
					updObj.setAttribute("ownerId", getIdOfOwner());
				}
				updObj.setAttribute("fieldType", "-1");
				updObj.setAttribute("field", "");
				updObj.setAttribute("changed_by", System.getProperty("user.name"));
				updObj.setAttribute("changed_on_location", no.welraria.tools.Props.getProperty("sara.local.location"));
				updObj.setAttribute("given_time", "" + aTime);
				updObj.setAttribute("comment", aComment);

				if (eFrom != null) {
					updObj.appendChild(eFrom);
				}
				if (eTo != null) {
					updObj.appendChild(eTo);
				}
				rt.appendChild(updObj);
				doc.appendChild(rt);

				boolean logMsg = !getItemName().equals(getOrigId());
				// The update is addressed to ALL at the location of the related operation.
				getOwner().send(65547, getIdOfRelatedOperation(), "ALL", doc, IDHelper.getLocationOfOperation(getIdOfRelatedOperation()), logMsg);
			}
		} else {
			// Local case: values are applied directly, without building or sending any document.
			latValue = lLatVal;
			longValue = lLongVal;
			MMSI = lMmsi;
			callSign = lCall;
			name = lName;
			attributes = lMap;
			state = aState;
			callTime = aTime;
			distressType = type;
			responsible = resp;
		}

		//Autoupdate of position!
		if (propagateChange && getOrigId().equalsIgnoreCase(no.welraria.hrs.sar.tools.SpecialFacts.INITIAL_MARINECALL)) {
			// Reached only for the INITIAL_MARINECALL fact with propagateChange set, and only when
			// its owner is an Operation.
			SarBaseOwner own = getOwner();
			if (own instanceof Operation) {
				Operation operation = (Operation)getOwner();
				FactLocation locFact = (FactLocation)operation.getFacts().getFact(no.welraria.hrs.sar.tools.SpecialFacts.LOCATION);
				// The operation's location fact changes only when both new coordinates are given
				// and either one differs, as a float, from the current location; this avoids a
				// redundant update when nothing moved.
				if (lLatVal != null && lLongVal != null && locFact != null && (locFact.getLatValue() != lLatVal.floatValue() || locFact.getLongValue() != lLongVal.floatValue())) {
					locFact.setLocationValue(lLatVal.floatValue(), lLongVal.floatValue(), false);
				}
			}
		}

	}

	/**
	 * Only LAST_CREATE has an effect; aObject and every other action are ignored, and the document
	 * is built before the action is checked.
	 */
	void changeOut(Object aObject, int last_action) {
		org.w3c.dom.Document doc = getOwner().getDocumentBuilder()
						.newDocument();
		if (doc != null) {
			switch(last_action) {
				case LAST_CREATE : {
					createNewOut(doc);
					break;
				}
				default : {
					break;
				}
			}
		}
	}

	/**
	 * Null coordinates become empty attributes, a null responsible becomes the text null, and a
	 * missing call time leaves callTime out. The stored initial call is parsed and deep-imported
	 * into aDoc, because a node from another document cannot be appended directly; a parse failure
	 * is logged and the element is returned without it.
	 */
	public org.w3c.dom.Element getFactAsXmlElement(org.w3c.dom.Document aDoc) {
		org.w3c.dom.Element factEl = super.getBasisAsXmlElement(aDoc);
		Element lNode = factEl.getOwnerDocument().createElement("fact_marine_call");
		if (latValue != null && longValue != null) {
			lNode.setAttribute("lat_value", "" + latValue);
			lNode.setAttribute("long_value", "" + longValue);
		} else {
			lNode.setAttribute("lat_value", "");
			lNode.setAttribute("long_value", "");
		}
		lNode.setAttribute("MMSI", MMSI);
		lNode.setAttribute("callSign", callSign);
		lNode.setAttribute("name", name);
		lNode.setAttribute("state", state);
		lNode.setAttribute("distressType", distressType);
		lNode.setAttribute(RESP_STR, "" + responsible);
		if (callTime != null) {
			lNode.setAttribute(TIME_STR, "" + callTime.longValue());
		}
		// The list_data wrapper is appended only when a map exists; the XML constructor looks for
		// pair elements at any depth.
		org.w3c.dom.Element eFrom = aDoc.createElement("list_data");
		if (attributes != null) {
			for(java.util.Iterator iter = attributes.entrySet().iterator(); iter.hasNext();
							) {
				Map.Entry ent = (Map.Entry)iter.next();
				Element lElem = aDoc.createElement("pair");
				lElem.setAttribute("first", (String)ent.getKey());
				lElem.setAttribute("second", (String)ent.getValue());
				eFrom.appendChild(lElem);
			}
			lNode.appendChild(eFrom);
		}
		factEl.appendChild(lNode);
		if (initialCallString != null) {
			try {
				Document callDoc = XmlTool.getXmlDocFromString(initialCallString);
				Element callEl = callDoc.getDocumentElement();
				Node impNode = aDoc.importNode(callEl, true); //true == deep copy
				lNode.appendChild(impNode);
			} catch (Exception e) {
				no.welraria.tools.Log.warning("Unable to marshal initial call");
			}
		}
		return factEl;
	}

	public String getInitialCallString() {
		return initialCallString;
	}

	/**
	 * Copies every value without notifying listeners. The map goes into a new HashMap, so later
	 * changes to the source map do not show here. A non-FactMarineCall argument fails at the cast,
	 * before any assignment, so it is logged and leaves this fact unchanged.
	 */
	public void copyValue(Fact aFact) {
		try {
			FactMarineCall lFactMarineCall = (FactMarineCall)aFact;
			latValue = lFactMarineCall.getLatValue();
			longValue = lFactMarineCall.getLongValue();
			name = lFactMarineCall.getName();
			state = lFactMarineCall.getState();
			MMSI = lFactMarineCall.getMMSI();
			callSign = lFactMarineCall.getCallSign();
			callTime = lFactMarineCall.getCallTime();
			distressType = lFactMarineCall.getDistressType();
			responsible = lFactMarineCall.getResponsible();

			attributes = new HashMap(lFactMarineCall.getAttributes());
			initialCallString = lFactMarineCall.getInitialCallString();
		}
		catch (Exception e) {
			no.welraria.tools.Log.printStackTrace(e);
		}

	}


	/**
	 * Parses the stored XML once and caches the DSCCall. On a parse error it logs and returns
	 * null, and a later call tries again because the cache is still empty.
	 */
	public DSCCall getInitialCall() {
		if (initialCall == null && initialCallString != null && !initialCallString.equalsIgnoreCase("")) {
			try {
				initialCall = DSCCall.unmarshal(new java.io.StringReader(initialCallString));
			} catch (Exception e) {
				no.welraria.tools.Log.warning("Unable to create initialCall " + initialCallString);
			}
		}
		return initialCall;
	}

	/**
	 * Sends another call's values through setValues with the current time and propagation on, so
	 * the same send-or-apply choice holds; a wrong fact type is logged and ignored.
	 */
	public void setValueEqual(Fact aFact) {
		try {
			FactMarineCall lFactMarineCall = (FactMarineCall)aFact;
			setValues(lFactMarineCall.getLatValue(),
							lFactMarineCall.getLongValue(),
							lFactMarineCall.getMMSI(),
							lFactMarineCall.getName(),
							lFactMarineCall.getCallSign(),
							lFactMarineCall.getAttributes(),
							lFactMarineCall.getState(),
							"",
							new Long(System.currentTimeMillis()),
							lFactMarineCall.getDistressType(),
							lFactMarineCall.getResponsible(),
							true);
		}
		catch (Exception e) {
			no.welraria.tools.Log.printStackTrace(e);
		}
	}


	/**
	 * Requires matching ID and orig id, then label, coordinates, MMSI, name, state, call sign and
	 * call time. Text fields compare ignoring case. Distress type, responsible, attributes and the
	 * initial call are not compared.
	 */
	public boolean equals(Object o) {
		boolean equal = false;
		if (o instanceof FactMarineCall) {
			FactMarineCall lFact = (FactMarineCall)o;
			if (!getID().equals(lFact.getID())) {
				return false;
			}
			if (!getOrigId().equals(lFact.getOrigId())) {
				return false;
			}
			if (getLabel().equals(lFact.getLabel()) &&
							java.util.Objects.equals(latValue, lFact.getLatValue()) &&
							java.util.Objects.equals(longValue, lFact.getLongValue()) &&
							MMSI.equalsIgnoreCase(lFact.getMMSI()) &&
							name.equalsIgnoreCase(lFact.getName()) &&
							state.equalsIgnoreCase(lFact.getState()) &&
							callSign.equalsIgnoreCase(lFact.getCallSign()) &&
							callTime.equals(lFact.getCallTime())) {
				equal = true;
			}
		}

		return equal;
	}

	public String getType() {
		return "Marint anrop";
	}

	/**
	 * Type code 9, the same value setValues writes as fact_type.
	 */
	public int getIntType() {
		return 9;
	}

	/**
	 * Ignores its argument; values change through setValues and the methods built on it.
	 */
	public void setFactValue(Object value) {
	}

	public void createRandomChange() {
		// Latitude falls in [50, 60) and longitude in [5, 12); for example, random values 0.5 and
		// 0.2 give 55.0 and 6.4.
		float lLat = (float)(Math.random() * 10) + 50;
		float lLong = (float)(Math.random() * 7) + 5;

		// Applied like setLoc, including propagation to the operation location.
		setValues(new Double(lLat), new Double(lLong), getMMSI(), getName(), getCallSign(), getAttributes(), getState(), "", new Long(System.currentTimeMillis()), getDistressType(), getResponsible(), true);

	}

	/**
	 * Reads an XML file and builds a fact from its root element with the XML constructor.
	 */
	public static void main(String[] args) {
		javax.xml.parsers.DocumentBuilder parser = null;
		no.welraria.tools.Log.init("test");
		javax.xml.parsers.DocumentBuilderFactory factory = javax.xml.parsers.DocumentBuilderFactory
						.newInstance();
		try {
			parser = factory.newDocumentBuilder();
		} catch (javax.xml.parsers.ParserConfigurationException e) {
			no.welraria.tools.Log.printStackTrace(e);
		}
		Element elem = no.welraria.tools.FileUtils.getXmlDocFromFile("c:\\Projects\\kystradio\\marintest.xml").getDocumentElement();
		new FactMarineCall("Test", "test",
						elem);
	}

	/**
	 * A failed call-time parse makes this return null, while a bad position only leaves the
	 * coordinates null. The item name, orig id and position numbers are fixed values, and the
	 * attributes map is empty.
	 */
	public static FactMarineCall newFromDSC(DSCCall dscCall) {
		boolean OK = true;
		Double latValue = null;
		Double longValue = null;

		// Without ship data, call sign and name stay empty strings.
		String MMSIvalue = Long.toString(dscCall.getMMSI());
		Ship ship = dscCall.getShip();
		String callSign = "";
		String callName = "";
		if (ship != null) {
			callSign = ship.getCallSign();
			callName = ship.getName();
		}
		Long callTime = null;
		String callTimeStr = dscCall.getCallTime();
		String typeS = no.welraria.hrs.sar.dsc.DSCHelper.getDistressString(dscCall);
		Integer dist = no.welraria.hrs.sar.dsc.DSCHelper.getResponsible(dscCall);

		// The call time text must match the dd.MM.yyyy HH:mm:ss pattern; on failure OK turns false
		// and no fact is built.
		try {
			Date dt = DOCDateFormat.parse(callTimeStr);
			callTime = new Long(dt.getTime());
		} catch (java.text.ParseException e) {
			no.welraria.tools.Log.printStackTrace(e);
			OK = false;
		}

		// A position that DSCPosInfo rejects is only logged at debug level, leaving both
		// coordinates null.
		if (dscCall.getPosInfo() != null) {
			try {
				DSCPosInfo posInfo = new DSCPosInfo(dscCall.getPosInfo());
				latValue = new Double(posInfo.getLatitude());
				longValue = new Double(posInfo.getLongitude());
			} catch (no.welraria.hrs.sar.dsc.InvalidDSCPosInfoException e) {
				no.welraria.tools.Log.debug("newFromDSC: " + e.getMessage() );
			}
		}

		if (OK) {
			// The DSC call is marshalled to XML to become initialCallString; any exception here
			// makes the method return null.
			java.io.StringWriter sw = new java.io.StringWriter();
			try {
				dscCall.marshal(sw);
				String calls = sw.toString();

				return new no.welraria.hrs.sar.model.FactMarineCall("testbus", "NOITEMNAME", 999, 999, "CallLabel", false, "", true, "CallOrigID", 0, latValue, longValue, MMSIvalue, callSign, callName, new java.util.HashMap(), STATE_UHANDLED, callTime, typeS, dist, calls);
			} catch(Exception e) {
				no.welraria.tools.Log.warning("Unable to create marineCall " + dscCall.toString());
				return null;
			}
		}

		return null;
	}

	/**
	 * Only acts when the item name equals the orig id and the owner is a Controller. The message
	 * comes from createNewMessage and is filled in: from the MMSI, to MARINECALL, stamped now,
	 * with the given text followed by toString, in the default operation.
	 */
	public void notifyDefaultOp(String message) {
		//Only notify if this is the initial call
		if (getItemName().equalsIgnoreCase(getOrigId())) {
			SarBaseOwner own = getOwner();
			if (own instanceof Controller) {
				Controller cont = (Controller)own;

				String msg = message + "\n" + toString();
				Message lMess = cont.createNewMessage();
				lMess.setFrom(getMMSI());
				lMess.setTo("MARINECALL");
				Calendar lCal = Calendar.getInstance();
				lMess.setStartTime(lCal);
				lMess.setDateTime(lCal);
				lMess.setMessage(msg);
				lMess.setOperation(cont.getDefaultOperation().getItemName());
			}
		}
	}

	/**
	 * A Controller owner supplies its default operation, and an Operation owner supplies its
	 * controller. Any other owner, or a report name whose index is -1, does nothing.
	 */
	public void makeReport(String reportName) {
		SarBaseOwner own = getOwner();
		ControllerInterface cont = null;
		Operation op = null;
		if (own instanceof Controller) {
			cont = (ControllerInterface)own;
			op = cont.getDefaultOperation();
		} else if (own instanceof Operation) {
			op = (Operation)own;
			cont = op.getController();
		}
		if (cont != null && op != null) {
			ReportMaker lReportMaker = cont.getReportMaker();
			int lReportIndex = lReportMaker.getReportIndex(reportName);
			if ( lReportIndex != -1 ) {
				lReportMaker.editReport(lReportIndex, op, this, true, false);
			}
		}
	}

	/**
	 * Writes the call attributes of getFactAsXmlElement onto an existing element, without the base
	 * fact part. Here, null coordinates leave lat_value and long_value untouched, and callTime
	 * must be set because its longValue is read.
	 */
	public void updateExtElement(org.w3c.dom.Element callElem) {
		Document aDoc = callElem.getOwnerDocument();
		if (getLatValue() != null && getLongValue() != null) {
			callElem.setAttribute("lat_value", "" + getLatValue());
			callElem.setAttribute("long_value", "" + getLongValue());
		}
		callElem.setAttribute(RESP_STR, "" + responsible);
		callElem.setAttribute(MMSI_STR, getMMSI());
		callElem.setAttribute("callSign", getCallSign());
		callElem.setAttribute("name", getName());
		callElem.setAttribute(STATE_STR, getState());
		callElem.setAttribute(TYPE_STR, getDistressType());
		callElem.setAttribute("callTime", "" + getCallTime().longValue());
		org.w3c.dom.Element eFrom = aDoc.createElement("list_data");
		if (getAttributes() != null) {
			for(java.util.Iterator iter = getAttributes().entrySet().iterator(); iter.hasNext();
							) {
				Map.Entry ent = (Map.Entry)iter.next();
				Element lElem = aDoc.createElement("pair");
				lElem.setAttribute("first", (String)ent.getKey());
				lElem.setAttribute("second", (String)ent.getValue());
				eFrom.appendChild(lElem);
			}
			callElem.appendChild(eFrom);
		}
		if (initialCallString != null) {
			try {
				Document callDoc = XmlTool.getXmlDocFromString(initialCallString);
				Element callEl = callDoc.getDocumentElement();
				Node impNode = aDoc.importNode(callEl, true); //true == deep copy
				callElem.appendChild(impNode);
			} catch (Exception e) {
				no.welraria.tools.Log.warning("Unable to marshal initial call");
			}
		}
	}

	/**
	 * Same as setLoc but passes false, so the operation location is not updated.
	 */
	public void setLocNoPropagate(Double latV, Double longV) {
		setValues(latV, longV, getMMSI(), getName(), getCallSign(), getAttributes(), getState(), "", new Long(System.currentTimeMillis()), getDistressType(), getResponsible(), false);
	}


}

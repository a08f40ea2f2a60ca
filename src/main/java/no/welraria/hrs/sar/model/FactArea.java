/*
 * Holds one area fact: an ordered list of timed positions, a free-text name, a display style and a
 * numeric state, which it can read from and write to XML. Most edit methods do not change local
 * fields. changeOut and setArea build an "update" or "delete" DOM document that describes the old
 * and new values and pass it to the owner's send. newChange applies a received change to the list
 * or name and notifies listeners. setAreaNoDist, removeString, deleteEl and setArea with
 * distributeChange false change the fields directly. toString, toHTML, getAsHtmlDoc and
 * getFactAsXmlElement all read the same location list.
 */
package no.welraria.hrs.sar.model;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import no.welraria.geo.Location;
import no.welraria.geo.Position;
import no.welraria.geo.PositionOccurrence;
import no.welraria.hrs.sar.tools.ChangeObject;
import no.welraria.hrs.sar.tools.IDHelper;
import no.welraria.tools.Base64;
import no.welraria.tools.Log;
import no.welraria.tools.Pair;
import no.welraria.tools.Props;
import no.welraria.tools.Tripple;
import no.welraria.tools.XmlTool;

import org.tordetor.saraccess.model.SarFactArea;
import org.tordetor.saraccess.model.TimePos;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;


/**
 * Reports display type "Område" and integer type 6; the same 6 is written as fact_type in every
 * update this class builds.
 */
public final class FactArea extends Fact implements SarFactArea {

	/**
	 * Several methods replace this reference instead of editing the list, so a list obtained
	 * earlier from getValue or getArea can stop being the fact's list. Until then it is the live
	 * list, and changing it changes the fact without notifying anyone.
	 */
	private java.util.List<TimePos> myLocationList = new java.util.ArrayList<TimePos>();

	private String name = ""; // tilleggsinformasjon om området

	/**
	 * Kept as plain text in memory: it is decoded when read from XML, encoded when written, and
	 * left out of the XML when empty.
	 */
	private String style = ""; // stilinformasjon, lagres Base64-kodet i XML

	/**
	 * When read from XML it goes through Integer.parseInt, so a non-numeric "state" attribute
	 * makes the XML constructor throw NumberFormatException.
	 */
	private int state = STATE_DEFAULT; // status på området, se STATE_-konstantene

	/**
	 * Only newChange sets this, to true, when it receives field "90"; no method here sets it back
	 * to false.
	 */
	private boolean isSearchPlanBasis = false;

	public static final String ATT_STATE = "state";

	public static final int STATE_DEFAULT = 0;

	public static final int STATE_INPROGRESS = 1;

	public static final int STATE_COMPLETED = 2;

	private static final String SETSEARCHPLANBASIS = "set_basis";

	/**
	 * The value 90 is the action code for the switch in changeOut, and the same number is sent as
	 * the field string "90" that newChange recognises.
	 */
	private static final int LAST_SETSEARCHPLANBASIS = 90;

	/**
	 * 91 matches the field string that setStateAndStyle writes into its update.
	 */
	private static final int LAST_SETSTATE = 91;

	/**
	 * setArea uses this constructor to build the "to" snapshot of a distributed change.
	 */
	public FactArea(String aBusName, String aItemName, int aPos1, int aPos2,
			String aLabel, boolean aCompulsory, String aRelation,
			boolean aEdit, String aOrigId, int aVersion,
			List<TimePos> aList, String aName,
			int aStatus, String aStyle) {
		super(aBusName, aItemName, aPos1, aPos2, aLabel, aCompulsory, aRelation,
				aEdit, aOrigId, aVersion);
		// Copies aList, so later changes to the caller's list do not reach this fact; a null aList
		// throws NullPointerException.
		myLocationList = new ArrayList<TimePos>(aList);
		name = aName;
		state = aStatus;
		style = aStyle;
	}

	/**
	 * Reads the area from an element that must contain a "fact_area" or an older-format
	 * "search_fact" descendant; the parent constructor reads the common fact fields first.
	 */
	public FactArea(String aBusName, String aOwnerId, Element aElem) {
		super(aBusName, aOwnerId, aElem);
	    
		Element typeNode = null;
	    // getElementsByTagName searches all descendants, and item(0) returns null when there is no
	    // match, which leads to the fallback below; any exception here is swallowed.
	    try {
	        typeNode = (Element)aElem.getElementsByTagName("fact_area").item(0);
	    } catch (Exception e) {}
	    // eldre format bruker "search_fact"
	    if (typeNode == null)
	        typeNode = (Element)aElem.getElementsByTagName("search_fact").item(0);
		
		
		if (typeNode.hasAttribute("state")) 
			state = Integer.parseInt(typeNode.getAttribute("state"));
		
		if (typeNode.hasAttribute("name"))
			name = typeNode.getAttribute("name");
		if (typeNode.hasAttribute("style")) {
			style = typeNode.getAttribute("style");
			try {
				// If the Base64 decode throws IOException, style keeps the raw attribute text.
				style = new String(Base64.decode(style));
			} catch (IOException e) {
			}
		}
		
		myLocationList = new ArrayList<TimePos>();
		// The new format stores "position_occurrence" elements and the old one "list_el". Each
		// matching descendant, in document order, becomes one PositionOccurrence.
		NodeList choiceItems = typeNode.getElementsByTagName("position_occurrence");
		if (choiceItems.getLength() == 0)
			choiceItems = typeNode.getElementsByTagName("list_el");
		
		for (int i = 0 ; i < choiceItems.getLength() ; i++) {
			Element lElem = (Element) choiceItems.item(i);
			myLocationList.add(new PositionOccurrence(lElem));
		}
	}

	/**
	 * Does not add to the local list. It sends a "newItem" update, and the point is appended only
	 * when newChange receives that update. aPair must hold two Doubles, latitude first.
	 */
	public void addLocation(Pair aPair) {
		changeOut(aPair, LAST_ADD);
	}

	public void changeArea(List aList) {
		// Uses the current time and an empty comment.
		changeArea(aList, System.currentTimeMillis(), "");
	}

	/**
	 * changeOut casts the list to ArrayList, so aList must be an ArrayList of TimePos. The Tripple
	 * shape makes the update carry field "newList", given_time and comment.
	 */
	public void changeArea(List aList, long aTime, String aComment) {
		changeOut(new Tripple(aList, new Long(aTime), aComment),
				LAST_ADDLIST);
	}

	public void changeArea(List aList, String aString, long aTime,
			String aComment) {
		// Wrapping the list in a Pair with aString turns the update into "newListAndName", so the
		// name is replaced together with the list.
		changeOut(new Tripple(new Pair(aList, aString), new Long(aTime),
				aComment), LAST_ADDLIST);
	}

	public void removePairAt(int aPos) {
		// Sends a delete naming the index; the local list is not touched here.
		changeOut(new Integer(aPos), LAST_DELETE);
	}

	/**
	 * dataItemDeleted runs before remove, so it sees the element still at aPos. An index out of
	 * range throws from remove after that call has already run.
	 */
	public void deleteEl(int aPos) {
		dataItemDeleted(new Integer(aPos), myLocationList);
		myLocationList.remove(aPos);
	}

	public Object getValue() {
		return myLocationList;
	}

	/**
	 * Formats one entry with Location's helpers, either as a two-cell HTML row or as "lat-long".
	 */
	private String toString(Object aLocationPair, boolean aUseHTML) {
		Double lLat = ((TimePos) aLocationPair).getLatitude();
		Double lLong = ((TimePos) aLocationPair).getLongitude();

		String lLatStr = Location.latitudeToString(lLat.doubleValue());
		String lLongStr = Location.longitudeToString(lLong.doubleValue());

		if (aUseHTML)
			return "<tr><td>" + lLatStr + "</td><td>" + lLongStr + "</td></tr>";
		else
			return lLatStr + "-" + lLongStr;
	}

	/**
	 * For name "A" and two points this gives "A: lat1-long1, lat2-long2". An empty list gives "A:
	 * ", with no separators.
	 */
	public String toString() {
		StringBuffer lStr = new StringBuffer(name + ": ");
		for (Iterator lIt = myLocationList.iterator(); lIt.hasNext();) {
			lStr.append(toString(lIt.next(), false));
			if (lIt.hasNext())
				lStr.append(", ");
		}
		return lStr.toString();
	}

	public String toHTML() {
		Iterator lIt = myLocationList.iterator();
		// Returns null only when there are no points and the name is null or empty. Otherwise a
		// table with a name header row follows, even if the list is empty.
		if (lIt.hasNext() || (name != null && name.length() > 0)) {
			StringBuffer lStr = new StringBuffer("<table>");
			lStr.append("<tr><th colspan=2>");
			lStr.append(XmlTool.filter(name));
			lStr.append("</th></tr>");
			while (lIt.hasNext()) {
				lStr.append(toString(lIt.next(), true));
			}
			lStr.append("</table>");
			return lStr.toString();
		} else
			return null;
	}

	public String getValueAsString() {
		return toString();
	}

	public String getName() {
		return name;
	}

	/**
	 * Om dette området er markert som basis for søkeplanen.
	 */
	public boolean isSearchPlanBasis() {
		return isSearchPlanBasis;
	}

	/**
	 * Applies a received change to this area.
	 * 
	 * @param changeObj -
	 *            details of the change to the object.
	 */
	public void newChange(ChangeObject changeObj) {
		Object lTrack = changeObj.getToObject();

		if (lTrack instanceof FactArea)
			copyValue((FactArea) lTrack);
		else if (changeObj.getFieldName().equals("90")) {
			isSearchPlanBasis = true;
			notifyListeners();
		} else if (changeObj.getFieldName().equals( "newItem" )) {
			// getNewLat and getNewFloat supply the latitude and longitude of the appended point.
			PositionOccurrence newPos = new PositionOccurrence(new Position(changeObj.getNewLat(), changeObj
					.getNewFloat()));
			myLocationList.add( newPos );
			notifyAdd( null, myLocationList );
		} else if (changeObj.getFieldName().equals( "newList" )) {
			// The list is replaced, not edited, and listeners get the new list both as the added
			// value and as the container.
			myLocationList = getPostOccList( changeObj.getNewList() );
			if (myLocationList == null)
				myLocationList = new ArrayList<TimePos>();
			notifyAdd(myLocationList, myLocationList);
		} else if (changeObj.getFieldName().equals( "newListAndName" )) {
			myLocationList = getPostOccList( changeObj.getNewList() );
			if (myLocationList == null)
				myLocationList = new ArrayList<TimePos>();
			// For "newListAndName" the listeners receive a Pair of the new list and the new name.
			name = changeObj.getNewString();
			notifyAdd(new Pair(myLocationList, name), myLocationList);
		} else if (changeObj.getFieldName().equals( "newName" )) {
			name = changeObj.getNewString();
			notifyAdd(name, myLocationList);
		}
	}

	/**
	 * Each Pair must hold two Doubles, latitude first. A null newList throws NullPointerException
	 * in the loop.
	 */
	private List<TimePos> getPostOccList(List<Pair> newList) {
		List<TimePos> lList = new ArrayList<TimePos>();
		for( Pair p : newList )
			lList.add( new PositionOccurrence(new Position( ((Double)p.getFirst()).doubleValue(),
					((Double)p.getSecond()).doubleValue())));
		return lList;
	}

	String createChangeString(ChangeObject changeObj) {
		// For label "Area 1" and new string "North" this gives "Area 1:North".
		return getLabel() + ":" + changeObj.getNewString();
	}

	/**
	 * Removes by index and notifies listeners, without sending anything to the owner.
	 */
	public void removeString(int aPos) {
		myLocationList.remove(aPos);
		notifyListeners();
	}

	public void createOut() {
		changeOut(null, LAST_CREATE);
	}

	/**
	 * A new DOM document is built on every call. If no parser can be made, the failure is logged
	 * and nothing is sent. When an owner exists, every message goes out as 65547 to "ALL" for the
	 * related operation's location.
	 */
	void changeOut(Object aObject, int last_action) {
		DocumentBuilder parser = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			parser = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			Log.warning("Greide ikke lage dokumentbuilder");
		}
		if (parser != null) {
			Document doc = parser.newDocument();

			switch (last_action) {
			case LAST_CREATE:
				createNewOut(doc);
				break;
			case LAST_ADD: {
				Element rt = doc.createElement("update");
				// datetime_data holds the current time in epoch milliseconds.
				rt.setAttribute("datetime_data", ""
						+ Calendar.getInstance().getTime().getTime());
				Element updObj = doc.createElement("update_object");
				updObj.setAttribute("id", getItemName());
				updObj.setAttribute("origId", getOrigId());
				updObj.setAttribute("fact_type", "6");
				updObj.setAttribute("field", "newItem");
				updObj.setAttribute("changed_by", System.getProperty("user.name"));
				updObj.setAttribute("changed_on_location", Props
						.getProperty("sara.local.location"));
				Element eFrom = doc.createElement("loc_data");
				// The "from" element always carries the literal text "0.0f"; only the "to" element
				// carries the Pair's Double coordinates.
				eFrom.setAttribute("lat_val", "0.0f");
				eFrom.setAttribute("long_val", "0.0f");
				Element eTo = doc.createElement("loc_data");
				eTo.setAttribute("lat_val", ((Double) ((Pair) aObject)
						.getFirst()).toString());
				eTo.setAttribute("long_val", ((Double) ((Pair) aObject)
						.getSecond()).toString());
				updObj.appendChild(eFrom);
				updObj.appendChild(eTo);
				rt.appendChild(updObj);
				doc.appendChild(rt);
				if (hasOwner())
					getOwner().send(
							65547, 
							getIdOfRelatedOperation(), "ALL", doc,
							IDHelper
									.getLocationOfOperation(getIdOfRelatedOperation()));
				break;
			}
			case LAST_DELETE: {
				Element rt = doc.createElement("delete");
				rt.setAttribute("datetime_data", ""
						+ Calendar.getInstance().getTime().getTime());
				Element delObj = doc.createElement("delete_object");
				delObj.setAttribute("id", getItemName());
				// The field carries the index as decimal text, so index 3 is written as "3".
				delObj.setAttribute("field", "" + ((Integer) aObject).intValue());
				rt.appendChild(delObj);
				doc.appendChild(rt);
				if (hasOwner())
					getOwner().send(
							65547, 
							getIdOfRelatedOperation(), "ALL", doc,
							IDHelper
									.getLocationOfOperation(getIdOfRelatedOperation()));
				break;
			}
			// aObject can take four list shapes: Tripple(Pair(list, name), time, comment) and
			// Pair(list, name) give "newListAndName", while Tripple(list, time, comment) and a
			// bare ArrayList give "newList". Any other object is cast to String and sent as
			// "newName".
			case LAST_ADDLIST: {

				Element rt = doc.createElement("update");
				rt.setAttribute("datetime_data", ""
						+ Calendar.getInstance().getTime().getTime());
				Element updObj = doc.createElement("update_object");
				updObj.setAttribute("id", getItemName());
				updObj.setAttribute("origId", getOrigId());
				updObj.setAttribute("fact_type", "6");
				updObj.setAttribute("changed_by", System.getProperty("user.name"));
				updObj.setAttribute("changed_on_location", Props
						.getProperty("sara.local.location"));
				ArrayList<TimePos> lLocationList;
				String newName = "";
				if (aObject instanceof java.util.ArrayList
						|| aObject instanceof Pair
						|| aObject instanceof Tripple) {
					updObj.setAttribute("fieldType", "4");
					// Only the Tripple shapes carry given_time and comment, and they take them
					// from its second and third slots.
					if (aObject instanceof Tripple) {

						Long lTime = (Long) (((Tripple) aObject).getSecond());

						String comment = (String) ((Tripple) aObject)
								.getThird();
						updObj.setAttribute("given_time", "" + lTime.toString());
						updObj.setAttribute("comment", comment);
						if (((Tripple) aObject).getFirst() instanceof Pair) {
							Pair lPair = (Pair) ((Tripple) aObject).getFirst();
							lLocationList = (ArrayList) lPair.getFirst();
							newName = (String) lPair.getSecond();
							updObj.setAttribute("field", "newListAndName");
						} else {
							lLocationList = (ArrayList) ((Tripple) aObject)
									.getFirst();
							updObj.setAttribute("field", "newList");
						}

					} else {
						if (aObject instanceof java.util.ArrayList) {
							lLocationList = (ArrayList) aObject;
							updObj.setAttribute("field", "newList");
						} else {
							lLocationList = (ArrayList) ((Pair) aObject)
									.getFirst();
							newName = (String) ((Pair) aObject).getSecond();
							updObj.setAttribute("field", "newListAndName");
						}
					}
					// "From" lists the current local points and "to" lists the requested ones,
					// each point as a loc_el with lat and long attributes.
					Element eFrom = doc.createElement("list_data");

					if (myLocationList != null) {
						Element lElem;
						for (int i = 0; i < myLocationList.size(); i++) {
							lElem = doc.createElement("loc_el");
							lElem.setAttribute("lat", ""
									+ "" + 
									myLocationList.get(i).getLatitude());
							lElem.setAttribute("long", ""
									+ "" + 
									myLocationList.get(i).getLongitude());
							eFrom.appendChild(lElem);
						}
					}

					Element eTo = doc.createElement("list_data");

					if (lLocationList != null) {
						Element lElem;
						for (int i = 0; i < lLocationList.size(); i++) {
							lElem = doc.createElement("loc_el");
							lElem.setAttribute("lat", ""
									+ "" + 
									lLocationList.get(i).getLatitude());
							lElem.setAttribute("long", ""
									+ "" + 
									lLocationList.get(i).getLongitude());
							eTo.appendChild(lElem);
						}
					}
					eFrom.setAttribute("string_val", name);
					// For the "newList" shapes newName is still "", so the "to" side carries an
					// empty name.
					eTo.setAttribute("string_val", newName);
					updObj.appendChild(eFrom);
					updObj.appendChild(eTo);

				} else {
					// The name-only change uses string_data elements: the current name is the old
					// value and aObject is the new one.
					updObj.setAttribute("fieldType", "5");
					updObj.setAttribute("field", "newName");
					Element eFrom = doc.createElement("string_data");
					eFrom.setAttribute("string_val", name);
					Element eTo = doc.createElement("string_data");
					eTo.setAttribute("string_val", (String) aObject);
					updObj.appendChild(eFrom);
					updObj.appendChild(eTo);
				}
				rt.appendChild(updObj);
				doc.appendChild(rt);
				if (hasOwner())
					getOwner().send(
							65547, 
							getIdOfRelatedOperation(), "ALL", doc,
							IDHelper
									.getLocationOfOperation(getIdOfRelatedOperation()));
				break;
			}
			// Both sides carry an empty string. The local flag changes only when newChange later
			// receives field "90".
			case LAST_SETSEARCHPLANBASIS:
				Element rt = doc.createElement("update");
				rt.setAttribute("datetime_data", ""
						+ Calendar.getInstance().getTime().getTime());
				Element updObj = doc.createElement("update_object");
				updObj.setAttribute("id", getItemName());
				updObj.setAttribute("origId", getOrigId());
				updObj.setAttribute("fact_type", "6");
				updObj.setAttribute("field", "90");
				updObj.setAttribute("fieldType", "5");
				updObj.setAttribute("changed_by", System.getProperty("user.name"));
				updObj.setAttribute("changed_on_location", Props
						.getProperty("sara.local.location"));
				Element eFrom = doc.createElement("string_data");
				eFrom.setAttribute("string_val", "");
				Element eTo = doc.createElement("string_data");
				eTo.setAttribute("string_val", "");
				updObj.appendChild(eFrom);
				updObj.appendChild(eTo);
				rt.appendChild(updObj);
				doc.appendChild(rt);
				if (hasOwner())
					getOwner().send(
							65547, 
							getIdOfRelatedOperation(), "ALL", doc,
							IDHelper
									.getLocationOfOperation(getIdOfRelatedOperation()));
				break;

			}
		}
	}

	public Element getFactAsXmlElement(Document aDoc) {
	    // Unless the property "use.oldfactformat" is set to something other than "false" (case
	    // ignored), the new "fact_area" layout is written. Both layouts match what the XML
	    // constructor reads back.
	    boolean useNewFormat = Props.getProperty("use.oldfactformat", "false").equalsIgnoreCase("false");
		Element factEl = super.getBasisAsXmlElement(aDoc);
		Element lNode = factEl.getOwnerDocument().createElement(useNewFormat ? "fact_area" : "search_fact");
		lNode.setAttribute("name", name);
		lNode.setAttribute("state", "" + state);
		// Style is Base64-encoded from the platform default bytes, and only when non-empty, so an
		// empty style adds no attribute.
		if (style != null && style.length() > 0) {
			String encoded = new String(Base64.encode(style.getBytes()));
			lNode.setAttribute("style", "" + encoded);
		}
		if (myLocationList != null) {
			Element lElem;
			for (int i = 0; i < myLocationList.size(); i++) {
			    // The new format casts every entry to PositionOccurrence, so a list holding
			    // another TimePos type throws ClassCastException here.
			    if (useNewFormat)
			        lElem = ((PositionOccurrence)myLocationList.get(i)).getAsXmlElement(factEl.getOwnerDocument());
			    else {
			        lElem = factEl.getOwnerDocument().createElement("list_el");
			        lElem.setAttribute("lat", ""
							+ "" + 
							myLocationList.get(i).getLatitude());
					lElem.setAttribute("long", ""
							+ "" + 
							myLocationList.get(i).getLongitude());
			    }
				lNode.appendChild(lElem);
			}
		}
		factEl.appendChild(lNode);
		return factEl;
	}

	/**
	 * Sends only the other area's list, as a "newList" change; its name, state and style are not
	 * sent. A cast failure is logged, not thrown.
	 */
	public void setValueEqual(Fact aFact) {
		try {
			FactArea lFactArea = (FactArea) aFact;
			changeOut(lFactArea.getValue(), LAST_ADDLIST);
		} catch (Exception e) {
			Log.printStackTrace(e);
		}
	}

	/**
	 * Takes the other fact's list object itself, not a copy, so later in-place edits to either
	 * list show in both. No listener is notified. A wrong fact type is logged, not thrown.
	 */
	public void copyValue(Fact aFact) {
		try {
			FactArea lFactArea = (FactArea) aFact;
			myLocationList = lFactArea.getArea();
			name = lFactArea.getName();
			state = lFactArea.getState();
			style = lFactArea.getStyle();
		} catch (Exception e) {
			Log.printStackTrace(e);
		}
	}

	/**
	 * Compares ID, label, name, state and style, but compares the location lists only by size. Two
	 * areas with three different points each are therefore equal if all other fields match.
	 */
	public boolean equals(Object o) {
		boolean equal = false;
		if (o instanceof FactArea) {
			FactArea lFact = (FactArea) o;
			if ((name == null && lFact.getName() != null)
					|| (myLocationList == null && lFact.getValue() != null)
					|| (getLabel() == null && lFact.getLabel() != null))
				return false;
			if( !style.equals( lFact.getStyle() ))
				return false;

			if (getID().equals(lFact.getID()) && getLabel().equals(lFact.getLabel())
					&& ((name == null && lFact.getName() == null) || (name.equals(lFact
							.getName())))&& state == lFact.getState()&& (
					(myLocationList == null && lFact.getValue() == null) || (myLocationList.size() == ((List) (lFact
							.getValue())).size())))
				equal = true;
		}
		return equal;
	}

	public String getType() {
		return "Område";
	}

	public int getIntType() {
		return 6;
	}

	/**
	 * Builds a standalone HTML page with a fixed stylesheet, the label and name passed through
	 * XmlTool.filter, and one Lat/Long table row per point.
	 */
	public String getAsHtmlDoc() {

		StringBuffer stb = new StringBuffer(
				"<HTML>\n"
						+ "<HEAD>\n"
						+ "<style type=\"text/css\">\n"
						+ "body {\n"
						+ " margin-left: 10%;\n"
						+ " margin-right: 10%;\n"
						+ " font-family: sans-serif\n"
						+ " }"
						+ "table {\n"
						+ " margin-left: -4%\n"
						+ " font-family: sans-serif;\n"
						+ " background: black;\n"
						+ " border-width: 2;\n"
						+ "    border-color: black;\n"
						+ " }\n"
						+ "th { font-family: sans-serif; background: rgb(204, 204, 153) }\n"
						+ "td { font-family: sans-serif; background: rgb(255, 255, 153) }\n"
						+ "</style>\n\n</HEAD>\n<BODY>\n");

		stb.append("<h1>Søksområde</h1>\n");
		stb.append("<h3>Navn : " + XmlTool.filter(getLabel()) + "</h3>\n");
		stb.append("<h3>Tilleggsinformasjon : " + XmlTool.filter(name) + "</h3>\n<br><p>");
		stb.append("<TABLE>\n");
		stb.append("</TD>");

		stb.append("<TH>");
		stb.append("Lat");
		stb.append("</TH>");
		stb.append("<TH>");
		stb.append("Long");
		stb.append("</TH>");

		for (int i = 0; i < myLocationList.size(); i++) {
			TimePos lPair = myLocationList.get(i);

			double latValue = lPair.getLatitude();
			double longValue = lPair.getLongitude();

			// Coordinates are formatted the same way as in toString and toHTML.
			String lLatStr = Location.latitudeToString(latValue);
			String lLongStr = Location.longitudeToString(longValue);

			stb.append("<TR>");
			stb.append("<TD>");
			stb.append(lLatStr);
			stb.append("</TD>");

			stb.append("<TD>");
			stb.append(lLongStr);
			stb.append("</TD>");

			stb.append("</TR>\n\n");
		}
		stb.append("</TD>");
		stb.append("</TR>\n\n");
		stb.append("</TABLE>\n");
		stb.append("</BODY>\n</HTML>");
		return stb.toString();

	}

	public void createRandomChange() {
		// Works on a copy, so the current list is untouched, and the result is sent through
		// changeArea instead of being applied locally.
		List lList = new ArrayList<TimePos>();
		lList.addAll(myLocationList);
		// Latitude falls in [50, 60) and longitude in [5, 12); for example, random values 0.5 and
		// 0.5 give 55.0 and 8.5.
		float lLat = (float) (Math.random() * 10) + 50;
		float lLong = (float) (Math.random() * 7) + 5;
		if (myLocationList.size() < 4) {
			lList.add(new PositionOccurrence(lLat, lLong, null, null));
		} else {
			int type = (int) Math.random();
			if (type == 0)
				lList.add(new PositionOccurrence(lLat, lLong, null, null));
			else
				lList.remove(1);
		}
		changeArea(lList);
	}

	public void fireSetSearchPlanBasis(boolean b) {
		// Sends a request with field "90". isSearchPlanBasis changes only when newChange receives
		// it.
		changeOut(null, LAST_SETSEARCHPLANBASIS);
	}

	public boolean isValid(Object aValue) {
		// Accepts any value.
		return true;
	}

	public void setFactValue(Object value) {
	}

	public List<TimePos> getArea() {
		// Returns the live list, not a copy.
		return myLocationList;
	}

	/**
	 * The fact keeps a copy of aList, so the list from getArea() may be passed back.
	 */
	public void setAreaNoDist(List<TimePos> aList) {
		// Copies aList, so passing back the list from getArea leaves this fact with a separate
		// list.
		myLocationList = new ArrayList<TimePos>(aList);
		notifyListeners();
	}

	public void setArea(List<TimePos> posList, boolean distributeChange) {
		// The shorter setArea overloads fill in the current name, state and style, the current
		// time and an empty comment, then reach the full seven-argument version.
		setArea(posList, name, state, distributeChange);
	}

	public void setArea(List<TimePos> posList, int aState, boolean distributeChange) {
		setArea(posList, name, aState, distributeChange);
	}

	public void setArea(List<TimePos> posList, Calendar aDate, String comment, boolean distributeChange) {
		setArea(posList, name, aDate, comment, distributeChange);
	}

	public void setArea(List<TimePos> posList, int aState, Calendar aDate, String comment, boolean distributeChange) {
		setArea(posList, name, aState, aDate, comment, distributeChange);
	}

	public void setArea(List<TimePos> posList, String aName, int aState, boolean distributeChange) {
		setArea(posList, aName, aState, Calendar.getInstance(), "", distributeChange);
	}

	public void setArea(List<TimePos> posList, String aName, int aState, Calendar aDate, String comment, boolean distributeChange) {
		setArea(posList, aName, style, aState, aDate, comment, distributeChange);
	}

	public void setArea(List<TimePos> posList, String aName, boolean distributeChange) {
		setArea(posList, aName, style, state, Calendar.getInstance(), "", distributeChange);
	}

	public void setArea(List<TimePos> posList, String aName, Calendar aDate, String comment, boolean distributeChange) {
		setArea(posList, aName, state, aDate, comment, distributeChange);
	}

	/**
	 * When distributeChange is true, nothing local changes. Instead the update carries fieldType
	 * -1 and two complete fact elements: "from" is this fact as it is now, and "to" is a new
	 * FactArea built with the requested values. getOwner() supplies the document builder, so
	 * distributing needs an owner.
	 */
	public void setArea(List<TimePos> posList, String aName, String aStyle, int aState, Calendar aDate, String comment, boolean distributeChange) {
		if (distributeChange) {
			Document doc = getOwner().getDocumentBuilder().newDocument();
			Element rt = doc.createElement("update");
			rt.setAttribute("datetime_data", ""
					+ Calendar.getInstance().getTime().getTime());
			Element updObj = doc.createElement("update_object");
			updObj.setAttribute("id", getItemName());
			updObj.setAttribute("origId", getOrigId());
			updObj.setAttribute("ownerId", getIdOfOwner());
			updObj.setAttribute("fact_type", "6");
			updObj.setAttribute("fieldType", "-1");
			updObj.setAttribute("changed_by", System.getProperty("user.name"));
			updObj.setAttribute("changed_on_location", Props
					.getProperty("sara.local.location"));

			// given_time is aDate in epoch milliseconds.
			Long lTime = aDate.getTimeInMillis();
			updObj.setAttribute("given_time", "" + lTime.toString());
			updObj.setAttribute("comment", comment);
			Element eFrom = getFactAsXmlElement(doc);

			FactArea lNew = new FactArea(getBusName(), getItemName(), getPos1(), getPos2(), getLabel(), isCompulsory(), getRelation(), isEditable(), getOrigId(), getVersion(), posList, aName, aState, aStyle);
			Element eTo = lNew.getFactAsXmlElement(doc);

			updObj.appendChild(eFrom);
			updObj.appendChild(eTo);

			rt.appendChild(updObj);
			doc.appendChild(rt);
			if (hasOwner())
				getOwner().send(
						65547, 
						getIdOfRelatedOperation(), "ALL", doc,
						IDHelper
								.getLocationOfOperation(getIdOfRelatedOperation()));

		} else {
			// The local path sets state, style and name and copies the list before notifying
			// listeners.
			state = aState;
			style = aStyle;
			name = aName;
			// As in setAreaNoDist, the fact keeps a copy of posList.
			myLocationList = new ArrayList<TimePos>(posList);
			notifyListeners();
		}
	}

	public void setArea(List<TimePos> posList, String aName, String aStyle, boolean distributeChange) {
		setArea(posList, aName, aStyle, state, Calendar.getInstance(), "", distributeChange);
	}

	public void setArea(List<TimePos> posList, String aName, String aStyle, Calendar aDate, String comment, boolean distributeChange) {
		setArea(posList, aName, aStyle, state, aDate, comment, distributeChange);
	}

	public int getState() {
		return state;
	}

	public String getStyle() {
		return style;
	}

	/**
	 * Sends field "91" with fieldType 0. The old state and style go in "from", the new ones in
	 * "to", each as int_val plus a Base64 string_val when the style is non-empty. This method does
	 * not change state or style locally.
	 */
	public void setStateAndStyle(int aState, String aStyle) {
		DocumentBuilder parser = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			parser = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			Log.warning("Greide ikke lage dokumentbuilder");
		}
		if (parser != null) {
			Document doc = parser.newDocument();
			Element rt = doc.createElement("update");
			rt.setAttribute("datetime_data", ""	+ Calendar.getInstance().getTime().getTime());
			Element updObj = doc.createElement("update_object");
			updObj.setAttribute("id", getItemName());
			updObj.setAttribute("origId", getOrigId());
			updObj.setAttribute("fact_type", "6");
			updObj.setAttribute("field", "91");
			updObj.setAttribute("fieldType", "0");
			updObj.setAttribute("changed_by", System.getProperty("user.name"));
			updObj.setAttribute("changed_on_location", Props.getProperty("sara.local.location"));
			Element eFrom = doc.createElement("integer");
			eFrom.setAttribute("int_val", "" + state);

			if (style != null && style.length() > 0) {
				String encoded = new String(Base64.encode(style.getBytes()));
				eFrom.setAttribute("string_val", "" + encoded);
			}

			Element eTo = doc.createElement("integer");
			eTo.setAttribute("int_val", "" + aState);
			if (aStyle != null && aStyle.length() > 0) {
				String encoded = new String(Base64.encode(aStyle.getBytes()));
				eTo.setAttribute("string_val", "" + encoded);
			}

			updObj.appendChild(eFrom);
			updObj.appendChild(eTo);
			rt.appendChild(updObj);
			doc.appendChild(rt);
			if (hasOwner())
				getOwner().send(
					65547, 
					getIdOfRelatedOperation(), "ALL", doc,
					IDHelper.getLocationOfOperation(getIdOfRelatedOperation()));

		}
	}

}

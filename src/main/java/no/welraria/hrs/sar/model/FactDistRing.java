package no.welraria.hrs.sar.model;

import java.util.Calendar;
import java.util.Objects;

import no.welraria.geo.Location;
import no.welraria.hrs.sar.tools.ChangeObject;
import no.welraria.hrs.sar.tools.IDHelper;
import no.welraria.tools.Log;
import no.welraria.tools.Props;

import org.tordetor.saraccess.model.SarFactMultiRing;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
*
* FactDistRing represents operational data, specifically a distance ring
* given by a centre position and a radius.
*
*/
public final class FactDistRing extends Fact implements SarFactMultiRing {
	// Hidden variables
	private Double centLat;
	private Double centLong;
	private Double radius;

	public int getNumRings() {
		return 1;
	}

	public Double getRadius() {
		return radius;
	}

	/**
	 * Creating a FactDistRing given parameters. Used when creating new fact
	 */

	public FactDistRing( String aBusName, String aItemName, int aPos1, int aPos2, String aLabel, boolean aCompulsory, String aRelation, boolean aEdit, String aOrigId, int aVersion,
						 Double aLatValue, Double aLongValue, Double aRadius) {
		super(aBusName, aItemName, aPos1, aPos2, aLabel, aCompulsory, aRelation, aEdit, aOrigId, aVersion);
		centLat = aLatValue;
		centLong = aLongValue;
		radius = aRadius;

	}

	/*
	 * Creating a FactDistRing from an xml element. Used when parsing hrs signal.
	 */
	public FactDistRing( String aBusName, String aOwnerId, Element aElem ) {
		super( aBusName, aOwnerId, aElem );
		// Takes only the first fact_dist_ring child; if there is none, item(0) is null and the
		// attribute reads below throw.
		Element lNode = (Element)aElem.getElementsByTagName("fact_dist_ring").item(0);
		// An empty lat_value leaves both centre coordinates null, and long_value is then never
		// read; a non-empty lat_value with an empty long_value makes Double.valueOf throw
		// NumberFormatException.
		if ( !lNode.getAttribute( "lat_value" ).equals( "" ) ) {
			centLat = Double.valueOf( lNode.getAttribute("lat_value") );
			centLong = Double.valueOf( lNode.getAttribute("long_value") );
		}
		// Radius is read on its own, so a ring can carry a radius with no centre, or a centre with
		// no radius.
		if ( !lNode.getAttribute( "radius" ).equals( "" ) ) {
			radius = Double.valueOf( lNode.getAttribute("radius") );
		}
	}

	/**
	 * Getting the Latitude.
	 */
	public Double getCentLat() {
		return centLat;
	}

	/**
	 * Getting the longitude.
	 */
	public Double getCentLong() {
		return centLong;
	}

	/**
	 * Getting the value in string format.
	 */

	public String getValueAsString() {
		return toString();
	}

	/**
	 * Returning the value.
	 */

	public Object getValue() {
		// Order is latitude, longitude, radius; any element may be null.
		return new Double[] {centLat, centLong, radius};
	}

	public String toHTML() {
		return "<pre>"+toString()+"</pre>";
	}
	public String toHTML(String part) {
		// The part argument is ignored; only the centre is rendered, and "Ukjent" is shown when
		// either coordinate is missing.
		return centLat != null && centLong != null ? Location.latLongToString(centLat.floatValue(), centLong.floatValue()) : "Ukjent";
	}

	/**
	 * Represent latitude and longitude in a string.
	 *
	 */

	public String toString(){
		StringBuffer sb = new StringBuffer();
		if(centLat != null && centLong != null)
			sb.append(Location.latLongToString(centLat.floatValue(), centLong.floatValue()));
		sb.append("\n");
		if(radius != null)
			sb.append((radius.floatValue() + " nm"));
		sb.append("\n");
		return sb.toString();
	}

	/**
	 * A newChange in the change object, the object has been updated. A
	 * notification is sent to registered listeners.
	 */

	public void newChange(ChangeObject changeObj) {
		// Throws ClassCastException if the change does not carry a Fact; copyValue itself catches
		// a non-ring Fact and only logs it.
		copyValue((Fact)changeObj.getToObject());
		notifyListeners();
	}

	/**
	 * Creates a string to describe the change.
	 */
	String createChangeString(ChangeObject changeObj){
		return getLabel() + "changed";
	}

	/**
*
** Used when copying a new fact.
* The values need not be checked as they will have been in another fact.
     *
*/
	protected void change(Double aLatValue, Double aLongValue) {
		this.centLat = aLatValue;
		this.centLong = aLongValue;
		notifyListeners();
	}

	@Override
	public void createOut() {
		changeOut(null,LAST_CREATE);
	}

	public void setValues(Double lLatVal,Double lLongVal,Double aRadius, String aComment,long aTime){
		// With an owner tied to an operation, nothing changes locally here; the new values are
		// only sent as an update message. Without one, the fields are set directly and no
		// listeners are notified.
		if(hasOwner() && getOwner().getIdOfRelatedOperation() != null){
			Document doc = getOwner().getDocumentBuilder().newDocument();
			if(doc != null){
				Element eFrom = null;
				Element eTo   = null;
				// A throwaway fact with the new values, built only to produce the "to" half of the
				// update message.
				FactDistRing lFact = new FactDistRing(getBusName(), getItemName(), getPos1(), getPos2(), getLabel(), isCompulsory(), getRelation(), isEditable(), getOrigId(), getVersion(), lLatVal, lLongVal, aRadius);
				eFrom = getFactAsXmlElement(doc);
				eTo   = lFact.getFactAsXmlElement(doc);
				Element rt = doc.createElement("update");
				rt.setAttribute("datetime_data","" + Calendar.getInstance().getTime().getTime());
				Element updObj = doc.createElement("update_object");
				updObj.setAttribute("id", getItemName());
				updObj.setAttribute("origId",getOrigId());
				// Must match getIntType, which is 10.
				updObj.setAttribute("fact_type","10");
				updObj.setAttribute("ownerId",getIdOfOwner());
				updObj.setAttribute("fieldType","-1");
				updObj.setAttribute("field","");
				updObj.setAttribute("changed_by",System.getProperty("user.name"));
				updObj.setAttribute("changed_on_location", Props.getProperty("sara.local.location"));
				updObj.setAttribute("given_time",""+aTime);
				updObj.setAttribute("comment",aComment);
				if(eFrom != null)
					updObj.appendChild(eFrom);
				if(eTo != null)
					updObj.appendChild(eTo);
				rt.appendChild(updObj);
				doc.appendChild(rt);
				// logMsg is true only when the item name differs from the original id.
				boolean logMsg = !getItemName().equals(getOrigId());
				getOwner().send(65547, getIdOfRelatedOperation(), "ALL", doc, IDHelper.getLocationOfOperation( getIdOfRelatedOperation()),logMsg );
			}
		} else {
			this.centLat = lLatVal;
			this.centLong = lLongVal;
			this.radius = aRadius;
		}
	}

	/**
	 * Only last_action 0 (created) produces output; every other value is ignored.
	 */
	void changeOut(Object aObject,int last_action) {
		Document doc = getOwner().getDocumentBuilder().newDocument();

		if (doc != null) {
			switch ( last_action ) {
				case LAST_CREATE: { // Created
					createNewOut(doc);
					break;
				}
				default: {
					break;
				}
			}
		}
	}

	/**
	 *
	 * Creates an xml element to represent the fact. Used when sending data to
	 * the server. It holds information that is specific for this particular
	 * type of fact. getBasisAsXmlElement holds operation data that is relevant
	 * for all types of facts.
	 */

	public Element getFactAsXmlElement(Document aDoc) {

		Element factEl = super.getBasisAsXmlElement(aDoc);

		Element lNode = factEl.getOwnerDocument().createElement("fact_dist_ring");
		if (centLat != null && centLong != null){
			lNode.setAttribute("lat_value", "" + centLat);
			lNode.setAttribute("long_value", "" + centLong);
		}
		else{
			// Both coordinates are written as empty strings together, which the XML constructor
			// reads back as "no centre". Radius is left out entirely when null.
			lNode.setAttribute("lat_value", "");
			lNode.setAttribute("long_value", "");
		}
		if (radius != null){
			lNode.setAttribute("radius", "" + radius);
		}
		factEl.appendChild(lNode);
		return factEl;
	}

/**
 * Used when copying values from an other fact to this.
*/

	public void copyValue(Fact aFact) {
			try {
				// A Fact of another type is logged and skipped, leaving this ring unchanged.
				FactDistRing lRing = (FactDistRing)aFact;
				this.centLat = lRing.getCentLat();
				this.centLong = lRing.getCentLong();
				this.radius = lRing.getRadius();
			}
			catch(Exception e){
				Log.printStackTrace(e);
			}
	}

	public void setValueEqual(Fact aFact){
		try {
			FactDistRing lFactMarineCall = (FactDistRing)aFact;
			// Goes through setValues, so with an operation owner this sends an update instead of
			// copying at once.
			setValues(lFactMarineCall.getCentLat(), lFactMarineCall.getCentLong(), lFactMarineCall.getRadius(), "Copy value", System.currentTimeMillis());
		} catch(Exception e){
			Log.printStackTrace(e);
		}
	}

	@Override
	public boolean equals(Object o){
		boolean equal = false;
		if(o instanceof FactDistRing){
			FactDistRing lFact = (FactDistRing)o;
			// Two rings are equal only if ID, original id, label and all three values match; null
			// values count as equal to each other. hashCode is not overridden here.
			if(!getID().equals(lFact.getID()))
				return false;
			if(!getOrigId().equals(lFact.getOrigId()))
				return false;
			if((getLabel().equals(lFact.getLabel())) &&
					Objects.equals(this.centLat, lFact.getCentLat()) &&
					Objects.equals(this.centLong, lFact.getCentLong()) &&
					Objects.equals(this.radius, lFact.getRadius()))
				equal = true;
		}
		return equal;
	}

	@Override
	public String getType() {
		return "Avstandsring";
	}

	@Override
	public int getIntType() {
		return 10;
	}

	@Override
	public void createRandomChange() {
		// Test data: latitude in 50 to 60, longitude in 5 to 12, radius in 5 to 12.
		double lLat = Math.random() * 10.0D + 50.0D;
		double lLong = Math.random() * 7.0D + 5.0D;
		double lRad = Math.random() * 7.0D + 5.0D;
		Log.info("FactDistRing set lat="+lLat+" long="+lLong);
		setValues( new Double(lLat), new Double(lLong), new Double(lRad), "", System.currentTimeMillis());
	}

	public boolean isValid(Object aValue) {
		return true;
	}

	public void setFactValue(Object value) {
	}
}

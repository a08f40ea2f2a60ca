package no.welraria.hrs.sar.model;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import no.welraria.hrs.sar.tools.ChangeObject;
import no.welraria.hrs.sar.tools.IDHelper;
import no.welraria.hrs.sar.tools.SaraDateFormatter;
import no.welraria.tools.Log;
import no.welraria.tools.Props;
import no.welraria.tools.Tripple;

import org.tordetor.saraccess.model.SarFactDate;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Fakta-punkt som representerer dato eller tidspunkt
 */

public final class FactDate extends Fact implements SarFactDate {

	/**
	 * ArrayList of long, with one entry for each change made. To keep track of all changes
	 */
	private java.util.List history = new ArrayList();


	/**
	 * My date and time
	 */
	private Calendar myDate = null;

	/**
	 * Helper used when setting myDate from a long value
	 */
	private Date myHelperDate = new Date();

	/**
	 * Denne datoen er denne lov til å være i fortiden?
	 */
	private boolean isPastAllowed = true;
	/**
	 * Denne datoen er denne lov til å være i fremtiden?
	 */
	private boolean isFutureAllowed = true;

	/**
	 * @param aBusName
	 * @param aItemName
	 * @param aPos1
	 * @param aPos2
	 * @param aLabel
	 */
	public FactDate(String aBusName, String aItemName, int aPos1, int aPos2, String aLabel, boolean aCompulsory, String aRelation, boolean aEdit, String aOrigId, int aVersion) {
		super(aBusName, aItemName, aPos1, aPos2, aLabel, aCompulsory, aRelation, aEdit, aOrigId, aVersion);
	}

	/**
	 * Starts history with the initial value and marks the fact as changed.
	 */
	public FactDate(String aBusName, String aItemName, int aPos1, int aPos2, String aLabel, boolean aCompulsory, String aRelation, boolean aEdit, String aOrigId, int aVersion, long aDate) {
		super(aBusName, aItemName, aPos1, aPos2, aLabel, aCompulsory, aRelation, aEdit, aOrigId, aVersion);
		myHelperDate.setTime(aDate);
		myDate = Calendar.getInstance();
		myDate.setTime(myHelperDate);
		history.add(new Long(aDate));
		factChanged = true;
	}

	/**
	 * Set date and sending this change to net if allowed
	 *
	 * @param aDate
	 * @param distributeChange
	 */
	public void setDate(Calendar aDate, long aTime, String aComment, boolean distributeChange) {
		// Acts only when the value really changes, including a change to or from null.
		if ((aDate != null && !aDate.equals(myDate)) || (aDate == null) && myDate != null) {
			if (distributeChange) {
				// Distributed changes are only sent out; myDate is updated when newChange receives
				// the change back.
				changeOut(new Tripple(aDate, new Long(aTime), aComment), LAST_CHANGE);
			} else {
				myDate = aDate;
				notifyListeners();
			}
		}
	}

	/**
	 * @param aDate Sett dato, oppdatere andre faktumpunkter.
	 */
	public void setDate(Calendar aDate, boolean distributeChange){
		if ((aDate != null && !aDate.equals(myDate)) || (aDate == null) && myDate != null) {
			setDate(aDate, System.currentTimeMillis(), "", distributeChange);
		}
	}

	public Calendar getDate() {
		return myDate;
	}

	public String getValueAsString() {
		return this.toString();
	}

	public long getValueAsLong() {
		if (myDate != null) return myDate.getTime().getTime();
		else
			return -1;
	}

	public Object getValue() {
		return myDate;
	}

	public String toHTML() {
		return this.toString();
	}

	public String toString() {
		if (myDate != null) return SaraDateFormatter.format(myDate);
		else
			return "";
	}

	public void setPastAllowed(boolean aPastAllowed) {
		isPastAllowed = aPastAllowed;
	}

	public void setFutureAllowed(boolean aFutureAllowed) {
		isFutureAllowed = aFutureAllowed;
	}

	public boolean isFutureAllowed() {
		return isFutureAllowed;
	}

	public boolean isValid(Calendar aCalendar) {
		// With past dates disallowed, aCalendar must be after the current date; no date set, or
		// past allowed, always passes.
		return isPastAllowed || myDate == null || (myDate.before(aCalendar));
	}


	/**
	 * Oppdaterer datoen med endringen og varsler lyttere
	 *
	 * @param changeObj
	 */
	public void newChange(ChangeObject changeObj) {
		// -1 is the marker for "no date" and clears myDate; every change, including clearing, is
		// added to history.
		long lDateLong = changeObj.getNewDateLong();
		history.add(new Long(lDateLong));

		//We need to convert here
		if (lDateLong == -1) {
			myDate = null;
		} else {
			myDate = Calendar.getInstance();
			// Uses a new Calendar, so one shared with another holder is not changed; reuses the
			// helper Date.
			myHelperDate.setTime(lDateLong);
			myDate.setTime(myHelperDate);

		}
		notifyListeners();
	}

	String createChangeString(ChangeObject changeObj){
		long lDateLong = changeObj.getNewDateLong();
		Calendar lCal = Calendar.getInstance();
		// "Error" is shown when the change clears the date.
		String dateNewString = "Error";
		if (lDateLong != -1) {
			lCal.setTime(new Date(lDateLong));
			dateNewString = SaraDateFormatter.format(lCal.getTime());
		}
		return getLabel() + ":" + dateNewString;
	}

	public void createOut() {
		changeOut(null, LAST_CREATE);
	}

	/**
	 * Builds an update message for the given action and sends it to the owner.
	 */
	void changeOut(Object aObject, int last_action) {
		Document doc = getOwner().getDocumentBuilder().newDocument();
		switch (last_action) {
			case LAST_CREATE:
				createNewOut(doc);
				break;
			case LAST_CHANGE:
				//dato,lager xml-elem
				Element rt = doc.createElement("update");
				rt.setAttribute("datetime_data", "" + Calendar.getInstance().getTime().getTime());

				Element updObj = doc.createElement("update_object");
				updObj.setAttribute("id", getItemName());
				updObj.setAttribute("origId", getOrigId());
				updObj.setAttribute("fact_type", "1");
				updObj.setAttribute("fieldType", "2");
				updObj.setAttribute("field", "");
				updObj.setAttribute("changed_by", System.getProperty("user.name"));
				updObj.setAttribute("changed_on_location", Props.getProperty("sara.local.location"));
				Element eFrom = doc.createElement("datetime_data");
				// A missing date leaves date_val off the element rather than writing -1.
				if (myDate != null) eFrom.setAttribute("date_val", "" + myDate.getTime().getTime());

				Calendar aVal;
				if (aObject instanceof Tripple) {
					aVal = (Calendar) ((Tripple) aObject).getFirst();
					Long lTime = (Long) ((Tripple) aObject).getSecond();
					String comment = (String) ((Tripple) aObject).getThird();
					updObj.setAttribute("given_time", lTime.toString());
					updObj.setAttribute("comment", comment);
				} else {
					aVal = (Calendar) aObject;
				}

				Element eTo = doc.createElement("datetime_data");
				// A null new date likewise gives a datetime_data element without date_val.
				if (aObject != null && aVal != null) eTo.setAttribute("date_val", "" + aVal.getTime().getTime());

				updObj.appendChild(eFrom);
				updObj.appendChild(eTo);
				rt.appendChild(updObj);
				doc.appendChild(rt);

				if (hasOwner()) {
					getOwner().send(
							65547,
							getIdOfRelatedOperation(),
							"ALL",
							doc,
							IDHelper.getLocationOfOperation(getIdOfRelatedOperation()));
				}

				break;
		}
	}

	/**
	 * @param aDoc
	 * @return
	 */
	public Element getFactAsXmlElement(Document aDoc) {
		Element factEl = super.getBasisAsXmlElement(aDoc);
		Element lNode = factEl.getOwnerDocument().createElement("date_fact");
		if (myDate != null) {
			lNode.setAttribute("value", "" + myDate.getTime().getTime());
		}
		factEl.appendChild(lNode);


		return factEl;
	}

	public Element getFactAsXmlElement(Element aElem, Document owner) {
		Element factEl = getFactAsXmlElement(owner);
		Element lNode = ((Element) factEl.getElementsByTagName("date_fact").item(0));
		// Copies the value only when this fact has a date; aElem must then contain a date_fact
		// element.
		if (myDate != null) {
			Element lDf = ((Element) aElem.getElementsByTagName("date_fact").item(0));
			lNode.setAttribute("value", lDf.getAttribute("value"));
		}

		return factEl;
	}

	public void setValueEqual(Fact aFact) {

		try {
			FactDate lFactDate = (FactDate) aFact;
			Calendar lCal = lFactDate.getDate();
			// Sends a change without a Tripple, so no given_time or comment attributes are set.
			changeOut(lCal, LAST_CHANGE);
		} catch (Exception e) {
			Log.printStackTrace(e);
		}
	}

	public void copyValue(Fact aFact) {

		try {
			FactDate lFactDate = (FactDate) aFact;
			Calendar lCal = lFactDate.getDate();
			// Shares the other fact's Calendar object rather than copying it, and notifies no
			// listeners.
			myDate = lCal;
		} catch (Exception e) {
			Log.printStackTrace(e);
		}
	}

	public boolean equals(Object o) {
		boolean equal = false;
		try{
			if (!(o instanceof FactDate))
				return equal;
			FactDate lFact = (FactDate) o;
			// Skips the cases where this side is null but the other is not; those return false
			// before the field comparisons.
			if ((myDate != null || lFact.getDate() == null) && (getLabel() != null || lFact.getLabel() == null)) {
				if (getID().equals(lFact.getID())
						&& getLabel().equals(lFact.getLabel())
						&& ((myDate == null && lFact.getDate() == null) || myDate.equals(lFact.getDate()))) {
					equal = true;
				}

				return equal;
			}
			else return false;
		}catch(Exception e){
			Log.printStackTrace(e);
			return equal;
		}
	}

	public String getType() {
		return "Dato, tid";
	}

	public int getIntType() {
		return 1;
	}

	public void createRandomChange() {
		setDate(Calendar.getInstance(), true);
	}

	public java.util.List getHistory() {
		return history;
	}

	/**
	 * Metoden bør sjekke om aValue er et lovlig verdi for dette faktumet.
	 * Blir for eksempel brukt i for å sjekke valg mot en liste
	 *
	 * @param aValue et objekt som skal sjekkes om er gyldig for dette faktumet
	 * @return true hvis det er lovlig, false hvis det ikke er lovlig
	 */
	public boolean isValid(Object aValue) {
		return true;
	}

	public void setFactValue(Object value) {
	}

	public void setValueAndNotify(long timeinmillis) {
		// Changes the Calendar in place, so any holder of getDate() sees it; a null date gets a new Calendar.
		if (myDate == null) {
			myDate = Calendar.getInstance();
		}
		myDate.setTimeInMillis(timeinmillis);
		notifyListeners();
	}


}

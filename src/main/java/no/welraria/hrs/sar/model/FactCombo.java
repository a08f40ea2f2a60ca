/*
 * Models a drop-down fact as a list of string choices plus the index of the selected one, where -1
 * means no selection. Local edits such as addString, setSelectedValue(int) and setValueEqual do
 * not change the state directly. They go through changeOut, which builds an XML "update" document
 * and sends it through the owner. Incoming changes reach newChange, which updates choiceList,
 * selectedIndex and lastChange and then notifies listeners. The same three fields drive the XML
 * form, equals and hashCode.
 */
package no.welraria.hrs.sar.model;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import no.welraria.hrs.sar.tools.ChangeObject;
import no.welraria.hrs.sar.tools.IDHelper;
import no.welraria.tools.Log;
import no.welraria.tools.Props;
import no.welraria.tools.Tripple;

import org.tordetor.saraccess.model.SarFactCombo;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Fakta-punkt som representerer en nedtrekksliste med valg
 */

public class FactCombo extends Fact implements SarFactCombo {
	//index of selected item. Starts with 0!!!!
	int selectedIndex;

	/**
	 * Representerer listen over alle valgene
	 */
	private java.util.List choiceList = new ArrayList();
	/**
	 * Stays at Long.MIN_VALUE until the first newChange call, and is part of equals and hashCode.
	 */
	private long lastChange = Long.MIN_VALUE;

	/**
	 * The given list is copied, so later changes to aList do not reach this fact. With an empty
	 * list the selection is forced to -1 whatever aSelectedItem is.
	 */
	public FactCombo(String aBusName, String aItemName, int aPos1, int aPos2, String aLabel, boolean aCompulsory, String aRelation, boolean aEdit, String aOrigId, int aVersion, java.util.List aList, int aSelectedItem) {
		super(aBusName, aItemName, aPos1, aPos2, aLabel, aCompulsory, aRelation, aEdit, aOrigId, aVersion);
		choiceList = new ArrayList(aList);
		selectedIndex = (choiceList.size() <= 0) ? -1 : aSelectedItem;
	}

	public void addString(String aValue) {
		// Only sends a LAST_ADD message. choiceList grows only when newChange receives a "newItem"
		// change.
		changeOut(aValue, LAST_ADD);
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	/**
	 * Returns "" when nothing is selected or the list is empty, so callers never see null from
	 * here.
	 */
	public String getSelectedValue() {
		if (selectedIndex == -1 || choiceList.size() <= 0)
			return "";
		return (String) choiceList.get(selectedIndex);
	}

	public String[] getItems() {
		// Copies into a new array, so callers may change the array without touching choiceList.
		return (String[]) choiceList.toArray(new String[choiceList.size()]);
	}

	public void setSelectedValue(String aValue) {

		// indexOf matches with equals and takes the first match when an item appears twice. An
		// unknown value leaves the selection and listeners untouched.
		int aPos = choiceList.indexOf(aValue);
		if (aPos >= 0)
			setSelectedIndex(aPos);
	}

	public Object getValue() {
		return getSelectedValue();
	}

	public java.util.List getChoiceList() {
		// Returns the live list, not a copy. copyValue on another combo reads it through this
		// method.
		return choiceList;
	}

	/**
	 * Set the contents of the list. Listeners are not notified.
	 *
	 * @param aList
	 */
	public void setList(java.util.List aList) {
		// Stores the reference without copying. A non-empty list keeps the old selectedIndex, so
		// the caller must make that index fit the new list.
		choiceList = aList;
		if (choiceList == null || choiceList.size() <= 0) {
			selectedIndex = -1;
		}
	}

	public String toHTML() {
		return this.toString();
	}

	public String toString() {
		return getSelectedValue();
	}

	public void setSelectedValue(int aSelection) {
		// Sends the index as an Integer without setting selectedIndex. The local index changes
		// only through newChange, setSelectedIndex or setFactValue.
		changeOut(new Integer(aSelection), LAST_SELECTED);
	}

	public void setSelectedValue(int aSelection, long aTime, String aComment) {
		// The Tripple carries index, given time and comment. changeOut writes the last two as the
		// given_time and comment attributes.
		changeOut(new Tripple(new Integer(aSelection), new Long(aTime), aComment), LAST_SELECTED);
	}

	public void setSelectedIndex(int index) {
		selectedIndex = index;
		notifyListeners();
	}

	public String getValueAsString() {
		return getSelectedValue();
	}

	/**
	 * Oppdaterer combo-boksen med endringen og varsler lyttere
	 *
	 * @param changeObj
	 */
	public void newChange(ChangeObject changeObj) {
		Date lDate = new Date(changeObj.getTime());
		lastChange = lDate.getTime();
		String mesString = "";

		// A "newItem" change appends the string and notifies add listeners. A "selected" change
		// uses getNewInt when no string is present, and otherwise looks the string up, which gives
		// -1 if it is absent. Any other field name only updates lastChange.
		if (changeObj.getFieldName().equals("newItem")) {
			choiceList.add(changeObj.getNewString());
			mesString = changeObj.getNewString();
			notifyAdd(changeObj.getNewString(), choiceList);
		} else if (changeObj.getFieldName().equals("selected")) {
			if (changeObj.getNewString() == null)
				selectedIndex = changeObj.getNewInt();
			else
				selectedIndex = choiceList.indexOf(changeObj.getNewString());

			notifyListeners();
		}
	}

	String createChangeString(ChangeObject changeObj){
		return getLabel() +":"+changeObj.getNewString();
	}

	public long getLastChange() {
		return lastChange;
	}

	/**
	 * Listeners are told of the deletion before the element is removed, so they still see it in
	 * choiceList. selectedIndex is shifted to keep the same item, or cleared if that item is removed.
	 */
	public void deleteEl(int aPos) {
		// Example: with [A,B,C] and C selected (index 2), deleting position 0 leaves [B,C] with
		// index 1, so C stays selected.
		dataItemDeleted(new Integer(aPos), choiceList);
		choiceList.remove(aPos);
		if (aPos < selectedIndex)
			selectedIndex--;
		else if (aPos == selectedIndex)
			selectedIndex = -1;
	}

	public void createOut() {
		changeOut(null, LAST_CREATE);
	}

	/**
	 * Builds an update message for the given action and sends it to the owner.
	 */
	void changeOut(Object aObject, int last_action) {
		// The document comes from the owner's builder. A null document is only logged, and nothing
		// is sent.
		Document doc = getOwner().getDocumentBuilder().newDocument();
		if (doc != null) {
			Element lElem;
			switch (last_action) {
				case LAST_CREATE:
					createNewOut(doc);
					break;
				case LAST_ADD:
					//dato,lager xml-elem
					Element rt = doc.createElement("update");
					// The datetime_data attribute is the current time in milliseconds.
					rt.setAttribute("datetime_data", "" + Calendar.getInstance().getTime().getTime());

					Element updObj = doc.createElement("update_object");
					updObj.setAttribute("id", getItemName());
					updObj.setAttribute("origId", getOrigId());
					updObj.setAttribute("field", "newItem");
					// fact_type "3" is the same number that getIntType returns.
					updObj.setAttribute("fact_type", "3");
					updObj.setAttribute("fieldType", "5");
					updObj.setAttribute("changed_by", System.getProperty("user.name"));
					updObj.setAttribute("changed_on_location", Props.getProperty("sara.local.location"));

					Element eFrom = doc.createElement("string_data");
					// The "from" value is the second-to-last item, "" with fewer than two items.
					eFrom.setAttribute("string_val", choiceList.size() > 1 ? (String) choiceList.get(choiceList.size() - 2) : "");

					Element eTo = doc.createElement("string_data");
					eTo.setAttribute("string_val", (String) aObject);

					updObj.appendChild(eFrom);
					updObj.appendChild(eTo);
					rt.appendChild(updObj);
					doc.appendChild(rt);

					// The message goes to "ALL" at the location of the related operation, and only
					// when an owner is set.
					if (hasOwner()) {
						getOwner().send(
								65547,
								getIdOfRelatedOperation(),
								"ALL",
								doc,
								IDHelper.getLocationOfOperation(getIdOfRelatedOperation())
						);
					}
				break;
				case LAST_SELECTED:
					//dato,lager xml-elem
					Element rtselect = doc.createElement("update");
					rtselect.setAttribute("datetime_data", "" + Calendar.getInstance().getTime().getTime());
					Element updObjSelect = doc.createElement("update_object");
					updObjSelect.setAttribute("id", getItemName());
					updObjSelect.setAttribute("origId", getOrigId());
					updObjSelect.setAttribute("fact_type", "3");
					updObjSelect.setAttribute("fieldType", "0");
					updObjSelect.setAttribute("field", "selected");
					updObjSelect.setAttribute("changed_by", System.getProperty("user.name"));
					updObjSelect.setAttribute("changed_on_location", Props.getProperty("sara.local.location"));

					Element eFrom_select = doc.createElement("string_data");
					// The "from" value is the selection before the change, since selectedIndex is
					// not touched here.
					eFrom_select.setAttribute("string_val", getSelectedValue());
					Integer aVal;
					// A Tripple adds given_time and comment to the message. A bare Integer sends
					// the index alone.
					if (aObject instanceof Tripple) {
						aVal = (Integer) ((Tripple) aObject).getFirst();
						Long lTime = (Long) ((Tripple) aObject).getSecond();
						String comment = (String) ((Tripple) aObject).getThird();
						updObjSelect.setAttribute("given_time", lTime.toString());
						updObjSelect.setAttribute("comment", comment);
					} else {
						aVal = (Integer) aObject;
					}
					Element eTo_select = doc.createElement("string_data");
					// The index is looked up in choiceList, so it must lie in 0..size-1.
					eTo_select.setAttribute("string_val", (String) choiceList.get(aVal.intValue()));
					updObjSelect.appendChild(eFrom_select);
					updObjSelect.appendChild(eTo_select);
					rtselect.appendChild(updObjSelect);
				doc.appendChild(rtselect);
				if (hasOwner()) {
					getOwner().send(
							65547,
							getIdOfRelatedOperation(),
							"ALL",
							doc,
							IDHelper.getLocationOfOperation(getIdOfRelatedOperation())
					);
				}
				break;
				// Sends the current items as the "from" list and the given list as the "to" list.
				// A null on either side yields an empty list_data element.
				case LAST_ADDLIST:
					//dato,lager xml-elem
					Element rtaddvect = doc.createElement("update");
					rtaddvect.setAttribute("datetime_data", "" + Calendar.getInstance().getTime().getTime());

					Element updObjAddList = doc.createElement("update_object");
					updObjAddList.setAttribute("id", getItemName());
					updObjAddList.setAttribute("origId", getOrigId());
					updObjAddList.setAttribute("field", "newItem");
					updObjAddList.setAttribute("fact_type", "3");
					updObjAddList.setAttribute("fieldType", "4");
					updObjAddList.setAttribute("changed_by", System.getProperty("user.name"));
					updObjAddList.setAttribute("changed_on_location", Props.getProperty("sara.local.location"));

					Element eFromaddvect = doc.createElement("list_data");
					if (choiceList != null) {
						for (int i = 0; i < choiceList.size(); i++) {
							lElem = doc.createElement("list_el");
							lElem.setAttribute("string_val", (String) choiceList.get(i));
							eFromaddvect.appendChild(lElem);
						}
					}

					Element eToaddvect = doc.createElement("list_data");
					java.util.List lList = (java.util.List) aObject;
					if (lList != null) {
						for (int i = 0; i < lList.size(); i++) {
							lElem = doc.createElement("list_el");
							lElem.setAttribute("string_val", (String) lList.get(i));
							eToaddvect.appendChild(lElem);
						}
					}

					updObjAddList.appendChild(eFromaddvect);
					updObjAddList.appendChild(eToaddvect);
					rtaddvect.appendChild(updObjAddList);
					doc.appendChild(rtaddvect);
					if (hasOwner()) {
						getOwner().send(
								65547,
								getIdOfRelatedOperation(),
								"ALL",
								doc,
								IDHelper.getLocationOfOperation(getIdOfRelatedOperation())
						);
					}
					break;
			}
		} else {
			Log.warning("Greide ikke å sende ut melding fra faktapunkt");
		}
	}

	public Element getFactAsXmlElement(Document aDoc) {
		// Writes a combo_fact element with the selected text as selectedItem and one combo_el text
		// child per item, in list order.
		Element factEl = super.getBasisAsXmlElement(aDoc);
		Element lNode = factEl.getOwnerDocument().createElement("combo_fact");
		lNode.setAttribute("selectedItem", getSelectedValue());
		if (choiceList.size() > 0) {
			for (int i = 0; i < choiceList.size(); i++) {
				Element lElem = factEl.getOwnerDocument().createElement("combo_el");
				lElem.appendChild(factEl.getOwnerDocument().createTextNode(((String) choiceList.get(i))));
				lNode.appendChild(lElem);
			}
		}

		factEl.appendChild(lNode);
		return factEl;
	}

	public Element getFactAsXmlElement(Element aElem, Document owner) {
		// Builds the element from this fact's own state, then replaces selectedItem with the value
		// from the first combo_fact inside aElem.
		Element factEl = getFactAsXmlElement(owner);
		Element lCf = ((Element) aElem.getElementsByTagName("combo_fact").item(0));
		String select = lCf.getAttribute("selectedItem");
		Element lNode = ((Element) factEl.getElementsByTagName("combo_fact").item(0));
		lNode.setAttribute("selectedItem", select);
		return factEl;
	}

	public void setValueEqual(Fact aFact) {

		try {
			// Sends the other combo's index through changeOut rather than copying it. A fact that
			// is not a FactCombo causes a ClassCastException, which is logged.
			FactCombo lCombo = (FactCombo) aFact;
			int newSelect = lCombo.getSelectedIndex();
			setSelectedValue(newSelect);
		} catch (Exception e) {
			Log.printStackTrace(e);
		}
	}

	public boolean copyAdm(Fact aFact) {
		if (aFact instanceof FactCombo) {
			// Returns false for any fact that is not a FactCombo. Otherwise copies the base data
			// and then the items and selection.
			super.copyAdm(aFact);
			copyValue(aFact);
			return true;
		} else
			return false;
	}

	public void copyValue(Fact aFact) {

		try {
			FactCombo lCombo = (FactCombo) aFact;
			int size = choiceList.size();
			boolean found = false;
			// Refills the same list object instead of replacing it, so references from
			// getChoiceList stay current. The selected index is copied as a number, not looked up
			// by text.
			choiceList.clear();
			choiceList.addAll(lCombo.getChoiceList());
			selectedIndex = lCombo.getSelectedIndex();
		} catch (Exception e) {
			Log.printStackTrace(e);
		}
	}

	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		FactCombo factCombo = (FactCombo) o;

		if (!getID().equals(factCombo.getID())) return false;
		if (!getOrigId().equals(factCombo.getOrigId())) return false;
		// Two combos are equal only if IDs, origIds, lastChange, selection index and every item in
		// order all match.
		if (lastChange != factCombo.lastChange) return false;
		if (selectedIndex != factCombo.selectedIndex) return false;
		if (choiceList != null) {
			if (factCombo.getChoiceList() == null || choiceList.size() != factCombo.choiceList.size())
				return false;
			for (int i = 0; i < choiceList.size(); i++) {
				if (!choiceList.get(i).equals(factCombo.getChoiceList().get(i)))
					return false;
			}
		} else {
			if (factCombo.getChoiceList() != null)
				return false;
		}


		return true;

	}

	public int hashCode() {
		int result;
		result = selectedIndex;
		// Uses only fields that equals compares, so equal combos get equal hash codes.
		result = 31 * result + (choiceList != null ? choiceList.hashCode() : 0);
		result = 31 * result + (int) (lastChange ^ (lastChange >>> 32));
		return result;
	}

	public String getType() {
		return "Valg";
	}

	public int getIntType() {
		return 3;
	}

	public void createRandomChange() {

		// Picks an index in 0..size-1. For example, size 4 and a random value of 0.9 give 3.
		int val = (int) (Math.random() * choiceList.size());
		setSelectedValue(val);
	}

	/**
	 * Metoden bør sjekke om aValue er et lovlig verdi for dette faktumet.
	 * Blir for eksempel brukt i for å sjekke valg mot en liste
	 *
	 * @param aValue et objekt som skal sjekkes om er gyldig for dette faktumet
	 * @return true hvis det er lovlig, false hvis det ikke er lovlig
	 */
	public boolean isValid(Object aValue) {
		// Checks membership with equals against the current items.
		return this.choiceList.indexOf(aValue) >= 0;
	}

	/**
	 * Sends a change and also sets the index locally at once; a value not in the list is ignored,
	 * as in setSelectedValue(String).
	 */
	public void setFactValue(Object value) {
		int ind = choiceList.indexOf(value);
		if (ind < 0)
			return;
		setSelectedValue(ind);
		selectedIndex = ind;
	}
}

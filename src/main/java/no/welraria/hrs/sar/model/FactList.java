/*
 * Holds a fact whose value is an ordered list of strings and turns edits into outgoing XML
 * messages instead of editing the list directly. addString, removeStringAt, changeList and
 * setValueEqual all route through changeOut, which builds an update or delete document and hands
 * it to the owner for sending. The local list changes only when newChange applies an incoming
 * "newItem" or "newList" change, when deleteEl runs, or when copyValue merges another fact. The
 * "4" used as fact_type in outgoing updates matches getIntType.
 */
package no.welraria.hrs.sar.model;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import no.welraria.hrs.sar.tools.ChangeObject;
import no.welraria.hrs.sar.tools.IDHelper;
import no.welraria.tools.Log;
import no.welraria.tools.Props;
import no.welraria.tools.Tripple;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 *
 * FactList represents operational data, specifically a list of strings.
 *
 */

public final class FactList extends Fact {

	// Hidden
	private List myElementList;

	public FactList( String aBusName, String aItemName, int aPos1, int aPos2, String aLabel, boolean aCompulsory, String aRelation, boolean aEdit, String aOrigId, int aVersion,
					  List aList) {

		super(aBusName, aItemName, aPos1, aPos2, aLabel, aCompulsory, aRelation, aEdit, aOrigId, aVersion);
		// Copies the given list so that later changes to the caller's list do not reach this fact;
		// a null list makes the ArrayList constructor throw.
		myElementList = new ArrayList(aList);
	}

	public void addString(String aValue){
		// Only sends the addition; the string appears locally once the matching "newItem" change
		// comes back through newChange.
		changeOut(aValue, LAST_ADD);
	}

	public void removeStringAt(int aPos){
		// Sends a delete message carrying the position; the local list is left as it is.
		changeOut(new Integer(aPos), LAST_DELETE);
	}

	public void changeList(List aList, long aTime, String aComment){
		// Packs the new list, time and comment into a Tripple so that changeOut can add given_time
		// and comment attributes.
		changeOut(new Tripple(aList, new Long(aTime), aComment),LAST_ADDLIST);
	}

	public Object getValue() {
		// Returns the live internal list, not a copy, so callers that modify it change this fact.
		return myElementList;
	}

	/**
	 * Joins the elements with ", ", for example ["a","b"] gives "a, b"; an empty list gives "".
	 */
	public String toString(){
		StringBuffer lStr = new StringBuffer();
		Iterator lIt = myElementList.iterator();
		while(lIt.hasNext()){
			lStr.append((String)lIt.next());
			if(lIt.hasNext())
				lStr.append(", ");
		}
		return lStr.toString();
	}
	
	public String HTML(){
		StringBuffer lStr = new StringBuffer("<table>");
		Iterator lIt = myElementList.iterator();
		while(lIt.hasNext())
			lStr.append("<tr><td>"+(String)lIt.next() + "</td></tr>");
		lStr.append("</table>");
		return lStr.toString();
	}

	public String getValueAsString() {
		return toString();
	}

	/**
	 * Field names other than "newItem" and "newList" are ignored. For "newList" the incoming list
	 * replaces the current one.
	 */
	public void newChange(ChangeObject changeObj){
		if(changeObj.getFieldName().equals("newItem")){
			myElementList.add(changeObj.getNewString());
			notifyAdd(changeObj.getNewString(),myElementList);
		} else if(changeObj.getFieldName().equals("newList")){
			myElementList = changeObj.getNewList();
			notifyAdd(null, myElementList);
		}
	}

	String createChangeString(ChangeObject changeObj){
		String msg = "";
		if(changeObj.getFieldName().equals("newItem"))
			msg = " nytt element "+changeObj.getNewString();
		else if(changeObj.getFieldName().equals("newList"))
			msg = " nye elementer";

		// With label "Crew" and new item "x" this yields "Crew  nytt element x".
		return getLabel()+" "+msg;
	}

	public void deleteEl(int aPos){
		// Listeners are told before removal, so they still see the element at that position; a
		// position outside the list makes remove throw.
		dataItemDeleted( new Integer(aPos), myElementList);
        myElementList.remove(aPos);

	}

	public void createOut() {
		changeOut(null,LAST_CREATE);
	}

	/**
	 * Only the create, add, delete and whole-list cases build a message; any other action code
	 * does nothing.
	 */
	void changeOut(Object aObject,int last_action) {
		Document doc = getOwner().getDocumentBuilder().newDocument();
		if (doc != null) {
			Element changeEl, rt;
			switch ( last_action ) {
				case LAST_CREATE: { // Created
					createNewOut(doc);
					break;
				}
				case LAST_ADD: { // Item added
					rt = doc.createElement("update");
					rt.setAttribute("datetime_data","" + Calendar.getInstance().getTime().getTime());
					changeEl = doc.createElement("update_object");
					changeEl.setAttribute("id", getItemName());
					changeEl.setAttribute("origId",getOrigId());
					changeEl.setAttribute("fact_type","4");
					changeEl.setAttribute("fieldType","4");
					changeEl.setAttribute("field","newItem");
					changeEl.setAttribute("changed_by",System.getProperty("user.name"));
					changeEl.setAttribute("changed_on_location", Props.getProperty("sara.local.location"));
					Element eFrom = doc.createElement("string_data");
					// Uses the second-to-last element as the "from" value, "" with fewer than two.
					eFrom.setAttribute("string_val",myElementList.size()>1 ? (String)myElementList.get((myElementList.size()-2)) : "");
					Element eTo = doc.createElement("string_data");
					eTo.setAttribute("string_val",(String)aObject);
					changeEl.appendChild(eFrom);
					changeEl.appendChild(eTo);
					rt.appendChild(changeEl);
					doc.appendChild(rt);
					if ( hasOwner() )
						getOwner().send(65547, getIdOfRelatedOperation(), "ALL", doc, IDHelper.getLocationOfOperation(getIdOfRelatedOperation()));
					break;
				}
				// Uses a separate message code from updates and sends only the item name and
				// position, without origId or user details.
				case LAST_DELETE: { // Item removed
					rt = doc.createElement("delete");
					rt.setAttribute("datetime_data","" + Calendar.getInstance().getTime().getTime());
					changeEl = doc.createElement("delete_object");
					changeEl.setAttribute("id", getItemName());
					changeEl.setAttribute("field", ""+(Integer)aObject);
					rt.appendChild(changeEl);
					doc.appendChild(rt);
					if ( hasOwner() )
						getOwner().send(65548, getIdOfRelatedOperation(), "ALL", doc, IDHelper.getLocationOfOperation(getIdOfRelatedOperation()));
					break;
				}
				// The "from" list is the current content and the "to" list is the requested one,
				// so the receiver sees both states of the replacement.
				case LAST_ADDLIST: { // Whole list replaced
					rt = doc.createElement("update");
					rt.setAttribute("datetime_data","" + Calendar.getInstance().getTime().getTime());
					changeEl = doc.createElement("update_object");
					changeEl.setAttribute("id", getItemName());
					changeEl.setAttribute("origId",getOrigId());
					changeEl.setAttribute("fact_type","4");
					changeEl.setAttribute("fieldType","4");
					changeEl.setAttribute("field","newList");
					changeEl.setAttribute("changed_by",System.getProperty("user.name"));
					changeEl.setAttribute("changed_on_location", Props.getProperty("sara.local.location"));
					Element eFrom = doc.createElement("list_data");
					if(myElementList != null)
						for(int i = 0;i<myElementList.size();i++){
							Element lElem = doc.createElement("list_el");
							lElem.appendChild(doc.createTextNode((String)myElementList.get(i)));
							eFrom.appendChild(lElem);
						}
					Element eTo = doc.createElement("list_data");

					List lList;
					if(aObject instanceof Tripple){
						lList = (List)((Tripple)aObject).getFirst();
						Long lTime = (Long)((Tripple)aObject).getSecond();
						String comment = (String)((Tripple)aObject).getThird();
						changeEl.setAttribute("given_time",lTime.toString());
						changeEl.setAttribute("comment",comment);
					} else
						lList = (List)aObject;

					if(lList != null){
						for(int i=0;i<lList.size();i++) {
							Element lElem = doc.createElement("list_el");
							lElem.appendChild(doc.createTextNode((String)lList.get(i)));
							eTo.appendChild(lElem);
						}
					}
					changeEl.appendChild(eFrom);
					changeEl.appendChild(eTo);
					rt.appendChild(changeEl);
					doc.appendChild(rt);
					if ( hasOwner() )
						getOwner().send(65547, getIdOfRelatedOperation(), "ALL", doc, IDHelper.getLocationOfOperation( getIdOfRelatedOperation()));
					break;
				}
			}
		}
	}


	/**
	 * Writes one list_el child per element under list_fact; a null list gives an empty list_fact.
	 */
	public Element getFactAsXmlElement(Document aDoc) {

		Element factEl = super.getBasisAsXmlElement(aDoc);

		Element lNode = factEl.getOwnerDocument().createElement("list_fact");

		if(myElementList != null)
			for(int i = 0;i<myElementList.size();i++){
				Element lElem = factEl.getOwnerDocument().createElement("list_el");
				lElem.appendChild(factEl.getOwnerDocument().createTextNode((String) myElementList.get(i)));
				lNode.appendChild(lElem);
			}
		factEl.appendChild(lNode);
		return factEl;
	}

	/**
	 * Returns false and copies nothing when the other fact is not a list, so callers can try
	 * another type.
	 */
	public boolean copyAdm(Fact aFact){
		if(aFact instanceof FactList){
			super.copyAdm(aFact);
			copyValue(aFact);
			return true;
		} else
			return false;

	}

	/**
	 * Merges rather than replaces: each source string not already present is appended in source
	 * order. For this [a,b] and source [b,c,c] the result is [a,b,c], because the first c is added
	 * before the second is looked up. A cast failure is logged and swallowed, and a failure
	 * partway through keeps the strings already added.
	 */
	public void copyValue(Fact aFact){
		try {
			FactList lList = (FactList)aFact;
			myElementList.size();
			boolean found = false;
			List elem = (List)lList.getValue();
			for(int i = 0; i<elem.size();i++){
				String lString = (String)elem.get(i);
				int counter = 0; found=false;
				while(!found && counter < myElementList.size()){
					if(lString.equals((String)myElementList.get(counter)))
						found = true;
					else
						counter++;
				}
				if(!found)
					myElementList.add(lString);
			}
		} catch(Exception e){
			Log.printStackTrace(e);
		}
	}

	public void setValueEqual(Fact aFact){
		try {
			FactList lList = (FactList)aFact;
			// Sends the other fact's list as a whole-list replacement; the local list changes only
			// when that change arrives back.
			changeOut(lList.getValue(),LAST_ADDLIST);
		} catch(Exception e){
			Log.printStackTrace(e);
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		FactList factList = (FactList) o;

		if (!getID().equals(factList.getID()))
			return false;

		if (!getOrigId().equals(factList.getOrigId()))
			return false;

		if (myElementList != null ? !myElementList.equals(factList.myElementList) : factList.myElementList != null)
			return false;
		else if (myElementList != null) {
			if (factList.myElementList == null || myElementList.size() != factList.myElementList.size())
				return false;
			else for (int i=0; i<myElementList.size(); i++) {
				if (!myElementList.get(i).equals(factList.myElementList.get(i)))
					return false;
			}
		} else if (factList.myElementList != null)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + (myElementList != null ? myElementList.hashCode() : 0);
		return result;
	}

	@Override
	public String getType() {
		return "Liste";
	}

	@Override
	public int getIntType() {
		return 4;
	}

	@Override
	public void createRandomChange() {
		// val is 0, 1 or 2, so a timestamp string is added two times in three; otherwise the first
		// element is removed if the list is not empty.
		int val = (int)(Math.random()*3D);
		if(val < 2)
			addString(""+System.currentTimeMillis());
		else if(myElementList.size()>0)
			removeStringAt(0);
	}

	public boolean isValid(Object aValue) {
		return true;
	}

	public void setFactValue(Object value) {
	}
}

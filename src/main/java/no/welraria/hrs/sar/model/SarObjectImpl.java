/*
 * Builds an object node from an XML "object" element and writes it back out, keeping its facts and
 * nested objects in one ordered list. Identity and relations are handed to a SarBaseObjectImpl
 * created in each constructor. myOperation starts null, so setOperation must run before any method
 * that reaches getController, or that method throws a NullPointerException. setOperation passes
 * the operation down to every fact and nested object. Adds and deletes are not applied locally.
 * They are sent as timestamped "add" or "delete" documents through the controller.
 */
package no.welraria.hrs.sar.model;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;

import no.welraria.hrs.sar.tools.ChangeObject;
import no.welraria.hrs.sar.tools.Const;
import no.welraria.hrs.sar.tools.IDHelper;
import no.welraria.hrs.sar.tools.SARparse;
import no.welraria.hrs.sar.tools.SpecialFacts;
import no.welraria.tools.FileUtils;
import no.welraria.tools.Log;

import org.tordetor.saraccess.model.SarBaseObject;
import org.tordetor.saraccess.model.SarBaseObjectImpl;
import org.tordetor.saraccess.model.SarFact;
import org.tordetor.saraccess.model.SarObject;
import org.tordetor.saraccess.model.SarOperation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class SarObjectImpl implements SarObject {

	public static final String ATT_TYPE = "objectType";
	private SarBaseObject baseObject;

	public SarBaseObject getBaseObject() {
		return baseObject;
	}

	private ArrayList<SarBaseObject> facts = new ArrayList<SarBaseObject>();
	private Operation myOperation = null;
	private String objectType;
	private String name;
	private Integer position = null;

	/**
	 * Reads the type, id, pos and name attributes. Each child "fact" becomes a Fact and each child
	 * "object" becomes a nested SarObjectImpl, both placed under the dotted path operationID + "."
	 * + id, so "op1" and "o7" give "op1.o7". Any exception is only logged, which can leave the
	 * object partly built.
	 */
	public SarObjectImpl(Element aNode, String operationID, String busName) {
		try {
			this.objectType = aNode.getAttribute(ATT_TYPE);
			NodeList children = aNode.getChildNodes();

			String id = aNode.getAttribute("id");

			String pos = aNode.getAttribute("pos");
			// An absent "pos" attribute yields an empty string, so position stays null, the name
			// fact keeps its template position and none is written back in getAsXmlElement.
			if (pos.length() > 0) position = new Integer(pos);

			this.name = aNode.getAttribute("name");

			// The element id and the dotted path are passed in the same order as (aOrigId, aId) in
			// the second constructor.
			this.baseObject = new SarBaseObjectImpl(id, operationID + "." + id);
			Element lElem = null;
			for (int i = 0; i < children.getLength(); i++) {
				if (children.item(i) instanceof Element) {
					lElem = (Element) children.item(i);

					if (lElem.getNodeName().equalsIgnoreCase("fact")) {
						Fact f = SARparse.createFact(lElem, operationID + "." + id, busName);
						f.setRelatedToNoDistr(id);
						this.facts.add(f);
					} else if (lElem.getNodeName().equalsIgnoreCase("object")) {
						this.facts.add(new SarObjectImpl(lElem, operationID + "." + id, busName));
					}
				}
			}

			// The name fact is added only when no child already carries the OBJECTNAME identifier,
			// so parsing a serialized object again does not add a second one.
			if (!hasObjectNameFact()) {
				addNameFact(busName);
			}
			
		} catch (Exception e) {
			Log.printStackTrace(e);
		}
	}

	/**
	 * The argument is cast to Operation, so any other SarOperation throws ClassCastException. The
	 * owner is set on the base object and each direct fact, and nested objects recurse so the
	 * whole tree shares one operation.
	 */
	public void setOperation(SarOperation oper) {
		myOperation = (Operation) oper;
		((SarBaseObjectImpl)this.baseObject).setSarBaseOwner(myOperation);

		for (SarBaseObject baseobj : this.facts) {
			if (baseobj instanceof Fact) {
				((Fact) baseobj).setOwner(myOperation);
			} else if (baseobj instanceof SarObject) {
				((SarObject) baseobj).setOperation(oper);
			}
		}
	}

	/**
	 * Unlike the SarOperation overload, this only stores the operation. Facts, nested objects and
	 * the base object keep their previous owner.
	 */
	public void setOperation(Operation aOperation) {
		this.myOperation = aOperation;
	}

	public String getValueAsString() {
		return toString();
	}

	public Object getValueAsObject() {
		return facts;
	}

	public Operation getOperation() {
		return myOperation;
	}

	/**
	 * Throws NullPointerException while no operation is set.
	 */
	public ControllerInterface getController() {
		return this.myOperation.getController();
	}

	public Object getProperty(String propertyName) {
		return "Fact Collection";
	}

	/**
	 * Attributes are written only when set and non-empty. Children follow in list order, so a
	 * leading name fact comes first. A SarFact child goes through getFactAsXmlElement, and any
	 * other child is cast to SarObjectImpl.
	 */
	public Element getAsXmlElement(Document doc) {
		Element objEl = doc.createElement("object");

		objEl.setAttribute("id", getBaseIdentitifer());

		if (this.position != null) {
			objEl.setAttribute("pos", "" + this.position);
		}

		if (this.objectType != null && this.objectType.length() > 0) {
			objEl.setAttribute(SarObjectImpl.ATT_TYPE, this.objectType);
		}

		if (this.name != null && this.name.length() > 0) {
			objEl.setAttribute("name", this.name);
		}

		Element factEl;
		if (facts != null) {
			for (int i = 0; i < facts.size(); i++) {

				factEl = null;

				if (facts.get(i) instanceof SarFact) {
					factEl = ((Fact) facts.get(i)).getFactAsXmlElement(doc);
				} else {
					factEl = ((SarObjectImpl)facts.get(i)).getAsXmlElement(doc);
				}
				objEl.appendChild(factEl);
			}
		}
		return objEl;
	}

	public String getIdOfRelatedOperation() {
		return getOperation().getItemName();
	}

	/**
	 * Sends a delete_object entry carrying this ID and the comment under a "delete" root stamped
	 * with the current epoch milliseconds. It is routed to the location derived from the
	 * operation's item name. The local list is not changed.
	 */
	public void delete(String aComment) {
		Document doc = getController().getDocumentBuilder().newDocument();
		Element rt = doc.createElement("delete");
		rt.setAttribute("datetime_data",
				"" + Calendar.getInstance().getTime().getTime());

		Element delObj = doc.createElement("delete_object");
		delObj.setAttribute("id", getID());
		delObj.setAttribute("comment", aComment);
		rt.appendChild(delObj);

		doc.appendChild(rt);

		getController().send(65548,
				getID(),
				doc,
				IDHelper.getLocationOfOperation(getOperation().getItemName()));
	}

	/**
	 * ArrayList.remove(Object) drops only the first element equal to aFact.
	 */
	public void removeFact(Fact aFact) {
		this.facts.remove(aFact);
	}

	public void addFact(Fact aFact) {
		this.facts.add(aFact);
	}

	public void addFactList(List aFactList) {
		for (int i = 0; i < aFactList.size(); i++) {
			Fact aFact = (Fact) aFactList.get(i);
			this.facts.add(aFact);
		}
	}

	/**
	 * Facts are removed from the controller and disconnected; nested objects are removed
	 * recursively.
	 */
	public void remove() {
		// A nested object clears its own children before the loop moves on. A fact is removed from
		// the controller by item name and then disconnected.
		for (int j = 0; j < this.facts.size(); j++) {
			if (facts.get(j) instanceof SarObjectImpl) {
				((SarObjectImpl) facts.get(j)).remove();
				continue;
			}
			Fact lFact = (Fact) facts.get(j);
			getController().removeObject(lFact.getItemName());
			lFact.stopInfoBusConnection();
		}
		// The list is cleared once after the loop, which keeps indices stable while it runs.
		this.facts.clear();
	}

	/**
	 * Only direct Fact children are checked, and nested objects are skipped.
	 */
	public boolean hasFactWithLabel(String aLabel) {
		Iterator it = this.facts.iterator();
		while (it.hasNext()) {
			Object lObj = it.next();
			if (!(lObj instanceof Fact)) continue;
			Fact lFact = (Fact) lObj;
			if (lFact.getLabel().equals(aLabel)) return true;
		}
		return false;
	}

	public void send(int type, String sender, Document aDoc, int aLocation) {
		getController().send(type, sender, aDoc, aLocation);
	}

	public void send(int type, String sender, String recipient, Document aDoc, int aLocation) {
		getController().send(type, sender, recipient, aDoc, aLocation);
	}

	public void send(int type, String sender, String recipient, Document aDoc, int aLocation, boolean logMsg) {
		getController().send(type, sender, recipient, aDoc, aLocation, logMsg);
	}

	public void send(int type, String sender, Document aDoc, int aLocation, boolean logMsg) {
		getController().send(type, sender, aDoc, aLocation, logMsg);
	}

	// TODO: Fix internationalization...
	public String factDeleted(Fact aFact, String aComment) {
		// Removes the fact locally and returns a Norwegian message naming its label, this object's
		// type and the comment.
		removeFact(aFact);
		return "Faktapunkt " + aFact.getLabel()
				+ " for objekt " + getObjectType()
				+ " slettet: " + aComment;
	}

	public DocumentBuilder getDocumentBuilder() {
		return getController().getDocumentBuilder();
	}

	public void initiateNewOperation(String opName, boolean practice, Fact basedOn, Integer opLoc) {
		getController().initiateNewOperation(opName, practice, basedOn, opLoc);
	}

	public String getBaseIdentitifer() {
		return this.baseObject.getBaseIdentitifer();
	}

	public String getID() {
		return this.baseObject.getID();
	}

	public void addRelation(String relContainerName, SarBaseObject aObject) {
		this.baseObject.addRelation(relContainerName, aObject);
	}

	public void removeRelation(String relContainerName, SarBaseObject aObject) {
		this.baseObject.removeRelation(relContainerName, aObject);
	}

	public void removeRelation(String relContainerName, String aObjectUid) {
		this.baseObject.removeRelation(relContainerName, aObjectUid);
	}

	public void addNamedRelation(String name, SarBaseObject aObject) {
		this.baseObject.addNamedRelation(name, aObject);
	}

	public void removeNamedRelation(String name) {
		this.baseObject.removeNamedRelation(name);
	}

	public Hashtable<String, List<SarBaseObject>> getRelations() {
		return this.baseObject.getRelations();
	}

	public Hashtable<String, SarBaseObject> getNamedRelations() {
		return this.baseObject.getNamedRelations();
	}

	public void changeRelations(ChangeObject co) {
		this.baseObject.changeRelations(co);
	}

	public SarBaseObject getNamedRelation(String relName) {
		return this.baseObject.getNamedRelation(relName);
	}

	public List<SarBaseObject> getObjects() {
		return this.facts;
	}

	/**
	 * A clone is stored instead of the argument and is re-pointed at this object's base
	 * identifier. The duplicate check compares the argument itself against the list using equals.
	 */
	public void addFact(SarFact aFact) {
		Fact lFact = null;
		try {
			lFact = (Fact) ((Fact) aFact).clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		if (!this.facts.contains(aFact)) {
			if (lFact != null) lFact.setRelatedToNoDistr(getBaseIdentitifer());
			this.facts.add(lFact);
		}
	}

	public void addSarObjectImpl(SarObjectImpl aObject) {
		if (!this.facts.contains(aObject)) {
			this.facts.add(aObject);
		}
	}

	public void removeFact(SarFact aFact) {
		// Do nothing

	}

	public String getObjectType() {
		return this.objectType;
	}

	/**
	 * Neither branch touches the local list, because both only emit messages. Types that are
	 * neither SarFact nor SarObject are ignored.
	 */
	public void addBaseObject(SarBaseObject aBaseObject) {
		if (aBaseObject instanceof SarFact) {
			addSarFact((SarFact) aBaseObject);
		} else if (aBaseObject instanceof SarObject) {
			addSarObject((SarObject) aBaseObject);
		}
	}

	public void removeBaseObject(SarBaseObject aBaseObject, String aComment) {
		if (aBaseObject instanceof SarFact) {
			removeSarFact((SarFact) aBaseObject, aComment);
		} else if (aBaseObject instanceof SarObject) {
			removeSarObject((SarObject) aBaseObject, aComment);
		}
	}

	/**
	 * The other object's XML is wrapped in add_to_op keyed by this object's ID and sent to "ALL".
	 * A send failure is logged and returns false, and addBaseObject ignores this result.
	 */
	private boolean addSarObject(SarObject so) {
		Document outDoc = getDocumentBuilder().newDocument();

		Element rt = outDoc.createElement("add");
		rt.setAttribute("datetime_data",
				"" + Calendar.getInstance().getTimeInMillis());

		Element op = outDoc.createElement("add_to_op");
		op.setAttribute("id", getID());;
		op.appendChild(so.getAsXmlElement(outDoc));
		rt.appendChild(op);
		outDoc.appendChild(rt);

		try {
			this.send(
					65546,
					getID(),
					"ALL",
					outDoc,
					IDHelper.getLocationOfOperation(getID()));
			return true;
		} catch (Exception e) {
			Log.warning("Greide ikke å sende melding\n " + e.getMessage());
		}
		return false;
	}

	private void removeSarObject(SarObject so, String aComment) {
		((SarObjectImpl) so).delete(aComment);
	}

	/**
	 * createOut is called only when the fact's owner reports this object's ID as its related
	 * operation. Otherwise nothing happens.
	 */
	private void addSarFact(SarFact so) {
		Fact fo = (Fact) so;
		if (fo.getOwner().getIdOfRelatedOperation().equals(getID())) {
			((Fact) so).createOut();
		}
	}

	/**
	 * The owner's operation id is compared with this object's operation item name, not with getID
	 * as in addSarFact.
	 */
	private void removeSarFact(SarFact so, String aComment) {
		Fact fo = (Fact) so;
		if (fo.getOwner().getIdOfRelatedOperation().equals(getIdOfRelatedOperation())) {
			((Fact) so).delete(aComment);
		}
	}

	/**
	 * Two objects are equal only when the type, the base object and every child at the same index
	 * are equal, so the same facts in a different order are not equal.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof SarObjectImpl)) {
			return false;
		}

		SarObjectImpl so = (SarObjectImpl) obj;
		if (!this.objectType.equals(so.getObjectType())) {
			return false;
		}

		if (!this.baseObject.equals(so.getBaseObject())) {
			return false;
		}

		if (this.facts.size() != so.getObjects().size()) {
			return false;
		}

		for (int i = 0; i < this.facts.size(); i++) {
			SarBaseObject lFact = this.facts.get(i);
			SarBaseObject rFact = so.getObjects().get(i);
			if (!(lFact.equals(rFact))) return false;
		}

		return true;
	}

	public String getName() {
		return this.name;
	}

	public String getId() {
		return this.baseObject.getID();
	}

	private Date creationDate = null;
	public Date getCreationDate() {
		return this.creationDate;
	}

	/**
	 * Builds an empty object with no parsing and no name fact. The int is autoboxed, so position
	 * is always set and later written as "pos".
	 */
	public SarObjectImpl(String aId, String aOrigId, long aCreationTime, String aName, String aObjectType, int aPos) {
		this.baseObject = new SarBaseObjectImpl(aOrigId, aId);
		this.creationDate = new Date(aCreationTime);
		this.objectType = aObjectType;
		this.name = aName;
		this.position = aPos;
	}

	/**
	 * Loads the OBJECTNAME template from FACTS_DIR and builds its fact under this ID, defaulting
	 * to the object's name. The template must yield a FactString or the casts fail. Inserting at
	 * index 0 puts the name fact first in the list and in the XML.
	 */
	private void addNameFact(String busName) {
		Document lNameDoc = FileUtils.getXmlDocFromFile(Const.FACTS_DIR + SpecialFacts.OBJECTNAME + ".xml");
		if (!hasObjectNameFact()) {
			SarFact lFact = SARparse.createFact(lNameDoc.getDocumentElement(), getID(), busName);
			((FactString)lFact).setRelatedToNoDistr(getBaseIdentitifer());
			((FactString)lFact).setDefaultValue(this.name);
			// Copies the "pos" attribute into the fact, for example pos="3" gives setPos1(3).
			if (this.position != null) ((FactString)lFact).setPos1(this.position);
			this.facts.add(0, lFact);
		}
	}

	/**
	 * Compares case-insensitively against the base identifier of every direct child, including
	 * nested objects.
	 */
	private boolean hasObjectNameFact()
	{
		for (SarBaseObject fact : facts)
		{
			if (fact.getBaseIdentitifer().equalsIgnoreCase(SpecialFacts.OBJECTNAME))return true;
		}
		return false;
	}

	/**
	 * Like addSarObject, but it wraps this object's own XML and keys add_to_op, the sender and the
	 * routing by the operation's item name instead of getID.
	 */
	public void createNewOut() {
		Document doc = getController().getDocumentBuilder().newDocument();

		Element rt = doc.createElement("add");
		rt.setAttribute("datetime_data", "" + Calendar.getInstance().getTime().getTime());

		Element objEl = getAsXmlElement(doc);

		Element toObj = doc.createElement("add_to_op");
		toObj.setAttribute("id", getIdOfRelatedOperation());

		toObj.appendChild(objEl);
		rt.appendChild(toObj);

		doc.appendChild(rt);

		send(65546,
			getIdOfRelatedOperation(),
			"ALL",
			doc,
			IDHelper.getLocationOfOperation(getIdOfRelatedOperation()));
	}

}

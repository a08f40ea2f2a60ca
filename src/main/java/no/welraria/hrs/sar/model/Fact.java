/*
 * Base type for a single data item (a fact) that belongs to an operation or resource and publishes
 * over an infobus through its InfobusProducer superclass. It holds layout and admin attributes
 * (position, label, compulsory, editable, relation, version), builds them from or writes them to
 * XML, and leaves the value itself and its XML body to subclasses. Owner and relations are
 * delegated to a SarBaseObjectImpl. Add and delete messages are built as DOM documents and sent
 * through the owner. Incoming ChangeObjects are applied only when their given time is newer, and
 * then always reported to the owner.
 */
package no.welraria.hrs.sar.model;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;

import javax.infobus.InvalidDataException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import no.welraria.hrs.sar.tools.ChangeObject;
import no.welraria.hrs.sar.tools.Changeable;
import no.welraria.hrs.sar.tools.IDHelper;
import no.welraria.hrs.sar.tools.InfobusProducer;
import no.welraria.tools.GetAsXmlElementInterface;
import no.welraria.tools.Log;
import no.welraria.tools.Props;

import org.tordetor.saraccess.model.SarBaseObject;
import org.tordetor.saraccess.model.SarBaseObjectImpl;
import org.tordetor.saraccess.model.SarBaseOwner;
import org.tordetor.saraccess.model.SarFact;
import org.tordetor.tools.BinSearchInterface;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class Fact extends InfobusProducer implements Changeable, Comparable, GetAsXmlElementInterface, SarBaseObject, SarFact, Cloneable {
    /**
     * Holds the owner and the relation tables; getOwner and every relation method delegate here.
     * Each constructor creates it from origId and the item name after super has set that name.
     */
    SarBaseObjectImpl baseObject;
	
	/**
	 * Replaced only inside change() when the incoming change has a newer given time.
	 */
	private ChangeObject lastChange = null;
	public ChangeObject getLastChangeObject() { return lastChange; }
	/**
	 * Set by setChanged and change(); prepareForClose and getBasisAsXmlElement read it, the latter
	 * writing changed="true".
	 */
	public boolean factChanged = false;								// True if fact has been changed after creation
	/**
	 * Stays 0 unless a constructor, copyAdm or the XML "version" attribute supplies it; always
	 * written to XML and part of hashCode.
	 */
	private int version = 0;
	private int last_action;
	/**
	 * Cleared by deleted().
	 */
	private Fact mainFact = null;
	
	// Administrative attributes
	private int pos1;												// Layout position
	/**
	 * Second layout coordinate, parsed from and written to the "pos2" attribute.
	 */
	private int pos2;
	private String label;											// Label to show
	private boolean compulsory;										// Defines if fact is compulusory before operation can be closed
	public static final String ATT_STYLE="style";
	public static final String ATT_NAME="name";
	public static final String ATT_TYPE="type";
	public static final String ATT_SPEED="speed";
	public static final String ATT_ATTACH="attached_to";	
	
	public boolean isChangeInspected() {
		return changeInspected;
	}

	public void setChangeInspected(boolean changeInspected) {
		this.changeInspected = changeInspected;
	}

	/**
	 * Starts true; change() sets it false when it applies a newer change, and
	 * startInfoBusConnection sets it back to true once start() succeeds.
	 */
	private boolean changeInspected = true;
	
	private String relatedTo;										// Defines to which attribute this one should be placed at
	private boolean editable;										// Defines if fact should be editable
	private String origId;											// The original id of this fact
	/**
	 * Taken from ChangeObject.getTime(); lastGivenChangeTime below is the value change() compares
	 * against.
	 */
	private long lastChangeTime;
	private long lastGivenChangeTime;
	private String lastChangeComment;
	private String parentId;
	
	// Constants
	public static final int LAST_CREATE = 0;
	public static final int LAST_CHANGE = 1;
	public static final int LAST_ADD = 2;
	public static final int LAST_SELECTED = 3;
	public static final int LAST_DELETE = 4;
	public static final int LAST_ADDLIST = 5;
	public static final int LAST_NEWOPTYPE = 6;
	public static final int LAST_PREPAREFORCLOSE = 7;
	public static final int LAST_ATTACH = 8;
	/**
	 * Codes returned by getIntType; delete() sends this number as the "type" attribute.
	 */
	public static final int FACTTYPE_RELATION = -1;
	public static final int FACTTYPE_NUMERIC = 0;
	public static final int FACTTYPE_DATETIME = 1;
	public static final int FACTTYPE_STRING = 2;
	public static final int FACTTYPE_COMBO  = 3;
	public static final int FACTTYPE_LIST   = 4;
	public static final int FACTTYPE_LOCATION   = 5;
	public static final int FACTTYPE_AREA   = 6;
	public static final int FACTTYPE_TEXT   = 7;
	public static final int FACTTYPE_TRACK  = 8;
	public static final int FACTTYPE_MARINECALL = 9;	
	public static final int FACTTYPE_DISTRING   = 10;
	public static final int FACTTYPE_DISTRULER   = 11;
	public static final int FACTTYPE_DISTMULTIRING = 12;	
	public static final int FACTTYPE_UNDEFINED = 99;		
	/**
	 * Sets relatedTo directly, exactly like setRelTo; nothing is notified or sent.
	 */
	public void setRelatedToNoDistr(String relatedTo){
		this.relatedTo = relatedTo;
	}
	public Fact(String aBusName, String aItemName, int aPos1, int aPos2,
			String aLabel, boolean aCompulsory, String aRelation,
			boolean aEdit, String aOrigId, int aVersion) {
            // The item name is passed both to the infobus producer and to baseObject, while origId
            // is kept separately.
            super(aBusName, aItemName);
            baseObject = new SarBaseObjectImpl(aOrigId, aItemName);
            pos1 = aPos1;
		pos2 = aPos2;
		label = aLabel;
		compulsory = aCompulsory;
		relatedTo = aRelation;
		editable = aEdit;
		origId = aOrigId;
		factChanged = false;
		version = aVersion;		
	}

	/**
	 * Constructor using an XML definition
	 * @param aBusName the name of the owner infobus
	 * @param aOwnerId the name of the owner item
	 * @param aElem The XML element containing the definition
	 */
	public Fact(String aBusName, String aOwnerId, Element aElem) {
            // Calling super
            super(
                    aBusName,
			(aOwnerId!=null && aOwnerId.length()>0?aOwnerId+"."+aElem.getAttribute("id"):aElem.getAttribute("id")));
		// Setting object attributes
		origId = aElem.getAttribute("id");
		// getAttribute returns "" for a missing attribute, so a definition without pos1 or pos2
		// makes parseInt throw NumberFormatException.
		pos1 = Integer.parseInt(aElem.getAttribute("pos1"));
		pos2 = Integer.parseInt(aElem.getAttribute("pos2"));
		label = aElem.getAttribute("label");
		// Only the exact value "y" means true; "Y", "yes" or an empty attribute give false.
		compulsory = aElem.getAttribute("comp").equals("y");
		editable = aElem.getAttribute("edit").equals("y");
		relatedTo = aElem.getAttribute("relTo");
		version = 0;
		// Version is optional: an empty or missing attribute leaves it at 0.
		if (!aElem.getAttribute("version").equals("")) {
                    version = Integer.parseInt(aElem.getAttribute("version"));
		}
		// Built after super so that getItemName returns the composed name, e.g. owner "OP1" and id
		// "f3" give item name "OP1.f3" with origId "f3"; an empty owner gives "f3" for both.
		baseObject = new SarBaseObjectImpl(origId, getItemName());
        }

	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public void setPos1(int aPos1) {
            pos1 = aPos1;
        }

	public void setPos2(int aPos2) {
            pos2 = aPos2;
        }

	public void setRelTo(String aId) {
            relatedTo = aId;
        }

	public void setChanged() {
            factChanged = true;
        }

	public abstract void setValueEqual(Fact aFact);

    public void setOrigIdADM(String aOrigId) {
        // Set new id
	origId = aOrigId;
    }

	/**
	 * The base version stores nothing; it only calls notifyListeners.
	 */
	public void setValue(Object aValue) throws InvalidDataException {
		notifyListeners();
	}

    public boolean isFactChanged() {
        return factChanged;
    }

    public long getLastChange() {
        return lastChangeTime;
    }

    public String getLastChangeComment() {
        return lastChangeComment;
    }

    public long getLastGivenChangeTime() {
        return lastGivenChangeTime;
    }

    public boolean isOperationType() {
        return false;
    }

    public boolean isPhase() {
	return false;
    }

    public/*@pure@*/ String getLabel() {
	    return label;
    }

    public String getRelation() {
	    return relatedTo;
    }

    /**
     * Same "y"/"n" form that the constructor and copyAdm parse from the "edit" attribute.
     */
    public String getEdit() {
	if (editable) {
	    return "y";
	}
	return "n";
    }

    public boolean isEditable() {
	    return editable;
    }

	/**
	 * A fact with no owner counts as finished.
	 */
	public boolean isFinished() {
		return getOwner() == null || getOwner().isFinished();
	}

    public int getPos1() {
	    return pos1;
    }

    public int getPos2() {
	    return pos2;
    }

    public String getOrigId() {
	    return origId;
    }

    public abstract String getValueAsString();

    public abstract Object getValue();

	/**
	 * Returns the fact itself, not the result of getValue().
	 */
	public Object getValueAsObject() {
		return this;
	}

    /**
     * Returns the named property of this object
     * @param aProperty The name of the property
     * @return always the string "Fact"
     */
    public Object getProperty(String aProperty) {
	    return "Fact";
    }

    public /*@pure@*/ Element getAsXmlElement(Document aDoc){return getFactAsXmlElement(aDoc);};
    public abstract Element getFactAsXmlElement(Document aDoc);
    
    /**
     * With a null document a new one is created; if the parser can't be made the method returns
     * null. The element is created but not appended to any document, so the caller must attach it.
     */
    public Element getBasisAsXmlElement(Document aDoc) {
		if (aDoc == null) {
			DocumentBuilder parser = null;
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				parser = factory.newDocumentBuilder();
			} catch (ParserConfigurationException e1) {
				Log.warning("Greide ikke lage dokumentbuilder");
			}
			if (parser != null) {
				aDoc = parser.newDocument();
			}
		}
		if (aDoc != null) {
			Element factEl = aDoc.createElement("fact");
			// Attribute names match those the XML constructor reads, so the output can be parsed
			// back.
			factEl.setAttribute("id", getOrigId());
			factEl.setAttribute("label", getLabel());
			factEl.setAttribute("pos1", ""+getPos1());
			factEl.setAttribute("pos2", ""+getPos2());
			factEl.setAttribute("comp", getCompAsString());
			factEl.setAttribute("relTo", getRelation());
			factEl.setAttribute("edit", getEdit());
			factEl.setAttribute("version", ""+version);
			if (isFactChanged())
				factEl.setAttribute("changed", "true");
			return factEl;
		}
		return null;
	}

	/**
	 * Builds the subclass element, then overwrites the admin attributes with aElem's; an attribute
	 * missing in aElem is written as an empty string.
	 */
	public/*@pure@*/ Element getFactAsXmlElement(Element aElem, Document owner) {
		Element old = getFactAsXmlElement(owner);
		// Placing values from ADM
		old.setAttribute("pos1", aElem.getAttribute("pos1"));
		old.setAttribute("pos2", aElem.getAttribute("pos2"));
		old.setAttribute("comp", aElem.getAttribute("comp"));
		old.setAttribute("relTo", aElem.getAttribute("relTo"));
		old.setAttribute("edit", aElem.getAttribute("edit"));
		return old;
	}

    public boolean isCompulsory() {
	    return compulsory;
    }

    public int getLastAction() {
	return last_action;
    }

    public String getCompAsString() {
	    if (isCompulsory()) {
		    return "y";
	    }
	    return "n";
    }

	public abstract String getType();
	public abstract int getIntType();

	public int getVersion() {
		return version;
	}

	/**
	 * Builds <delete datetime_data><delete_object id comment type/></delete> and sends it through
	 * the owner with code 65548, so an owner is required. If the parser can't be created, nothing
	 * is sent.
	 */
	public void delete(String aComment) {
		DocumentBuilder parser = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			parser = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e1) {
			Log.warning("Greide ikke lage dokumentbuilder");
		}
		if (parser != null) {
			Document doc = parser.newDocument();
			Element rt = doc.createElement("delete");
			// Current time in milliseconds since the epoch.
			rt.setAttribute("datetime_data", ""+ Calendar.getInstance().getTime().getTime());
			Element delObj = doc.createElement("delete_object");
				delObj.setAttribute("id", getItemName());
			delObj.setAttribute("comment", aComment);
			delObj.setAttribute("type", Integer.toString(getIntType()));
			rt.appendChild(delObj);
			doc.appendChild(rt);
			int location;
			// An item name equal to origId (ignoring case) means the fact was built without an
			// owner prefix, so the local location from the "sara.local.location" property is used;
			// otherwise the location comes from the related operation's id.
			if(getItemName().equalsIgnoreCase(getOrigId())){
			location = Integer.parseInt(Props.getProperty("sara.local.location"));	
			} else { //Get location from idOfRelatedOperation
			location =  IDHelper.getLocationOfOperation(getIdOfRelatedOperation());	
			}
			getOwner().send(65548, getItemName(), doc,location);
		}
    }

    public boolean hasOwner(){
    	return getOwner() != null;
    }

    /**
	 * Starts the infobus connection of this fact and marks the latest change as inspected.
	 */
    public void startInfoBusConnection() {
		// If start() throws, the stack trace is logged under the label and changeInspected keeps
		// its previous value.
		try {
			start();
			changeInspected = true;
		} catch (Exception e) {
			Log.printStackTrace(label,e);
		}
	}

    public void stopInfoBusConnection() {
    	stop();
    }
    
    // Applies the change if it is newer than the last one, then reports it to the owner
    public final void change(ChangeObject changeObj) {
    	// Strictly newer only: with a last given time of 100, a change given at 100 is ignored and
    	// one given at 101 is applied. newChange runs after the fields are updated, so subclasses
    	// see the new state.
    	if (lastGivenChangeTime < changeObj.getGivenTime()) {
	    lastChange = changeObj;
	    changeInspected = false;
	    factChanged = true;
	    lastChangeTime = changeObj.getTime();
	    lastGivenChangeTime = changeObj.getGivenTime();
	    lastChangeComment = changeObj.getComment();
	    newChange(changeObj);
    	}
    	// Runs for every change, including ones skipped as not newer.
    	createChangeMessage(createChangeString(changeObj), changeObj);
    }

    abstract String createChangeString(ChangeObject aChange);
    abstract void newChange(ChangeObject aChange);

    /**
     * o must implement BinSearchInterface or a ClassCastException is thrown; ordering is
     * lexicographic by item name against its ID.
     */
    public int compareTo(Object o) throws ClassCastException {
      BinSearchInterface bi = null;
      bi = (BinSearchInterface)o;
      return getItemName().compareTo(bi.getID());
	}

    public abstract void copyValue(Fact aFact);

    /**
    * Method to copy administrative attributes into object
    * @param aFact The fact to copy attributes from
    */
	public boolean copyAdm(Fact aFact) {
		pos1 = aFact.getPos1();
		pos2 = aFact.getPos2();
		relatedTo = aFact.getRelation();
		compulsory = aFact.isCompulsory();
		editable = aFact.isEditable();
		version = aFact.getVersion();
		return true;
	}

	/**
	 * Same parsing rules as the XML constructor, except that an empty version leaves the current
	 * version unchanged instead of resetting it to 0.
	 */
	public boolean copyAdm(Element aNode) {
		pos1 = Integer.parseInt(aNode.getAttribute("pos1"));
		pos2 = Integer.parseInt(aNode.getAttribute("pos2"));
		compulsory = aNode.getAttribute("comp").equals("y");
		editable = aNode.getAttribute("edit").equals("y");
		relatedTo = aNode.getAttribute("relTo");
		if (!aNode.getAttribute("version").equals("")) {
                    version = Integer.parseInt(aNode.getAttribute("version"));
		}
		return true;
	}
    /**
	 * Operation for sending an XML Document describing new facts within the overall CMS
	 */
    public abstract void createOut();

    /**
     * Overrides default value for the toString() method.
     * @return the label of the fact
     */
	public/*@pure@*/ String toString() {
		// Returns the label, which may be null.
		return label;
	}

	public String toHTML() {
		return toString();
	}

	public String toHTML(String part) {
		return toHTML();
	}


	public void deleteEl(int aPos) {}

	/**
	 * Method to be invoked before operation is closed. It should check if fact is compulsory and it has been changed by a user.
	 * @return the warning String that should be used. If no message should be defined return null.
	 */
	public String prepareForClose() {
	    // A compulsory fact that was never changed yields its label as the warning; every other
	    // case yields null.
	    if (isCompulsory() && !factChanged) {
		return label;
	    }
	    return null;
	}

	public abstract boolean equals(Object obj);

        public void toScreen() {
            Log.println("*************************");
            Log.println("Id="+getID());
            Log.println("Label="+label);
            if (getOwner()!=null) {
                // Prints a fixed text only; the owner's id is not printed.
                Log.println("MyOperationID");
            }
            Log.println("OrigId="+origId);
            Log.println("Pos1"+pos1);
            Log.println("Pos2"+pos2);
            Log.println("RelTo"+relatedTo);
            Log.println("Compulsory"+compulsory);
            Log.println("*************************");
        }

    /**
	 * Updates administrative information related to this object<br>
	 * @param edit The new value of the EDITABLE attribute
	 * @param comp The new value of the ADMCOMP attribute
	 */
	public void updAdmRel(boolean edit, boolean comp) {
            compulsory = comp;
            editable = edit;
        }

        /**
	 * Operation to define which object is controlling this object. The reference must be removed if the object is about to be deleted.
	 * @param aOwner A reference to the object that controls/is referring to this object
	 */
	public void setOwner(SarBaseOwner aOwner) {
            // Only baseObject stores the owner; getOwner reads it back from there.
            baseObject.setSarBaseOwner(aOwner);
        }

	protected Object getInternalValue() {
		return this;
	}

	public String getIdOfOwner() {
		if (getOwner() != null) {
			return getOwner().getItemName();
		} else {
			return "";
		}
	}

	public String getIdOfRelatedOperation() {
		if (getOwner() != null) {
			return getOwner().getIdOfRelatedOperation();
		} else {
			return "";
		}
	}

	/**
	 * An Operation owner is returned directly, a Resource owner yields its operation, and any
	 * other owner or none gives null.
	 */
	public Operation getRelatedOperation() {
		if (getOwner() instanceof Operation) {
			return (Operation) getOwner();
		} else if (getOwner() instanceof Resource) {
			return ((Resource) getOwner()).getOperation();
		} else {
			return null;
		}
	}

    /**
     * Stops the infobus connection and clears mainFact before delegating to the owner, whose
     * result is returned; an owner is required.
     */
    public String deleted(String aComment) {
    	stop();
    	mainFact = null;
    	return getOwner().factDeleted(this, aComment);
    }

    protected void createChangeMessage(String aText, ChangeObject co) {
    	if (getOwner() != null) {
    		getOwner().createChangeMessage(aText, co);
    	}
    }

	/**
	 * doc must not already have a root element, since a DOM document accepts only one. A fact
	 * whose item name equals origId is wrapped in <add_to_op id=operation>; any other fact element
	 * goes straight under <add>.
	 */
	protected void createNewOut(Document doc) {
		Element rt = doc.createElement("add");
		rt.setAttribute("datetime_data", ""+ Calendar.getInstance().getTime().getTime());
		Element factEl = getFactAsXmlElement(doc);
		if(getItemName().equalsIgnoreCase(getOrigId())){
			Element toObj = doc.createElement("add_to_op");
			toObj.setAttribute("id", getIdOfRelatedOperation());
			toObj.appendChild(factEl);
			rt.appendChild(toObj);	
		} else {
			rt.appendChild(factEl);
		}
		doc.appendChild(rt);
		// With no owner the document is built but not sent; otherwise it is sent with code 65546
		// to "ALL" at the related operation's location.
		if (getOwner() != null) {	
			getOwner().send(65546, getIdOfRelatedOperation(), "ALL", doc,IDHelper.getLocationOfOperation(getIdOfRelatedOperation()));
		}
	}

    public SarBaseOwner getOwner(){
    	return baseObject.getOwner();
    }

    abstract void changeOut(Object aValue, int aType);
    public void createRandomChange() {
    }

	public String getParentId() {
		return parentId;
	}
	public void setParentID(String aParentId) {
		parentId = aParentId;
	}
	public void setEditable(boolean isEditable) {
		editable = isEditable;
	}
	
	public void setMainFact(Fact aId) {
		mainFact = aId;
	}
	
	public Fact getMainFact() {
		return mainFact;
	}
	
	public abstract boolean isValid(Object aValue);
	public abstract void setFactValue(Object aValue);
	/**
	 * Serialises concurrent callers on this fact's monitor; calling setFactValue directly bypasses
	 * that lock.
	 */
	public synchronized void syncSetFactValue(Object value){
		setFactValue(value);
	}
	public String getBaseIdentitifer() {
		return baseObject.getBaseIdentitifer();
	}
	public String getID() {
		return getItemName();
	}
	public void addRelation(String relContainerName, SarBaseObject aObject) {
		baseObject.addRelation(relContainerName, aObject);		
	}
	public void removeRelation(String relContainerName, SarBaseObject aObject) {
		baseObject.removeRelation(relContainerName, aObject);				
	}
	public void removeRelation(String relContainerName, String aObjectUid) {
		baseObject.removeRelation(relContainerName, aObjectUid);				
	}
	
	public void addNamedRelation(String name, SarBaseObject aObject) {
		baseObject.addNamedRelation(name, aObject);
	}

	public void removeNamedRelation(String name) {
		baseObject.removeNamedRelation(name);
	}

	public Hashtable<String, List<SarBaseObject>> getRelations() {
		return baseObject.getRelations();
	}
	public Hashtable<String, SarBaseObject> getNamedRelations() {
		return baseObject.getNamedRelations();
	}
	public void changeRelations(ChangeObject co) {
		baseObject.changeRelations(co);
	}
	
	public SarBaseObject getNamedRelation(String relName) {
		return baseObject.getNamedRelation(relName);
	}
	public void setLabel(String aLabel) {
		label = aLabel;
	}

	/**
	 * Built only from admin fields with multiplier 31, not from the value. For example, version 0,
	 * pos1 1 and pos2 2 give 0, then 0*31+1 = 1, then 1*31+2 = 33 before the remaining fields are
	 * mixed in.
	 */
	@Override
	public int hashCode() {
		int result;
		result = version;
		result = 31 * result + pos1;
		result = 31 * result + pos2;
		result = 31 * result + (label != null ? label.hashCode() : 0);
		result = 31 * result + (compulsory ? 1 : 0);
		result = 31 * result + (relatedTo != null ? relatedTo.hashCode() : 0);
		result = 31 * result + (editable ? 1 : 0);
		result = 31 * result + (origId != null ? origId.hashCode() : 0);
		return result;
	}
}

/*
 * Relation mutators here never touch local state directly. Each builds a ChangeObject with this
 * object's ID, a field-name constant and a payload of the relation name plus the target ID, then
 * broadcasts it through the owner. changeRelations is the receiving side: it reads the field name
 * and updates the local tables, resolving IDs through the owner. An owner must be set with
 * setSarBaseOwner before use. Without one, sends are logged and dropped, and changeRelations
 * throws.
 */
package org.tordetor.saraccess.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;

import no.welraria.hrs.sar.tools.ChangeObject;
import no.welraria.hrs.sar.tools.IDHelper;
import no.welraria.tools.Log;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SarBaseObjectImpl implements SarBaseObject, Serializable
{
    /**
     * Maps a container name to its related objects; only changeRelations modifies it, and adding
     * appends without checking for duplicates.
     */
    private Hashtable<String, List<SarBaseObject>>         relations       = new Hashtable<String, List<SarBaseObject>>();
    /**
     * Maps a relation name to one object; adding under an existing name replaces the previous
     * object.
     */
    private Hashtable<String, SarBaseObject>               namedRelations  = new Hashtable<String, SarBaseObject>();
    private String                                         baseIdentifier;
    private String                                         ID;
    /**
     * Supplies the document builder, the send channel, the operation ID and ID-to-object lookup;
     * stays null until setSarBaseOwner is called.
     */
    private SarBaseOwner                                   owner           = null;

    public final static String                             FACTTYPE        = "RELATION_CHANGE";
    
    /**
     * These field names tag each ChangeObject, and changeRelations dispatches on them with equals,
     * so sender and receiver must use the same constants.
     */
    public final static String                             ADD_REL_FIELD   = "add_relation";
    
    public final static String                             ADD_NAMED_REL_FIELD   = "add_named_relation";
    
    public final static String                             REM_REL_FIELD = "remove_relation";
    
    public final static String                             REM_NAMED_REL_FIELD = "remove_named_relation";

    
    public SarBaseOwner getOwner()
    {
        return this.owner;
    }

    public void setSarBaseOwner(SarBaseOwner aOwner)
    {
        this.owner = aOwner;
    }

    public SarBaseObjectImpl(String aBaseIdentifier, String aID)
    {
        this.baseIdentifier = aBaseIdentifier;
        this.ID = aID;
    }

    public String getBaseIdentitifer()
    {
        return baseIdentifier;
    }

    public String getID()
    {
        return ID;
    }

    /**
     * The relations table is updated only later, when changeRelations processes the broadcast. For
     * example, object "A" adding "B" under "units" sends objID "A" with toObj {"units","B"}; all
     * four mutators use fact type -1 and fromObj {"*"}.
     */
    public void addRelation(String aRelContainerName, SarBaseObject aObject)
    {
        ChangeObject co = new ChangeObject();
        co.setObjID(this.getID());
        co.setFieldName(ADD_REL_FIELD);
        co.setFactType(-1);
        String values[] = {aRelContainerName, aObject.getID()};
        co.setToObj(values);
        String strArray[] = {"*"};
        co.setFromObj(strArray);
        this.sendChange(co);
    }
    
    public void addNamedRelation(String aRelName, SarBaseObject aObject)
    {
        ChangeObject co = new ChangeObject();
        co.setObjID(this.getID());
        co.setFieldName(ADD_NAMED_REL_FIELD);
        co.setFactType(-1);
        String values[] = {aRelName, aObject.getID()};
        co.setToObj(values);
        String strArray[] = {"*"};
        co.setFromObj(strArray);
        this.sendChange(co);
        
    }
    
    /**
     * Delegates by ID, so aObject must not be null.
     */
    public void removeRelation(String aRelContainerName, SarBaseObject aObject)
    {
        this.removeRelation(aRelContainerName, aObject.getID() );        
    }
    
    public void removeRelation(String aRelContainerName, String aObjectID)
    {
        ChangeObject co = new ChangeObject();
        co.setObjID(this.getID());
        co.setFieldName(REM_REL_FIELD);
        co.setFactType(-1);
        String values[] = {aRelContainerName, aObjectID};
        co.setToObj(values);
        String strArray[] = {"*"};
        co.setFromObj(strArray);
        this.sendChange(co);
    }
    
    /**
     * Unlike the other mutators, the payload holds only the relation name.
     */
    public void removeNamedRelation(String aRelationName)
    {
        ChangeObject co = new ChangeObject();
        co.setObjID(this.getID());
        co.setFieldName(REM_NAMED_REL_FIELD);
        co.setFactType(-1);
        String values[] = {aRelationName};
        co.setToObj(values);
        String strArray[] = {"*"};
        co.setFromObj(strArray);
        this.sendChange(co);        
    }
    
    
    /**
     * Wraps the change in an "update" root whose datetime_data attribute is the current epoch
     * milliseconds as text. It is sent as message type 65547 to "ALL" for the owner's operation,
     * at the location IDHelper derives from that operation ID.
     */
    private void sendChange(ChangeObject aChang)
    {
        if (this.owner != null)
        {
            Document doc = owner.getDocumentBuilder().newDocument();

            Element rt = doc.createElement("update"); //$NON-NLS-1$
            rt.setAttribute("datetime_data", ""  //$NON-NLS-1$ //$NON-NLS-2$
                + Calendar.getInstance().getTime().getTime());
            rt.appendChild(aChang.getAsXmlElement(doc));
            doc.appendChild(rt);

            owner.send( 65547                                  /* Type of msg*/
                , owner.getIdOfRelatedOperation()              /* OpId       */
                , "ALL"                                        /*Receiver, "ALL" => Broadcast*/
                , doc                                          /*Document [Required]*/
                , IDHelper.getLocationOfOperation(owner.getIdOfRelatedOperation())
                );           
        }
        else
        {
            Log.warning("No owner defined for baseobject " + this.getID());
        }
    }

    /**
     * Expects toObject to be a String[] with the relation name at index 0 and the target ID at
     * index 1. Field names that match no constant are ignored.
     */
    public void changeRelations(ChangeObject aChangeObject)
    {
        
         if (this.owner == null)
         {
             throw new NullPointerException("BaseObject owner not set for " + this.getClass().getName());
         }
         
         if (aChangeObject.getFieldName().equals(REM_REL_FIELD))
         {
             // A removal with a missing table or payload returns quietly.
             if (this.relations == null)                 
                 return;

             if( aChangeObject.getToObject() == null)
                 return;
             
             String id = ((String[])aChangeObject.getToObject())[1];
             String relationName = ((String[])aChangeObject.getToObject())[0];

             // When no list exists under the name, nothing is removed and no entry is created.
             List<SarBaseObject> list = relations.get(relationName);

             if (list == null)
                 list = new ArrayList<SarBaseObject>();

             // List.remove drops only the first element equal to the resolved object, using the
             // equals defined below.
             SarBaseObject sbo = owner.getObject(id);
             list.remove(sbo);
         }
         else if( aChangeObject.getFieldName().equals(REM_NAMED_REL_FIELD))
         {
             if (this.namedRelations == null)
                 return;
             
             if( aChangeObject.getToObject() == null)
                 return;
             
             // Only the name is read; removing a name that is not present leaves the table
             // unchanged.
             String relationName = ((String[])aChangeObject.getToObject())[0];
             this.namedRelations.remove(relationName);
         }
         else if (aChangeObject.getFieldName().equals(ADD_REL_FIELD))
         {
             if(this.relations == null)
                 this.relations = new Hashtable<String, List<SarBaseObject>>();
             
             String id = ((String[])aChangeObject.getToObject())[1];
             String relationName = ((String[])aChangeObject.getToObject())[0];

             // The new list is stored before the add, so later adds under the same name append to
             // it.
             List<SarBaseObject> list = this.relations.get(relationName);
             if (list == null)
             {
                 list = new ArrayList<SarBaseObject>();
                 this.relations.put(relationName, list);
             }
             
             SarBaseObject sbo = this.owner.getObject(id);
             list.add(sbo);           
         }
         else if (aChangeObject.getFieldName().equals(ADD_NAMED_REL_FIELD))
         {
             if(this.namedRelations == null)
                 this.namedRelations = new Hashtable<String, SarBaseObject>();
             
             // values[0] is the relation name, values[1] the id of the related object
             String values[] = ((String[])aChangeObject.getToObject());
             
             SarBaseObject sbo = this.owner.getObject(values[1]);
             this.namedRelations.remove(values[1]);
             // Hashtable rejects null values, so the ID must resolve to an object through the
             // owner.
             this.namedRelations.put(values[0], sbo);
         }

    }
    
    /**
     * Returns null when nothing is stored under the name.
     */
    public SarBaseObject getNamedRelation(String relName)
    {
        return this.namedRelations.get(relName);
    }
    
    
    /**
     * Returns the table itself, so changes made by callers affect this object.
     */
    public Hashtable<String, List<SarBaseObject>> getRelations()
    {
        return this.relations;
    }
    
    /**
     * Returns the same value as getBaseIdentitifer; equals uses this one.
     */
    public String getBaseIdentifier()
    {
        return this.baseIdentifier;
    }
    
    public Hashtable<String, SarBaseObject> getNamedRelations()
    {
        return this.namedRelations;
    }
    
    public Element getAsXmlElement(Document mDoc)
    {
        return null;
    }
    
    public String getValueAsString()
    {
        return "SarBaseObjectImpl";
    }
    
    /**
     * Objects are equal when the ID, the base identifier and the number of relation containers
     * match; the contents of the containers are not compared. Two objects with ID "7" and base
     * "X", each with one container, are equal whatever those containers hold.
     */
    @Override
    public boolean equals(Object aOther)
    {
        if (!(aOther instanceof SarBaseObjectImpl))
            return false;
        
        SarBaseObjectImpl sboi = (SarBaseObjectImpl)aOther;
        
        if (this.ID.equals(sboi.getID()) && this.baseIdentifier.equals(sboi.getBaseIdentifier())
            && this.relations.size() == sboi.getRelations().size())
        {
            return true;
        }
        else
            return false;        
    }
}

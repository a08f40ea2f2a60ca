/*
 * Defines an object identified by a base identifier and an ID. It holds two kinds of relations:
 * lists of objects grouped under a container name, and single objects stored under a relation
 * name. Callers change relations by object or by ID, apply incoming changes through
 * changeRelations, and can read both tables directly.
 */
package org.tordetor.saraccess.model;

import java.util.Hashtable;
import java.util.List;

import no.welraria.hrs.sar.tools.ChangeObject;

import org.tordetor.tools.BinSearchInterface;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public interface SarBaseObject  extends BinSearchInterface
{
    public String getBaseIdentitifer();
    
    public String getID();
    
    public void addRelation(String relContainerName, SarBaseObject aObject);
    
    public void removeRelation(String relContainerName, SarBaseObject aObject);
    
    public void removeRelation(String relContainerName, String aObjectID);

    
    public void addNamedRelation(String relName ,SarBaseObject aObject);
    
    public void removeNamedRelation(String relName);
    
    public Element getAsXmlElement(Document aDoc);
    
    public String getValueAsString();
    
    public void changeRelations(ChangeObject aChangeObject);
    
    public SarBaseObject getNamedRelation(String relName);
    
    public Hashtable<String, List<SarBaseObject>> getRelations();
    
    public Hashtable<String, SarBaseObject> getNamedRelations();
}

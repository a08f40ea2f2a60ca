/*
 * Defines a named, typed object that holds a list of base objects, can be bound to an operation
 * and can be deleted given an operation ID.
 */
package org.tordetor.saraccess.model;

import java.io.Serializable;
import java.util.List;

public interface SarObject extends SarBaseObject, Serializable
{

    public String getObjectType();

    public List<SarBaseObject> getObjects();

    public void addBaseObject(SarBaseObject aBaseObject);

    public void removeBaseObject(SarBaseObject aBaseObject, String aBaseKey);

    public void createNewOut();

    public String getName();

    public String getId();  // Possible duplicate method.

    public void setOperation(SarOperation operation);
    
    public void delete(String aOpId);

}

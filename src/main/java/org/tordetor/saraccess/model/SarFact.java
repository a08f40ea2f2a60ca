/*
 * Adds a mutable label and a typed value to the base object.
 */
package org.tordetor.saraccess.model;

public interface SarFact extends SarBaseObject
{
    public String getLabel();

    public void setLabel(String aString);
    
    public String getValueAsString();
    
    public Object getValue();
}

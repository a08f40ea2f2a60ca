package org.tordetor.saraccess.model;

import javax.xml.parsers.DocumentBuilder;

import no.welraria.hrs.sar.model.Fact;
import no.welraria.hrs.sar.tools.ChangeObject;

import org.w3c.dom.Document;

/**
 * The owner of base objects and facts (an operation, a resource, an object or the controller):
 * it sends their changes, finds related objects by id and is told when a fact goes away.
 */
public interface SarBaseOwner
{
    public String getItemName();

    public String getIdOfRelatedOperation();

    public boolean isFinished();

    /**
     * Looks up an object by its id among those this owner can reach.
     */
    public SarBaseObject getObject(String objectId);

    public DocumentBuilder getDocumentBuilder();

    public void createChangeMessage(String aDescription, ChangeObject aChange);

    /**
     * Returns the text of the message that tells of the deletion, or null for none.
     */
    public String factDeleted(Fact aFact, String aComment);

    /**
     * The send overloads add first a recipient and then a logMsg flag; type and aLocation are
     * plain integers.
     */
    public void send(int type, String sender, Document aDoc, int aLocation);

    public void send(int type, String sender, String recipient, Document aDoc, int aLocation);

    public void send(int type, String sender, String recipient, Document aDoc, int aLocation, boolean logMsg);
}

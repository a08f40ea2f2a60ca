package org.tordetor.saraccess.model;

import java.util.List;

/**
 * An operation seen through the client API: its facts, resources, objects and messages. The
 * add and remove methods send the change; the lists change when it comes back from the server.
 */
public interface SarOperation extends SarBaseObject
{
    public String getName();

    public boolean isFinished();

    /**
     * Facts are looked up by their original id.
     */
    public SarFact getFact(String aOrigId);

    public List<SarFact> getFactList();

    public void addSarFact(SarFact aFact);

    /**
     * Every remove method takes a comment to go with the change.
     */
    public void removeSarFact(SarFact aFact, String aComment);

    public List<SarResource> getResourceList();

    /**
     * Adding a resource or an object returns a boolean; adding a fact or a message returns
     * nothing.
     */
    public boolean addSarResource(SarResource aResource);

    public void removeSarResource(SarResource aResource, String aComment);

    public SarObject getSarObject(String aId);

    public List<SarObject> getObjectList();

    public boolean addSarObject(SarObject aObject);

    public void removeSarObject(SarObject aObject, String aComment);

    public List<SarMessage> getMessageList();

    public void addSarMessage(SarMessage aMessage);

    public void removeSarMessage(SarMessage aMessage, String aComment);

    /**
     * Finishes the operation; false when facts or resources keep it from being finished.
     */
    public boolean closeOperation();
}

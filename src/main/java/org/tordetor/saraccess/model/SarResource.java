package org.tordetor.saraccess.model;

import java.util.List;

/**
 * A resource (unit) taking part in an operation, with the facts about it.
 */
public interface SarResource extends SarBaseObject
{
    public String getName();

    public List<SarFact> getFacts();

    /**
     * Looked up by the fact's original id, as in SarOperation.
     */
    public SarFact getFact(String aOrigId);

    public void addSarFact(SarFact aFact);

    public void removeSarFact(SarFact aFact, String aComment);
}

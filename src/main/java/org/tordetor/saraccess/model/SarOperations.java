package org.tordetor.saraccess.model;

import java.util.List;

/**
 * The operations known to a session.
 */
public interface SarOperations
{
    /**
     * Every operation the session knows, as a list.
     */
    public List<SarOperation> getOperations();
}

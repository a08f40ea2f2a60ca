/*
 * Contract for a SAR session: load a registry from a root directory, look up operations and map
 * values to ids or names, register change listeners, create instance ids and instances, group
 * changes with beginCommit and commit, create and finish operations, and report whether loading
 * has finished.
 */
package org.tordetor.saraccess.api;

import java.io.IOException;

import org.tordetor.saraccess.except.RegistryException;
import org.tordetor.saraccess.model.SarBaseObject;
import org.tordetor.saraccess.model.SarOperation;
import org.tordetor.saraccess.model.SarOperations;

public interface SarSession {
    public SarOperations getOperations();

    public SarOperation getOperation(String aOperationIdentifier);

    public void loadRegistry(String aSarRootDir) throws IOException, RegistryException;

    public String findID(String valNor);

    public String findName(String valNor);

    public void AddChangeListener(SaraChangeListener aListener);

    public void removeChangeListener(SaraChangeListener aListener);

    public void shutDown();

    public String createInstanceId();

    /**
     * Takes the same name, basis identifier, type code and instance id as
     * SarBaseObjectFactory.createObject.
     */
    public SarBaseObject createInstance(String name, String basisIdent, int instanceType, String instanceId);

    public void beginCommit(String description);

    public void commit(String description);

    public void createNewOperation(String aSarOpList, boolean alist);

    public void finishOperation(String aOperationIdentifier);

    boolean isFinishedLoading();

}

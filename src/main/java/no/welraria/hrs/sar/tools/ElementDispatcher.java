/*
 * Declares the callbacks a parser of operation documents uses to hand over what it builds, with
 * one method per kind of element. Most add methods receive the parsed object together with the id
 * of the object it goes under. Changes, merges, deletes, search results and administrative lists
 * come through their own methods. Implementations decide what happens to each object.
 */
package no.welraria.hrs.sar.tools;

import java.util.List;

import no.welraria.hrs.sar.model.ChecklistNode;
import no.welraria.hrs.sar.model.EffortAllocation;
import no.welraria.hrs.sar.model.Fact;
import no.welraria.hrs.sar.model.Message;
import no.welraria.hrs.sar.model.Operation;
import no.welraria.hrs.sar.model.Resource;
import no.welraria.search.SearchResults;

import org.tordetor.saraccess.model.SarObject;

/**
 * Receives the elements SARparse builds from an operation document (operations, facts, checklists,
 * messages, resources, changes, deletes). See DefaultElementDispatcher for one that ignores them.
 */
public interface ElementDispatcher {

    public void addOperation(Operation aOperation);

    public void addObject(SarObject aObject, String addNodeToId);

    public void addCheck(ChecklistNode aChecklistNode, String addNodeToID);

    public void addMessage(Message aMessage, String addMessageToID);

    public void change(ChangeObject aChangeObj);

    public void addFact(Fact aFact, String addFactToID, long aTime);

    public void addFactList(List aFactList, String addFactToID);

    public void addChecklist(List aChecklist, String frontURL, String addFactToID);

    /**
     * factsAboutResource is given along with the resource it belongs to.
     */
    public void addResource(Resource aResource, String addResourceToID, List factsAboutResource);

    public void newOperationType(List factList, List checkList, String frontURL, String operationId,
            String opType, long time);

    public void newOpTypes(List categories);

    public void merge(String fromOpId, String toOpId, long time, int status);

    public boolean delete(String aObjId, String aFieldName, String aComment, long aTime);

    /**
     * Like the other delete, with the type of the fact added; both answer with a boolean.
     */
    public boolean delete(String aObjId, String aFieldName, int factType, String aComment, long aTime);

    /**
     * @return the name of the InfoBus the parsed objects are put on
     */
    public String getBusName();

    public void searchRes(SearchResults aResults, String type);

    public void newAdmList(List aList, String type);

    public void addSearchPlanObject(EffortAllocation so);
}

/*
 * Implements ElementDispatcher with no effect. Every add, change, merge, search-result and list
 * method has an empty body and ignores its arguments. Both delete overloads return false, and
 * getBusName returns "default".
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
* Default implementation which does nothing with added elements.
* 
*/
public class DefaultElementDispatcher implements ElementDispatcher{

    public void addOperation(Operation aOperation) {
    }

    public void addObject(SarObject aObject,String addNodeToId) {
    }

    public void addCheck(ChecklistNode aChecklistNode,String addNodeToID) {
    }

  public void addMessage(Message aMessage,String addMessageToID) {
  }

  /**
   * Ignores the change object; nothing is recorded or forwarded.
   */
  public void change(ChangeObject aChangeObj) {
  }

  public void addFact(Fact aFact, String addFactToID, long aTime) {
  }

  public void addFactList(List aFactList,String addFactToID) {
  }

  public void addChecklist(List aChecklist,String frontURL, String addFactToID) {
  }


  public void addResource(Resource aResource,String addResourceToID, List factsAboutResource){
  }

  public void newOperationType(List factList, List checkList, String frontURL, String operationId,
    String opType, long time){
  }

  public void newOpTypes(List categories){
  }

  public void merge(String fromOpId, String toOpId, long time , int status) {
  }

  /**
   * Returns false without looking at its arguments, so a caller that checks the result treats
   * every deletion as not done.
   */
  public boolean delete(String aObjId, String aFieldName, String aComment, long aTime) {
    return false;
  };

  public boolean delete(String aObjId, String aFieldName, int factType, String aComment, long aTime) {
    return false;
  }

  /**
   * A fixed name, independent of Const.busName and its sara.infobus property.
   */
  public String getBusName() {
    return "default";
  };

  public void searchRes(SearchResults aResults, String type) {};

  public void newAdmList(List aList, String type) {};

  public void addSearchPlanObject(EffortAllocation so) {};

}

/*
 * Holds the checklist nodes of one operation and publishes them as an InfoBus data item. Each
 * added node gets this list as its owner and the current phase, and newPhase passes a later phase
 * on to all nodes. getNewElements merges another checklist into this one by original ID and
 * returns the nodes it lacks as XML elements. newOperationType drops unchanged nodes when the
 * operation type changes, and remove tears every node down through the operation's controller,
 * leaving the operation null.
 */
package no.welraria.hrs.sar.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import javax.infobus.InvalidDataException;

import no.welraria.hrs.sar.tools.InfobusProducer;
import no.welraria.tools.Props;
import no.welraria.tools.Tripple;
import no.welraria.tools.UrlTool;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class Checklist extends InfobusProducer {
    /**
     * Set to null by remove, so methods that reach the controller through it must run before that.
     */
    private Operation myOperation = null;
    private ArrayList<ChecklistNode> checkElements;
    public ArrayList<ChecklistNode> getCheckElements() {
        return checkElements;
    }
    private String frontPageURL = "";
    
    /**
     * Null until newPhase is first called; add and addChecklist pass the current value to each new
     * node.
     */
    private String phase;

    public Checklist(String aBusName, String aItemName, Operation aOperation) {
        super(aBusName, aItemName);
        myOperation = aOperation;
        checkElements = new ArrayList<ChecklistNode>();
        start();
    }

    public void setURL(String aURL) {
        frontPageURL = aURL;
    }

    /**
     * Values cannot be set through the bus; the call is ignored.
     */
    public void setValue(Object aValue) throws InvalidDataException {
        return;
    }

    public Operation getOperation() {
        return myOperation;
    }

    public String getValueAsString() {
        return toString();
    }

    /**
     * Returns the internal list itself, not a copy, so changes made through it affect this
     * checklist.
     */
    public Object getValueAsObject() {
        return checkElements;
    }

    protected Object getInternalValue() {
        return this;
    }

    public Object getProperty(String aName) {
        return "Checklist";
    }

    /**
     * For each node in aList, looks for a node in this list with the same original ID. On a match,
     * the local node takes the incoming values only when the incoming node is changed and the
     * local one is not; if both are changed the local values stay. Incoming nodes with no match
     * are returned as elements created in aDoc and are not added here.
     */
    public List<Element> getNewElements(Checklist aList, Document aDoc) {
        ArrayList<Element> lNewCheckElements = new ArrayList<Element>();
        ArrayList lFromList = (ArrayList)aList.getValueAsObject();
        Iterator lFromIt = lFromList.iterator();
        boolean lFoundInTo = false;
        while(lFromIt.hasNext()) {
            lFoundInTo = false;
            ChecklistNode lFromNode = (ChecklistNode)lFromIt.next();
            Iterator lToIt = checkElements.iterator();

            // Runs for every incoming node, matched or not, before any comparison.
            lFromNode.resetExecDatesForMerge();
            while (!lFoundInTo && lToIt.hasNext()) {
                ChecklistNode lToNode = (ChecklistNode)lToIt.next();
                if (lFromNode.getOrigId().equals(lToNode.getOrigId())) {
                    lFoundInTo = true;

                    boolean fromNodeChanged = lFromNode.isChanged();
                    boolean toNodeChanged = lToNode.isChanged();

                    if (fromNodeChanged && !toNodeChanged) {
                        lToNode.setValueEqual(lFromNode);
                    }
                }
            }
            if (!lFoundInTo) {
                lNewCheckElements.add(lFromNode.getAsXmlElement(aDoc));
            }
        }
        return lNewCheckElements;
    }

    public String getFrontPageURL() {
        // Joins the sara.www server and home properties, the checklist info directory and the
        // front page set by setURL, passing port -1.
        return UrlTool.getURLstring(Props.getProperty("sara.www.server"), -1, Props
                .getProperty("sara.www.home"), Props.getProperty("sara.checklistinfo.dir"), frontPageURL);
    }

    public void add(ChecklistNode aChecklistNode) {
        // Owner and phase are set before the node enters the list, and the internal log messages
        // go out before listeners are notified.
        aChecklistNode.setChecklist(this);
        aChecklistNode.newPhase(phase);

        checkElements.add(aChecklistNode);

        sendIntLogMes(aChecklistNode);

        notifyAdd(aChecklistNode, checkElements);
    }

    public void delete(ChecklistNode aChecklistNode) {
        checkElements.remove(aChecklistNode);
        dataItemDeleted(aChecklistNode, null);
    }

    public void addChecklist(List<ChecklistNode> aChecklist) {
        // Unlike add, writes no internal log messages and sends one notification for the whole
        // batch.
        Iterator it = aChecklist.iterator();
        while (it.hasNext()) {
            ChecklistNode lChecklistNode = (ChecklistNode)it.next();
            lChecklistNode.setChecklist(this);
            lChecklistNode.newPhase(phase);
        }
        checkElements.addAll(aChecklist);
        notifyAdd(aChecklist, checkElements);
    }

    @Override
    public String toString() {
        return "Checklist " + getID() + " (" + checkElements.size() + " elements)";
    }


    public void newPhase(String aPhase) {
        // Stored so nodes added later also start in this phase.
        phase = aPhase;
        ListIterator it = checkElements.listIterator();
        int i = 1;

        while (it.hasNext()) {
            i++;
            ChecklistNode lElement = (ChecklistNode)it.next();
            lElement.newPhase(aPhase);
        }
    }

    /**
     * On a new operation type, unchanged nodes (except action nodes) are dropped from the bus and the
     * list. A changed node is kept, and the incoming node with the same original ID is removed
     * from aNewChecklistNodeList and released so it is not added twice.
     */
    public void newOperationType(List aNewChecklistNodeList) {
        ControllerInterface lController = myOperation.getController();
        List<ChecklistNode> removeList = new ArrayList<ChecklistNode>();
        for (int j = 0; j < checkElements.size(); j++) {
            ChecklistNode lChecklistNode = checkElements.get(j);

            // Action nodes are neither removed nor matched
            if (lChecklistNode.isChanged() && lChecklistNode.getType() != ChecklistNode.TYPE_ACTION) {
                String localId = lChecklistNode.getOrigId();
                boolean found = false;
                for (int counter = 0; !found && counter < aNewChecklistNodeList.size(); counter++) {
                    ChecklistNode lNewNode = (ChecklistNode) aNewChecklistNodeList.get(counter);
                    if (lNewNode.getOrigId().equals(localId)) {
                        found = true;
                        // remove(int) drops the entry by position, and found ends the loop, so
                        // only the first incoming node with this ID is removed.
                        aNewChecklistNodeList.remove(counter);
                        lNewNode.release();
                    }
                }
            } else if (lChecklistNode.getType() != ChecklistNode.TYPE_ACTION) {
                lController.removeObject(lChecklistNode.getItemName());
                lChecklistNode.stopInfoBusConnection();
                removeList.add(lChecklistNode);
                // Removing shifts later nodes down one index, so j is stepped back to visit the
                // node now in slot j; after removing index 2, the old index 3 is checked next.
                checkElements.remove(lChecklistNode);
                j--;
            }
        }
        // One deletion notice carries every dropped node.
        dataItemDeleted(removeList, removeList);
    }

    public void remove() {
        // Takes every node off the controller and the bus, empties the list, drops the operation
        // and stops this producer; getOperation returns null afterwards.
        ControllerInterface lController = myOperation.getController();
        for (int j = 0; j < checkElements.size(); j++) {
            ChecklistNode lNode = checkElements.get(j);
            lController.removeObject(lNode.getItemName());
            lNode.stopInfoBusConnection();
        }
        checkElements.clear();
        myOperation = null;
        stop();
    }

    /**
     * Turns each entry of the node's exec list into an internal action message on the operation.
     * Each entry is a Tripple whose second value is a comment and whose third is a time in
     * milliseconds as a String, used for all three message dates; a non-numeric time makes
     * Long.parseLong throw. The text is the quoted label, with a non-empty comment appended after
     * a full stop: label Call with comment done gives 'Call'. done.
     */
    private void sendIntLogMes(ChecklistNode aChecklistNode) {


        Iterator it = aChecklistNode.getExecList().iterator();
        String lOperationID = getOperation().getItemName();
        ControllerInterface lController = getOperation().getController();
        while (it.hasNext()) {
            Tripple lTrip = (Tripple)it.next();
            String aComment = (String)lTrip.getSecond();
            Date lDate = new Date(Long.parseLong((String)lTrip.getThird()));

            String lLabel = "'"+aChecklistNode.getLabel()+"'";
            if (aComment!=null && !aComment.equals("")) {
                lLabel+=". "+aComment;
            }
            Message lMessage = new Message(getBusName(),
                                           lController.getInternalMessageId(),
                                           lController.getInternalMessageId(),
                                           "¤ INTERN",
                                           "¤ SJEKKLISTE",
                                           lDate,
                                           lDate,
                                           lDate,
                                           lLabel,
                                           "",
                                           "",
                                           lOperationID,
                                           Message.TYPE_ACTION,
                                           "");
            lController.addMessage(lMessage, lOperationID);
        }
    }
}

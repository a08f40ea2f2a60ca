/*
 * Represents one search-and-rescue operation that owns its facts, checklist, resources and
 * messages, plus a list of objects and effort allocations. The constructor creates the four
 * collections under ids derived from the operation id. Changes meant for other nodes are built as
 * small XML documents ("add" or "delete") and handed to the controller's send methods, so
 * setController must be called before anything sends. Every fact added through addFact,
 * addFactlist or newOperationType first passes setSpecialFact, which attaches listeners to the
 * phase, first-alert and operation-type facts and gives object-related facts the object position.
 * Incoming messages update the finish time, active periods, reopen text, report counters and
 * display numbers, and remove tears the whole structure down.
 */
package no.welraria.hrs.sar.model;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;

import no.welraria.hrs.sar.tools.ChangeObject;
import no.welraria.hrs.sar.tools.FactChangeListenerInterface;
import no.welraria.hrs.sar.tools.FactListener;
import no.welraria.hrs.sar.tools.IDHelper;
import no.welraria.hrs.sar.tools.SpecialFacts;
import no.welraria.tools.Log;
import no.welraria.tools.Props;

import org.tordetor.saraccess.model.SarBaseObject;
import org.tordetor.saraccess.model.SarBaseObjectImpl;
import org.tordetor.saraccess.model.SarBaseOwner;
import org.tordetor.saraccess.model.SarFact;
import org.tordetor.saraccess.model.SarMessage;
import org.tordetor.saraccess.model.SarObject;
import org.tordetor.saraccess.model.SarOperation;
import org.tordetor.saraccess.model.SarResource;
import org.tordetor.saraccess.model.TimePos;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Class to represent an operation.
 * 
 */
public class Operation implements SarBaseOwner, SarBaseObject, SarOperation
{

  /**
   * Supplies identity and relations for the SarBaseObject methods below; the first constructor
   * gives it a null base identifier and the creator constructor the operation id.
   */
  SarBaseObjectImpl baseObject;
  /**
   * Written as the "type" attribute of the finish message; nothing here changes it from -1.
   */
  int DELETE_ID = -1;
  /**
   * Pos1 of the object-id fact, or -1 until that fact arrives; object-name facts and facts with a
   * non-empty relation are given this value.
   */
  private int objectPos = -1;
  /**
   * Pos1 of the first fact with the fixed origin id tested in setSpecialFact, -1 until then;
   * createRandomChange uses 999 while it is -1.
   */
  private int areaPos = -1;
  private String createdBy = "";
  private ControllerInterface myController;
  private String operationID;
  private String busName;
  /**
   * Listeners on the phase, operation-type and first-alert facts; each stays null until
   * setSpecialFact sees the matching fact, and is reset to null by newOperationType (phase and
   * type) or remove.
   */
  private FactListener phase = null;
  private FactListener operationType = null;
  private FactListener firstAlert = null;
  private Checklist myChecklist = null;
  private Facts myFacts = null;
  private Resources myResources = null;
  private Messages myMessages = null;
  /**
   * One of STATE_ACTIVE, STATE_FINISHED or STATE_PRACTICE; only the constructor sets it.
   */
  private int state;
  private boolean isFinished = false;
  /**
   * Maps report name to the last used number as an Integer; updated by getNextReportNumber and by
   * report messages in addMessage.
   */
  private Map reportNumbers = new HashMap();
  /**
   * Null until a reopen message arrives; the texts of later reopen messages are appended after an
   * HTML line break.
   */
  private String reopenedText;
  private Calendar lastFullReportDate;
  /**
   * EffortAllocation entries; getEffortAllocations hands out a copy.
   */
  private List searchPlanList = new ArrayList();
  private List<SarObject> objects = new ArrayList<SarObject>();
  private long startTime;
  private long finishTime;
  /**
   * The start time followed by the registered time of each finish or reopen message, in arrival
   * order, all as Long values.
   */
  private List activePeriods = new ArrayList();
  /**
   * Object-related facts seen while objectPos is still -1; they get its value once the object-id
   * fact arrives.
   */
  private ArrayList objFacts = new ArrayList();

  public static final int STATE_FINISHED = 1;

  public static final int STATE_ACTIVE = 0;

  public static final int STATE_PRACTICE = 2;

  /**
   * Counter behind the display numbers of HRS and report messages, so the first such message is
   * numbered 1.
   */
  private int messageCount = 0;

  /**
   * Ids are the operation id plus a suffix: id "X" gives "XMessages", "XFact", "XResColl" and
   * "XChecklist". The message collection is started at once, but no controller is set yet.
   */
  public Operation(String aBusName, String ID, int aState, long aStartTime)
  {
    operationID = ID;
    busName = aBusName;
    state = aState;
    startTime = aStartTime;
    activePeriods.add(new Long(startTime));
    myMessages = new Messages(aBusName, operationID + "Messages", Messages.TYPE_OPERATION_MESSAGES);
    myMessages.start();
    myFacts = new Facts(aBusName, operationID + "Fact", this);
    myResources = new Resources(aBusName, operationID + "ResColl", this);
    myChecklist = new Checklist(aBusName, operationID + "Checklist", this);
    baseObject = new SarBaseObjectImpl(null , ID);
  }

  public Operation(String aBusName, String ID, int aState, String creator, long aStartTime)
  {
    this(aBusName, ID, aState, aStartTime);
    // Replaces the base object built by the delegated constructor so the id also serves as base
    // identifier.
    baseObject = new SarBaseObjectImpl(ID , ID);
    createdBy = creator;
  }

  public void setController(ControllerInterface aController)
  {
    myController = aController;
    // The message collection gets the same controller.
    myMessages.setController(aController);
  }

  public void setPhaseFinished()
  {
    // Selects index 3 unless it is already selected, so repeating the call changes nothing; does
    // nothing while no phase fact is listened to or its data item is null.
    if (phase != null && phase.getDataItem() != null
        && ((FactCombo) phase.getDataItem()).getSelectedIndex() != 3)
    {
      ((FactCombo) phase.getDataItem()).setSelectedValue(3);
    }
  }

  public int getState()
  {
    return state;
  }

  public String getCreator()
  {
    return createdBy;
  }

  public String getBusName()
  {
    return busName;
  }

  public String getItemName()
  {
    return operationID;
  }

  public SarBaseObject getObject(String objectId)
  {
    // The controller must also be a SarBaseOwner or the cast fails; before setController the
    // result is null.
    if(myController != null )
    {
      return ((SarBaseOwner)myController).getObject(objectId);
    }
    return null;
  }

  /**
   * Metode for uthenting av operasjonstype.
   * 
   * @return Operasjonstypen (hendelsestypen).
   */
  public String getOperationType()
  {
    // Throws NullPointerException until an operation-type fact has been registered, and after
    // remove.
    return ((FactCombo) operationType.getDataItem()).getSelectedValue();
  }

  /**
   * Metode for uthenting av fasen.
   * 
   * @return Fasen som operasjonen er i.
   */
  public String getPhase()
  {
    // Needs a phase fact registered through setSpecialFact; while phase is null this throws
    // NullPointerException.
    return ((FactCombo) phase.getDataItem()).getSelectedValue();
  }

  /**
   * Metode for uthenting av fakta.
   * 
   * @return Fakta til operasjonen.
   */
  public Facts getFacts()
  {
    return myFacts;
  }

  /**
   * Metode for uthenting av meldinger.
   * 
   * @return Meldingene til operasjonen.
   */
  public Messages getMessages()
  {
    return myMessages;
  }

  public SarFact getFact(String id)
  {
    return myFacts.getFact(id);
  }

  public SarObject getSarObject(String aId)
  {
    // Scans a copy so changes to the list during the loop do not disturb it; the first match by id
    // wins and null means none.
    List<SarObject> myObjects = new ArrayList<SarObject>(objects);
    for (SarObject so : myObjects)
    {
      if (so.getID().equals(aId))
      {
        return so;
      }
    }
    return null;
  }

  public String getName()
  {
    return getID();
  }

  public List<SarFact> getFactList()
  {
    return myFacts.getFacts();
  }

  public void addSarFact(SarFact aObject)
  {
    Fact fo = (Fact) aObject;
    // A new fact without an owner (SarSession.createInstance) becomes this operation's. Facts
    // belonging to another operation are ignored without any notice.
    if (!fo.hasOwner()) fo.setOwner(this);
    if (fo.getOwner().getIdOfRelatedOperation().equals(getID()))
    {
    	((Fact) aObject).createOut();
    }
  }

  public void removeSarFact(SarFact so, String aComment)
  {
    Fact fo = (Fact) so;
    // The same ownership check as addSarFact guards the delete.
    if (fo.getOwner().getIdOfRelatedOperation().equals(getID()))
    {
    	((Fact) so).delete(aComment);
    }
  }

  public List<SarResource> getResourceList()
  {
    return myResources.getResources();
  }

  public boolean addSarResource(SarResource res)
  {
    return addBaseObject(res);
  }

  private boolean addBaseObject(SarBaseObject so)
  {
    // Wraps the object's XML in add and add_to_op elements stamped with the current time in
    // milliseconds and sends it as message type 65546 to "ALL" at the operation's location.
    // Returns true once send returns and false, with a logged warning, if it throws; no local list
    // is changed here.
    Document outDoc = getDocumentBuilder().newDocument();
    Element rt = outDoc.createElement("add");
    rt.setAttribute("datetime_data", "" + Calendar.getInstance().getTimeInMillis());
    
    Element op = outDoc.createElement("add_to_op");
    op.setAttribute("id", getID());
    Element sarObject = so.getAsXmlElement(outDoc);
    op.appendChild(sarObject);

    rt.appendChild(op);
    outDoc.appendChild(rt);

    try
    {
      send(65546, getID(), "ALL", outDoc,
          IDHelper.getLocationOfOperation(getID()));
      return true;
    }
    catch (Exception e)
    {
      Log.warning("Greide ikke \u00e5 sende melding\n " + e.getMessage());
      return false;
    }

  }

  public void removeSarResource(SarResource so, String aComment)
  {
    ((Resource) so).delete(aComment);
  }

  public List<SarObject> getObjectList()
  {
    return objects;
  }

  public boolean addSarObject(SarObject so)
  {
    return addBaseObject(so);
  }

  public void removeSarObject(SarObject so, String aComment)
  {
    ((SarObjectImpl) so).delete(aComment);
  }

  public Resources getResources()
  {
    return myResources;
  }

  public List<SarMessage> getMessageList()
  {
    return myMessages.getMessageList();
  }

  public void addSarMessage(SarMessage so)
  {
    // Only tags the message with this operation's id; nothing is sent or stored here.
    Message fo = (Message) so;
    fo.setOperation(getID());
  }
  public void removeSarMessage(SarMessage so, String aComment)
  {
    Message mes = (Message) so;
    // Builds a delete document carrying the message id and comment and sends it as type 65548 with
    // no recipient; the local message list is not changed here.
    Document doc = getDocumentBuilder().newDocument();
    Element rt = doc.createElement("delete");
    rt.setAttribute("datetime_data", "" + Calendar.getInstance().getTime().getTime());
    Element delObj = doc.createElement("delete_object");
    delObj.setAttribute("id", mes.getItemName());
    delObj.setAttribute("comment", aComment);
    rt.appendChild(delObj);
    doc.appendChild(rt);
    send(65548, getItemName(), doc, IDHelper.getLocationOfOperation(getItemName()));
  }

  public boolean closeOperation()
  {
    return controllfinish();
  }

  /**
   * Metode for uthenting av sjekkliste.
   * 
   * @return Sjekklisten for operasjonen.
   */
  public Checklist getChecklist()
  {
    return myChecklist;
  }

  /**
   * Metode for å hente ut starttidspunktet for en operasjon.
   * 
   * @return tidspunktet for når operasjonen er startet.
   */
  public long getStartTime()
  {
    return startTime;
  }

  /**
   * Metode for å hente ut avslutningstidspunktet for en operasjon.
   * 
   * @return tidspunktet for når operasjonen er avsluttet.
   */
  public long getFinishTime()
  {
    return finishTime;
  }

  public ControllerInterface getController()
  {
    return myController;
  }

  public boolean isFinished()
  {
    // Depends only on state.
    if (state == STATE_FINISHED)
    {
      return true;
    }
    return false;
  }

  public boolean isReopened()
  {
    return reopenedText != null;
  }

  public String getReopenedText()
  {
    return reopenedText;
  }

  public List<Element> getNewElements(Operation aOperation, Document aDoc)
  {
    // Collects new XML elements from facts, checklist and resources, each compared against the
    // matching part of aOperation, in that order; a null from any part is skipped, so the result
    // is never null.
    ArrayList<Element> lList = new ArrayList<Element>();

    List<Element> llList = myFacts.getNewElements(aOperation.getFacts(), aDoc);
    if (llList != null)
    {
      lList.addAll(llList);
    }

    llList = myChecklist.getNewElements(aOperation.getChecklist(), aDoc);
    if (llList != null)
    {
      lList.addAll(llList);
    }

    llList = myResources.getResourceElementsForMerge(aOperation.getResources(), aDoc);
    if (llList != null)
    {
      lList.addAll(llList);
    }

    return lList;

  }

  public int getNextReportNumber(String aReportName)
  {
    // Unknown names start at 0, so the first call for a name returns 1 and the next 2; the
    // returned number is stored as the last one used.
    if (!reportNumbers.containsKey(aReportName))
    {
      setReportNumber(aReportName, 0);
    }
    Integer lNumber = (Integer) reportNumbers.get(aReportName);
    int lNextNumber = lNumber.intValue() + 1;
    // oppdater
    reportNumbers.put(aReportName, new Integer(lNextNumber));
    return lNextNumber;
  }

  public int getAreaPos()
  {
    return areaPos;
  }

  public List getActivePeriods()
  {
    return activePeriods;
  }

  public String getIdOfRelatedOperation()
  {
    return getItemName();
  }

  public void addFact(Fact aFact)
  {
    // setSpecialFact runs first so listeners and positions are in place before the fact enters the
    // collection.
    setSpecialFact(aFact);
    myFacts.addFact(aFact, true);
  }

  public void addFactlist(List aList)
  {
    // Each fact passes setSpecialFact before the whole list goes to the collection in one call.
    Iterator it = aList.iterator();
    while (it.hasNext())
    {
      setSpecialFact((Fact) it.next());
    }
    myFacts.addFactList(aList);
  }

  /**
   * Setter nye operasjonstypefakta og sjekkliste.
   * 
   * @param aFactList Ny fakta liste.
   * @param aCheckList Ny sjekkliste.
   */
  public void newOperationType(List aFactList, List aCheckList)
  {
    // The old phase and type listeners are dropped so setSpecialFact can attach new ones; only the
    // phase listener is re-created here, the type listener waits for a later fact through
    // setSpecialFact.
    if (phase != null)
    {
      phase.stopListening();
      phase = null;
    }
    if (operationType != null)
    {
      operationType.stopListening();
      operationType = null;
    }
    myFacts.newOperationType(aFactList);
    // A changed phase fact is kept and the new type's one dropped from aFactList, so the kept one
    // is listened to here.
    if (myFacts.getFact(SpecialFacts.PHASE) != null)
    {
      setSpecialFact(myFacts.getFact(SpecialFacts.PHASE));
    }
    myChecklist.newOperationType(aCheckList);
  }

  public List<String> finishOperation()
  {
    List<String> lList = new ArrayList<String>();
    // Practice operations return an empty list with no checks; otherwise the lists from facts and
    // resources are merged, and an empty result lets controllfinish go on.
    if (getState() == STATE_PRACTICE)
    {
      return lList;
    }
    List<String> llList = myFacts.finishFacts();
    if (llList != null)
    {
      lList.addAll(llList);
    }
    llList = myResources.finishResources();
    if (llList != null)
    {
      lList.addAll(llList);
    }
    return lList;
  }

  public boolean controllfinish()
  {
    // With property sara.gui equal to "outlook" in any case, the || short-circuits and
    // finishOperation is never called. Otherwise any entry it returns blocks finishing and false
    // comes back. On success the phase combo is set before the finish message goes out.
    if (Props.getProperty("sara.gui", "classic").equalsIgnoreCase("outlook") || finishOperation().size() == 0)
    {
      // gå videre
      setPhaseFinished();
      sendFinishedMessage();
      return true;
    }
    else
    {
      return false;
    }
  }

  public void remove()
  {
    // Stops the three listeners after removing the collections; objects is then null, so later
    // calls that use the object list throw NullPointerException.
    myFacts.remove();
    myChecklist.remove();
    myResources.remove();
    myMessages.remove();
    if (firstAlert != null)
    {
      firstAlert.stopListening();
      firstAlert = null;
    }
    if (operationType != null)
    {
      operationType.stopListening();
      operationType = null;
    }
    if (phase != null)
    {
      phase.stopListening();
      phase = null;
    }

    objects.clear();
    objects = null;
  }

  public void send(int type, String sender, Document aDoc, int aLocation)
  {
    // Each send overload passes straight to the controller and so needs setController first.
    getController().send(type, sender, aDoc, aLocation);
  }

  public void send(int type, String sender, Document aDoc, int aLocation, boolean logMsg)
  {
    getController().send(type, sender, aDoc, aLocation, logMsg);
  }
  public void send(int type, String sender, String recipient, Document aDoc, int aLocation)
  {
    getController().send(type, sender, recipient, aDoc, aLocation);
  }
  public void send(int type, String sender, String recipient, Document aDoc, int aLocation, boolean logMsg)
  {
    getController().send(type, sender, recipient, aDoc, aLocation, logMsg);
  }

  /**
   * HVis et parameter blir endret i systemet blir det opprettet en ny melding, denne metoden gjør det.
   * 
   * @param aDescription Beskriver hva som ble endret.
   * @param aChange Beskriver endringen.
   */
  public void createChangeMessage(String aDescription, ChangeObject aChange)
  {
    // Phase and operation-type changes become action messages with a heading text; every other
    // change stays internal with an empty heading.
    String lId = getController().getInternalMessageId();
    Date lDate = new Date(aChange.getTime());
    int lMessageType = Message.TYPE_INTERNAL;
    String typeText = "";
    if (aChange.getOrigID().compareTo(SpecialFacts.PHASE) == 0)
    {
      lMessageType = Message.TYPE_ACTION;
      typeText = "NY FASE";
    }
    if (aChange.getOrigID().compareTo(SpecialFacts.OPTYPE) == 0)
    {
      lMessageType = Message.TYPE_ACTION;
      typeText = "NY HENDELSESTYPE";
    }
    String mesText = aDescription;
    // A non-empty comment is appended after three dots: description "X" with comment "ok" gives "X
    // ...ok".
    if (!aChange.getComment().equals(""))
    {
      mesText += "   ..." + aChange.getComment();
    }
    // The same id fills both id arguments; the registered and given times come from the change,
    // and the controller stores the message for this operation.
    Message lMess = new Message(getController().getBusName(), lId, lId, "\u00a4 INTERN", typeText, lDate, lDate,
        new Date(aChange.getGivenTime()), mesText, "", "", getItemName(), lMessageType, "");
    getController().addMessage(lMess, getItemName());
  }

  public String factDeleted(Fact aFact, String aComment)
  {
    // Removes the fact from the collection and returns the text for the change message.
    getFacts().removeFact(aFact);
    return "Faktapunkt " + aFact.getLabel() + " slettet: " + aComment;
  }

  protected void newPhase(String phase)
  {
    myChecklist.newPhase(phase);
  }

  public void addMessage(Message aMessage)
  {
    // Finish and reopen messages add their registered time to activePeriods before the message is
    // stored.
    if (aMessage.getTo().equals("\u00a4 AVSLUTTET"))
    {
      finishTime = aMessage.getRegisteredAsLong();
      activePeriods.add(aMessage.getRegisteredAsLong());
    }
    if (aMessage.getTo().equals("\u00a4 GJEN\u00C5PNET"))
    {
      if (reopenedText != null)
      {
        reopenedText = reopenedText + "<BR>\n" + aMessage.getText();
      }
      else
      {
        reopenedText = aMessage.getText();
      }
      activePeriods.add(aMessage.getRegisteredAsLong());
    }
    getMessages().addMessage(aMessage);
    // The first line of a report message must end in "<name> <number> <word>": the last word is
    // dropped, the one before is the number and the rest the name. "Status report 4 x" gives name
    // "Status report" and number 4, stored as the last one used. A line with fewer than two spaces
    // makes substring throw; only a bad number is caught and logged.
    if (aMessage.getTo().equals("\u00a4 RAPPORT"))
    {
      // vi må oppdatere rapportnumre
      String lTemp = aMessage.getLineOne();
      int lSep = lTemp.lastIndexOf(" ");
      lTemp = lTemp.substring(0, lSep);
      lSep = lTemp.lastIndexOf(" ");
      String lReportName = lTemp.substring(0, lSep);
      String lReportNumber = lTemp.substring(lSep + 1);
      try
      {
        setReportNumber(lReportName, Integer.parseInt(lReportNumber));
      }
      catch (NumberFormatException e)
      {
        Log.warning("Ugyldig format på info om rapport: " + aMessage.getLineOne());
      }
    }
    
    // Only HRS and report messages are numbered, 1, 2, 3 in arrival order; other types are not
    // numbered here.
    if(aMessage.getType() == Message.TYPE_HRS || aMessage.getType() == Message.TYPE_REPORT)
    {
      messageCount++;
      aMessage.setDisplayNum(messageCount);
    }
  }

  /**
   * Metode for å legge til ressurs.
   * 
   * @param aRes Ressursen.
   * @return Om ressursen ble korrekt registrert.
   */
  public boolean addResource(Resource aRes)
  {
    boolean ok = getResources().addResource(aRes);
    return ok;
  }

  private void setSpecialFact(Fact aFact)
  {
    // Each special listener is attached at most once, to the first matching fact. The phase
    // listener forwards selected values to the checklist, but on later changes only when the last
    // change is not Long.MIN_VALUE; the first-alert and type listeners react to nothing.
    if (phase == null && aFact.getOrigId().equals(SpecialFacts.PHASE))
    {
      phase = new FactListener(aFact.getBusName(), aFact.getItemName(), new FactChangeListenerInterface()
          {

            public void factFound(Fact lFact)
            {
              myChecklist.newPhase(((FactCombo) lFact).getSelectedValue());
            }

            public void listeningFactChanged(Fact aFact)
            {
              FactCombo lFact = (FactCombo) aFact;
              if (lFact.getLastChange() != Long.MIN_VALUE)
              {
                myChecklist.newPhase(lFact.getSelectedValue());
              }
            }

          });
    }
    else if (firstAlert == null && aFact.getOrigId().equals(SpecialFacts.FIRSTALERT))
    {
      firstAlert = new FactListener(aFact.getBusName(), aFact.getItemName(), new FactChangeListenerInterface()
      {
        public void factFound(Fact lFact)
        {}
        public void listeningFactChanged(Fact aFact)
        {}
      });
    }
    else if (operationType == null && aFact.getOrigId().equals(SpecialFacts.OPTYPE))
    {
      operationType = new FactListener(aFact.getBusName(), aFact.getItemName(), new FactChangeListenerInterface()
      {
        public void factFound(Fact lFact)
        {}
        public void listeningFactChanged(Fact aFact)
        {}
      });
    }
    else if(objectPos == -1 && aFact.getOrigId().equals(SpecialFacts.OBJECTID))
    {
      // The object-id fact fixes objectPos, back-fills pos1 on the held facts, then adds itself
      // and the held facts to the collection.
      objectPos = aFact.getPos1();
      
      //setter posisjon på alle tidligere mottatte objektrelaterte fakta
      Iterator it = objFacts.iterator();
      while(it.hasNext())
      {
        Fact lFact = (Fact) it.next();
        lFact.setPos1(objectPos);
      }
      
      myFacts.addFact(aFact, true);
      myFacts.addFactList(objFacts);
      return;
    }
    else 
    {
      // Object-name facts and facts with a non-empty relation are held in objFacts while objectPos
      // is -1, and otherwise take objectPos as pos1.
      if(aFact.getOrigId().equals(SpecialFacts.OBJECTNAME))
      {
        if(objectPos == -1)
        {
          objFacts.add(aFact);
          return;
        }
        else
        {
          aFact.setPos1(objectPos);
        }
      }
      else if(objectPos == -1 && !aFact.getRelation().equals(""))
      {
        objFacts.add(aFact);
        return;
      }
      else if(objectPos != -1 && !aFact.getRelation().equals(""))
      {
        aFact.setPos1(objectPos);
      }
      else if(areaPos == -1 && "00000000000001072".equals(aFact.getOrigId()))
      {
        areaPos = aFact.getPos1();
      }
    }
  }

  private void setReportNumber(String aReportName, int aReportNumber)
  {
    reportNumbers.put(aReportName, new Integer(aReportNumber));
  }

  public void sendFinishedMessage()
  {
    // Announces the finish as a delete of the operation itself, with type DELETE_ID and field
    // "Operation finished", sent as type 65548; uses myController directly, so setController must
    // come first.
    Document doc = myController.getDocumentBuilder().newDocument();
    Element rt = doc.createElement("delete");
    rt.setAttribute("datetime_data", "" + Calendar.getInstance().getTime().getTime());
    Element delObj = doc.createElement("delete_object");
    delObj.setAttribute("id", getItemName());
    delObj.setAttribute("type", ""+DELETE_ID);
    delObj.setAttribute("field", "Operation finished");
    rt.appendChild(delObj);
    doc.appendChild(rt);
    myController.send(65548, getItemName(), doc, IDHelper.getLocationOfOperation(getItemName()));
  }

  public void createRandomChange()
  {
    // val is 0 to 11: 0 sends the finish message, 1 to 3 adds a location fact, 4 to 6 an area
    // fact, 7 to 9 may delete a fact, 10 and 11 pick a random operation type.
    int val = (int) (Math.random() * 12);
    if (val == 0)
    {
      sendFinishedMessage();
    }
    else if (val < 4)
    {

      // New facts use areaPos, or 999 when it is -1, and reach the operation through the
      // controller's addToOp rather than a local add.
      int pos = (getAreaPos() != -1 ? getAreaPos() : 999);
      String lId = getController().createInstanceId();
      FactLocation lFact = new FactLocation(getBusName(), lId, pos, 999, "" + System.currentTimeMillis(), false, "",
          true, lId, 0, 0.0, 0.0);
      getController().addToOp(getItemName(),
          lFact.getFactAsXmlElement(getController().getDocumentBuilder().newDocument()));

    }
    else if (val < 7)
    {
      int pos = (getAreaPos() != -1 ? getAreaPos() : 999);
      List<TimePos> lList = new ArrayList<TimePos>();
      String lId = getController().createInstanceId();
      FactArea lFact = new FactArea(getBusName(), lId, pos, 999, "" + System.currentTimeMillis(), false, "", true, lId,
          0, lList, "", 0,"");
      getController().addToOp(getItemName(),
          lFact.getFactAsXmlElement(getController().getDocumentBuilder().newDocument()));
    }
    else if (val < 10)
    {

      List lList = (List) myFacts.getValueAsObject();
      val = (int) (Math.random() * lList.size());
      // Deletes only when more than two facts exist and the randomly picked one is an area or
      // location fact other than the SpecialFacts.LOCATION fact.
      if (lList.size() > 2)
      {
        Fact lFact = (Fact) lList.get(val);
        if ((lFact instanceof FactArea || lFact instanceof FactLocation) && !lFact.getOrigId().equals(SpecialFacts.LOCATION))
        {
          lFact.delete("" + System.currentTimeMillis());
        }
      }

    }
    else
    {

      // Needs an operation-type listener; its combo gets a random index below the size of its
      // choice list.
      FactCombo opType = (FactCombo) operationType.getDataItem();
      val = (int) (Math.random() * opType.getChoiceList().size());
      opType.setSelectedValue(val);

    }
  }

  public Calendar getLastFullReportDate()
  {
    return lastFullReportDate;
  }

  public void setLastFullReportDate(Calendar aDate)
  {
    lastFullReportDate = aDate;
  }

  public String createHTMLreport(boolean aIsDetailed, boolean isStatusReport)
  {
    // Each call builds a new OperationReportMaker; the variants with skipActions pass it to the
    // maker.
    OperationReportMaker orem = new OperationReportMaker();
    return orem.createHTMLreport(aIsDetailed, this, isStatusReport);
  }

  public String createHTMLreport(boolean aIsDetailed, boolean isStatusReport, boolean skipActions)
  {
    OperationReportMaker orem = new OperationReportMaker( skipActions );
    return orem.createHTMLreport(aIsDetailed, this, isStatusReport);
  }

  public String createHTMLMessagesReport(boolean aIsDetailed, boolean isStatusRepor, boolean skipActions)
  {   
    OperationReportMaker orem = new OperationReportMaker( skipActions );
    // Renders only the messages, through createMessages.
    return orem.createMessages(this, aIsDetailed );
  }
  
  public DocumentBuilder getDocumentBuilder()
  {
    return getController().getDocumentBuilder();
  }

  public void initiateNewOperation(String opName, boolean practice, Fact basedOn, Integer aLoc)
  {
    getController().initiateNewOperation(opName, practice, basedOn, aLoc);
  }

  public void addEffortAllocation(EffortAllocation eo)
  {
    searchPlanList.add(eo);
  }

  public void removeEffortAllocation(EffortAllocation eo)
  {
    searchPlanList.remove(eo);
  }

  public List getEffortAllocations()
  {
    // Returns a copy, so callers can iterate while allocations are added or removed.
    return new ArrayList(searchPlanList);
  }

  //SarBaseObject methods
  public String getBaseIdentitifer()
  {
    return baseObject.getBaseIdentitifer();
  }

  public String getID()
  {
    return baseObject.getID();
  }

  public void addRelation(String relContainerName, SarBaseObject aObject)
  {
    baseObject.addRelation(relContainerName, aObject);
  }

  public void removeRelation(String relContainerName, SarBaseObject aObject)
  {
    baseObject.removeRelation(relContainerName, aObject);
  }

  public void removeRelation(String relContainerName, String aObjectUid)
  {
    baseObject.removeRelation(relContainerName, aObjectUid);
  }

  public void addNamedRelation(String name, SarBaseObject aObject)
  {
    baseObject.addNamedRelation(name, aObject);
  }

  public void removeNamedRelation(String name)
  {
    baseObject.removeNamedRelation(name);
  }

  public void changeRelations(ChangeObject co)
  {
    baseObject.changeRelations(co);
  }

  public Hashtable<String, List<SarBaseObject>> getRelations()
  {
    return baseObject.getRelations();
  }

  public Hashtable<String, SarBaseObject> getNamedRelations()
  {
    return baseObject.getNamedRelations();
  }

  public SarBaseObject getNamedRelation(String relName)
  {
    return baseObject.getNamedRelation(relName);
  }

  public Element getAsXmlElement(Document aDoc)
  {
    // Writes id, start time, state and creator as attributes, then children in a fixed order: each
    // main fact followed by its detailed facts, then checklist nodes, objects, messages and
    // resources.
    Element opEl = aDoc.createElement("operation");
    opEl.setAttribute("id", getItemName());
    opEl.setAttribute("datetime_data", ""+startTime);
    opEl.setAttribute("state", ""+state);
    opEl.setAttribute("creator", ""+createdBy);
    
    for (Fact fact : myFacts.getMainFacts())
    {
      opEl.appendChild(fact.getAsXmlElement(aDoc));
      
      for (SarFact child : myFacts.getDetailedFacts(fact.getOrigId()))
      {
        opEl.appendChild(child.getAsXmlElement(aDoc));
      }
    }
    
    for (ChecklistNode node : myChecklist.getCheckElements())
    {
      opEl.appendChild(node.getAsXmlElement(aDoc));
    }
    
    for (SarObject obj : objects)
    {
      opEl.appendChild(obj.getAsXmlElement(aDoc));
    }
    
    for (SarMessage medd : myMessages.getMessageList())
    {
      opEl.appendChild(medd.getAsXmlElement(aDoc));
    }
    
    for (SarResource res : myResources.getResources())
    {
      opEl.appendChild(res.getAsXmlElement(aDoc));
    }
    return opEl;
  }

  public String getValueAsString()
  {
    return "Operation " + IDHelper.formatOperationID(getID());
  }

  public void addObject(SarObject aObject)
  {
    // Changes only the local list; unlike addSarObject nothing is sent.
    objects.add(aObject);
  }

  public void removeObject(SarObject aObject)
  {
    objects.remove(aObject);
  }
}
